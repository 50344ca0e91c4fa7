/*
 * Holds the reply to a diagnostics request, carrying an optional file name, and converts it to and
 * from JSON; an empty string stands for no file name. Java serialization stores the serialize
 * output and parses it back after readObject resets the name with initialize.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GetDiagnosticsConf implements Serializable
{
	private static final long serialVersionUID = 1L;	

	public final static String ACTION = GetDiagnosticsReq.ACTION + OcppConstants.RESPONSE_STR;
	
	private String _filename;	

	public GetDiagnosticsConf() 
	{
		initialize();		
	}
	
	private void initialize() 
	{
		_filename = "";
	}

	public GetDiagnosticsConf(String jsonObject)
	{
		initialize();		
		parseObject(jsonObject);
	}

	/**
	 * Only a string value named "fileName" is used; anything else is ignored, and a later
	 * "fileName" replaces an earlier one.
	 */
	private void parseObject(String jsonObject)
	{
		JsonParser parser = new JsonParser(jsonObject);
		int token = parser.peekAtNextToken();
		// A token type of 0 marks the end of the input.
		while (token != 0)
		{
			JsonToken nameValuePair = parser.read();
			
			if (nameValuePair.isName("fileName") && nameValuePair.isStringType())
			{
				setFileName(nameValuePair.getStringValue());
			}
			
			// Get the next JSON token.
			token = parser.peekAtNextToken();
		}
	}
	
	public boolean hasFileName()
	{
		return _filename.equals("") == false;
	}
	
	public String getFileName()
	{
		return _filename;
	}
	
	public void setFileName(String filename)
	{
		// The name is passed through OcppUtils.validateString with 255 before it is stored.
		_filename = OcppUtils.validateString(filename, 255);
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		// An empty name makes hasFileName false, so the field is left out of the JSON.
		builder.addOptionalStringField("fileName", this.getFileName(), this.hasFileName());
		
		return builder.serialize();
	}
	
	public String forLogging()
	{
		// Unlike serialize, the log always shows fileName, even when it is empty, and it is logged
		// under the request's action name.
		String fileNameLog = OcppUtils.parameterLog("fileName", this.getFileName(), true);
		
		// Construct the entire message now.
		return OcppUtils.startMessage(GetDiagnosticsReq.ACTION, false) + 
				fileNameLog +
				")";				
	}	
	
	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(serialize());
	}

	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		initialize();

		String jsonObject = (String)inputStream.readObject();
		parseObject(jsonObject);
	}
}
