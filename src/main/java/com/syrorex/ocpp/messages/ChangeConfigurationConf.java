/*
 * Holds the answer to ChangeConfiguration: a required status and two optional strings,
 * ImageVersion and InternetAccess. The no-argument constructor yields ACCEPTED, while the JSON
 * constructor and deserialization start from REJECTED and keep it unless a valid status member is
 * parsed. serialize always writes the status, and writes each optional string only when it is
 * non-null and not blank.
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

public class ChangeConfigurationConf implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String ACTION = ChangeConfigurationReq.ACTION + OcppConstants.RESPONSE_STR;

	//Fields
	private String _status;			//ConfigurationStatusType, 1..1
	private String _imageVersion;	//optional
	private String _internetAccess; //optional
	
	public ChangeConfigurationConf()
	{
		initialize();
		// Overrides the REJECTED that initialize set, so a default-built reply is ACCEPTED.
		setStatus(OcppConstants.ACCEPTED);
	}
	
	private void initialize() 
	{		
		_status = OcppConstants.REJECTED;
	}
	
	public ChangeConfigurationConf(String jsonString)
	{
		initialize();
		parseObject(jsonString);
	}
	
	private void parseObject(String jsonString) 
	{
		JsonParser p = new JsonParser(jsonString);
		
		int token = p.peekAtNextToken();
		while (token != 0)
		{
			JsonToken jt = p.read();
			if (jt.isName("status") && jt.isStringType())
			{
				setStatus(jt.getStringValue());
			}
			else if (jt.isName("ImageVersion") && jt.isStringType())
			{
				setImageVersion(jt.getStringValue());
			}
			else if (jt.isName("InternetAccess") && jt.isStringType())
			{
				setInternetAccess(jt.getStringValue());
			}
			token = p.peekAtNextToken();
		}
	}

	public String getStatus()
	{
		return _status;
	}
	
	/**
	 * Stores the trimmed value if it equals ACCEPTED, REJECTED or REBOOT_REQUIRED exactly, or
	 * NOT_SUPPORTED in any letter case. In that last case the text keeps its incoming casing.
	 * Other values are ignored.
	 */
	public void setStatus(String status)
	{
		status = status.trim();
		if ( 
				status.equals(OcppConstants.ACCEPTED) || 
				status.equals(OcppConstants.REJECTED) ||
				status.equals(OcppConstants.REBOOT_REQUIRED) ||
				status.equalsIgnoreCase(OcppConstants.NOT_SUPPORTED)
			)
			_status = status;
	}
	
	public String getImageVersion() {
		return this._imageVersion;
	}

	public void setImageVersion(String imageVersion) {
		this._imageVersion = imageVersion;
	}

	public String getInternetAccess() {
		return this._internetAccess;
	}
	
	/**
	 * Trims before storing, so the argument must not be null. setImageVersion, by contrast, stores
	 * its value untrimmed.
	 */
	public void setInternetAccess(String internetAccess) {
		this._internetAccess = internetAccess.trim();
	}
	
	public String serialize()
	{
		JsonBuilder jb = new JsonBuilder();
		jb.addStringField("status", getStatus());
		
		String ImageVersion = getImageVersion();
		// A null or whitespace-only version is left out of the JSON. A non-blank one is written
		// exactly as stored, without trimming.
		if(ImageVersion != null && !ImageVersion.trim().isEmpty())
		{
			jb.addStringField("ImageVersion", ImageVersion);
		}
		
		String InternetAccess = getInternetAccess();
		if(InternetAccess != null && !InternetAccess.trim().isEmpty())
		{
			jb.addStringField("InternetAccess", InternetAccess);
		}
			
		return jb.serialize();
	}
	
	public String forLogging()
	{
		String status = OcppUtils.parameterLog("status", getStatus(), true);
		return OcppUtils.startMessage(ChangeConfigurationReq.ACTION, false) + status + ")";
	}

	private void writeObject(ObjectOutputStream stream) throws IOException 
	{
		stream.writeObject(serialize());
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		// Only _status is reset here. The optional fields start as null during deserialization and
		// stay null unless the JSON carries them.
		initialize();
		parseObject((String)stream.readObject());
	}
}
