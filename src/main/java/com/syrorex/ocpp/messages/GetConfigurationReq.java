/*
 * Holds a configuration query as a list of key names, which may be empty, and converts it to and
 * from JSON. Keys are appended with setKey or parsed from a "key" string array, serialize writes
 * that array only when it has entries, and Java serialization round-trips through the same JSON
 * text.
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
import java.util.ArrayList;

public class GetConfigurationReq implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String ACTION = "GetConfiguration";

	private ArrayList<String> _keyList;

	public GetConfigurationReq() 
	{
		initialize();
	}	
	
	private void initialize()
	{
		_keyList = new ArrayList<String>();
	}

	public GetConfigurationReq(String jsonObject)
	{
		initialize();		
		parseObject(jsonObject);
	}

	/**
	 * Only string items of a "key" array are kept; other names, other item types and a "key" that
	 * is not an array are skipped, and a second "key" array appends to the first.
	 */
	private void parseObject(String jsonObject)
	{
		JsonParser parser = new JsonParser(jsonObject);
		int token = parser.peekAtNextToken();
		// A token type of 0 marks the end of the input.
		while (token != 0)
		{
			JsonToken nameValuePair = parser.read();

			if (nameValuePair.isName("key") && nameValuePair.isArrayType())
			{
				// Walk the list of parameters contained in the array.
				JsonParser.JsonArrayToken arrayToken = (JsonParser.JsonArrayToken)nameValuePair;
				int arrayValue = arrayToken.peekAtNextToken();
				while (arrayValue != 0)
				{
					JsonToken arrayValuePair = arrayToken.read();
					
					if (arrayValuePair.isStringType())
					{
						this.setKey(arrayValuePair.getStringValue());
					}
					
					// Peek at the next item in the array.
					arrayValue = arrayToken.peekAtNextToken();
				}
			}
			
			// Get the next JSON token.
			token = parser.peekAtNextToken();
		}
	}
	
	public boolean hasKey()
	{
		return !_keyList.isEmpty();		
	}
	
	public int getKeySize()
	{
		return _keyList.size();
	}
	
	/**
	 * Any out-of-range index, including every index on an empty list, gives "" rather than an
	 * exception.
	 */
	public String getKey(int index)
	{
		if (hasKey() == true && index >= 0 && index < this.getKeySize())
		{
			return _keyList.get(index);
		}
		return "";
	}
	
	// This is for json only - use getKey(index) instead.
	private ArrayList<String> getKeyList()
	{
		return _keyList;
	}

	public void setKey(String key)
	{
		_keyList.add(OcppUtils.validateString(key, 50));
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		if (hasKey() == true)
		{
			builder.addArrayField("key", getKeyList());
		}
		
		return builder.serialize();
	}
	
	/**
	 * Brackets are added only for two or more keys: one key a logs as "a", keys a and b as ["a",
	 * "b"]. With no keys keyLog stays "" and hasKey is false, and that flag is what reaches
	 * optionalParameterLog.
	 */
	public String forLogging()
	{
		int keySize = this.getKeySize(); 
		String keyLog = "";
		if (keySize > 1)
		{
			keyLog = "[";
		}
		for (int i = 0; i < keySize; i++)
		{
			if (i > 0)
			{
				keyLog += ", ";
			}
			keyLog += "\"" + this.getKey(i) + "\"";
		}

		if (keySize > 1)
		{
			keyLog += "]";
		}
		keyLog = OcppUtils.optionalParameterLog("key", keyLog, true, this.hasKey());
		
		// Build the entire message now.
		return OcppUtils.startMessage(ACTION, true) + keyLog + ")";
	}	
	
	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(serialize());
	}

	/**
	 * initialize must run first because deserialization does not call the constructors, which
	 * would otherwise leave _keyList null.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		initialize();

		String jsonObject = (String)inputStream.readObject();
		parseObject(jsonObject);

	}
}
