/*
 * Holds a ChangeConfiguration request made of a key and a value, both required strings. Both
 * constructors start from empty strings and store values only through private setters, which pass
 * them to OcppUtils.validateString with a limit of 50 for the key and 500 for the value. serialize
 * always writes both members, and Java serialization carries the object as its JSON text.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ChangeConfigurationReq implements Serializable 
{
	public static final String ACTION = "ChangeConfiguration";
	private static final long serialVersionUID = 1L;

	//Fields
	private String _key;	//CiString50Type, 1..1
	private String _value;	//CiString500Type, 1..1
	
	public ChangeConfigurationReq(String key, String value)
	{
		initialize();
		setKey(key);
		setValue(value);
	}
	
	private void initialize() 
	{
		_key = "";
		_value = "";
	}
	
	public ChangeConfigurationReq(String jsonString)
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
			// Only string tokens named key or value are used. A missing member leaves an empty
			// string, which serialize still writes.
			if (jt.isName("key") && jt.isStringType())
			{
				setKey(jt.getStringValue());
			}
			else if (jt.isName("value") && jt.isStringType())
			{
				setValue(jt.getStringValue());
			}
			token = p.peekAtNextToken();
		}
	}

	public String getKey()
	{
		return _key;
	}
	
	public String getValue(){
		return _value;
	}
	
	private void setKey(String key)
	{
		// The limit of 50 matches the CiString50Type noted on the field, and the value setter uses
		// 500 for CiString500Type.
		_key = OcppUtils.validateString(key, 50);
	}
	
	private void setValue(String value) {
		_value = OcppUtils.validateString(value, 500);
	}
	
	public String serialize()
	{
		JsonBuilder jb = new JsonBuilder();
		jb.addStringField("key", getKey());
		jb.addStringField("value", getValue());
		return jb.serialize();
	}
	
	/**
	 * This method returns the ChangeConfigurationReq in a fashion suitable for logging.
 	 * @return
	 */
	public String forLogging()
	{
		// Key and value are both logged quoted, and only the first passes true.
		String key = OcppUtils.quotedParameterLog("key", getKey(), true);
		String value = OcppUtils.quotedParameterLog("value", getValue(), false);
		return OcppUtils.startMessage(ACTION, true) + key + value + ")";
	}

	/**
	 * This method serializes the ChangeConfigurationReq as its JSON string.
	 * @param stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException 
	{
		stream.writeObject(serialize());
	}
	
	/**
	 * This method deserializes the ChangeConfigurationReq from its JSON string.
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		// Deserialization skips constructors, so initialize restores the empty-string defaults
		// before parsing.
		initialize();
		parseObject((String)stream.readObject());
	}
}
