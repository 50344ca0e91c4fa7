/*
 * Holds the reply carrying a single integer list version and converts it to and from JSON. The
 * version comes either from the constructor or from parsing, where -1 remains if listVersion is
 * absent; serialize and forLogging always include the number. Java serialization round-trips
 * through the serialize text.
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

public class GetLocalListVersionConf implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String ACTION = GetLocalListVersionReq.ACTION  + OcppConstants.RESPONSE_STR;

	private int _listVersion;

	public GetLocalListVersionConf(int listVersion) 
	{
		initialize();
		setListVersion(listVersion);
	}	
	
	private void initialize()
	{
		_listVersion = -1;
	}

	public GetLocalListVersionConf(String jsonObject)
	{
		initialize();		
		parseObject(jsonObject);
	}

	/**
	 * Only a numeric "listVersion" is taken; other pairs are skipped, and a repeated one
	 * overwrites the earlier value.
	 */
	private void parseObject(String jsonObject)
	{
		JsonParser parser = new JsonParser(jsonObject);
		int token = parser.peekAtNextToken();
		// A token type of 0 marks the end of the input.
		while (token != 0)
		{
			JsonToken nameValuePair = parser.read();

			if (nameValuePair.isName("listVersion") && nameValuePair.isNumericType())
			{
				setListVersion(nameValuePair.getIntegerValue());
			}
			
			// Get the next JSON token.
			token = parser.peekAtNextToken();
		}
	}
	
	public int getListVersion()
	{
		return _listVersion;
	}
	
	private void setListVersion(int listVersion)
	{
		_listVersion = listVersion;
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		builder.addIntegerField("listVersion", getListVersion());
		
		return builder.serialize();
	}
	
	public String forLogging()
	{
		// The log uses the request's action name with false, as the other replies in this package
		// do.
		String listVersionLog = OcppUtils.parameterLog("listVersion", String.valueOf(getListVersion()), true);
		
		// Build the entire message now.
		return OcppUtils.startMessage(GetLocalListVersionReq.ACTION, false) + listVersionLog + ")";
	}
	
	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(serialize());
	}

	/**
	 * initialize runs first because deserialization bypasses the constructors; it resets the
	 * version to -1 for JSON without listVersion.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		initialize();

		String jsonObject = (String)inputStream.readObject();
		parseObject(jsonObject);
	}
}
