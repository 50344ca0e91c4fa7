/*
 * Holds the answer to a configuration query: a list of key records, each made from a key, a
 * read-only flag and an optional value, plus a list of key names reported as unknown. Entries are
 * appended through the setters or by parsing JSON, read back by index, and written out by
 * serialize, which leaves out either list when it is empty. Java serialization stores the
 * serialize output and rebuilds from it after readObject recreates both lists through initialize.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.records.KeyValueRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class GetConfigurationConf implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String ACTION = GetConfigurationReq.ACTION + OcppConstants.RESPONSE_STR;

	/**
	 * Both lists keep insertion order and accept duplicates, and serialize and forLogging emit
	 * them in that order.
	 */
	private ArrayList<KeyValueRecord> _configurationKeyList;
	private ArrayList<String> _unknownKeyList;

	public GetConfigurationConf() 
	{
		initialize();
	}	
	
	private void initialize()
	{
		_configurationKeyList = new ArrayList<KeyValueRecord>();
		_unknownKeyList = new ArrayList<String>();
	}

	public GetConfigurationConf(String jsonObject)
	{
		initialize();		
		parseObject(jsonObject);
	}

	/**
	 * Each array is walked with its own peek and read loop until the array token reports type 0.
	 * Inside configurationKey only record items are kept, inside unknownKey only strings; any
	 * other item is skipped. If the same array name appears twice, its items are appended to those
	 * already held.
	 */
	private void parseObject(String jsonObject)
	{
		JsonParser parser = new JsonParser(jsonObject);
		int token = parser.peekAtNextToken();
		// A token type of 0 marks the end of the input.
		while (token != 0)
		{
			JsonToken nameValuePair = parser.read();

			if (nameValuePair.isName("configurationKey") && nameValuePair.isArrayType())
			{
				// Walk the list of parameters contained in the array.
				JsonParser.JsonArrayToken arrayToken = (JsonParser.JsonArrayToken)nameValuePair;
				int arrayValue = arrayToken.peekAtNextToken();
				while (arrayValue != 0)
				{
					JsonToken arrayValuePair = arrayToken.read();
					
					if (arrayValuePair.isRecordType())
					{
						// The record token's string value is handed to the KeyValueRecord string
						// constructor, mirroring the record.serialize() text that serialize places
						// into this array.
						this.setConfigurationKey(new KeyValueRecord(arrayValuePair.getStringValue()));
					}
					
					// Peek at the next item in the array.
					arrayValue = arrayToken.peekAtNextToken();
				}
			}
			
			else if (nameValuePair.isName("unknownKey") && nameValuePair.isArrayType())
			{
				// Walk the list of parameters contained in the array.
				JsonParser.JsonArrayToken arrayToken = (JsonParser.JsonArrayToken)nameValuePair;
				int arrayValue = arrayToken.peekAtNextToken();
				while (arrayValue != 0)
				{
					JsonToken arrayValuePair = arrayToken.read();
					
					if (arrayValuePair.isStringType())
					{
						this.setUnknownKey(arrayValuePair.getStringValue());
					}
					
					// Peek at the next item in the array.
					arrayValue = arrayToken.peekAtNextToken();
				}
			}
			
			// Get the next JSON token.
			token = parser.peekAtNextToken();
		}
	}
	
	public boolean hasConfigurationKey()
	{
		return !_configurationKeyList.isEmpty();		
	}
	
	public int getConfigurationKeySize()
	{
		return _configurationKeyList.size();
	}
	
	/**
	 * Returns null when the list is empty or the index is negative or past the end, whereas
	 * getUnknownKey returns "" in the same cases.
	 */
	public KeyValueRecord getConfigurationKey(int index)
	{
		if (hasConfigurationKey() == true && index >= 0 && index < this.getConfigurationKeySize())
		{
			return _configurationKeyList.get(index);
		}
		return null;
	}
	
	public boolean hasUnknownKey()
	{
		return !_unknownKeyList.isEmpty();		
	}

	public int getUnknownKeySize()
	{
		return _unknownKeyList.size();
	}

	public String getUnknownKey(int index)
	{
		if (hasUnknownKey() == true && index >= 0 && index < this.getUnknownKeySize())
		{
			return _unknownKeyList.get(index);
		}
		return "";
	}
	
	// This is for json only - use getUnknownKey(index) instead.
	private ArrayList<String> getUnknownKeyList()
	{
		return _unknownKeyList;
	}
	
	/**
	 * The two public overloads differ only in whether a value is set on the new record; both
	 * append through the private record overload.
	 */
	public void setConfigurationKey(String key, boolean isReadOnly, String value)
	{
		KeyValueRecord record = new KeyValueRecord(key, isReadOnly);
		record.setValue(value);
		
		this.setConfigurationKey(record);
	}
	
	public void setConfigurationKey(String key, boolean isReadOnly)
	{
		KeyValueRecord record = new KeyValueRecord(key, isReadOnly);
		
		this.setConfigurationKey(record);
	}
	
	private void setConfigurationKey(KeyValueRecord record)
	{
		_configurationKeyList.add(record);
	}
	
	public void setUnknownKey(String key)
	{
		// Each key is passed through OcppUtils.validateString with 50 before it is appended.
		_unknownKeyList.add(OcppUtils.validateString(key, 50));
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		if (hasConfigurationKey() == true)
		{
			builder.startArray("configurationKey");
			
			for (KeyValueRecord record : _configurationKeyList)
			{
				// Each record contributes its own serialized text through addRecordField, between
				// startArray and closeArray.
				builder.addRecordField(record.serialize());
			}
			builder.closeArray();
		}
		
		if (hasUnknownKey() == true)
		{
			builder.addArrayField("unknownKey", getUnknownKeyList());
		}
		
		return builder.serialize();
	}
	
	/**
	 * Builds a text such as configurationKey:[...], unknownKey:["a", "b"] followed by ")". Inside
	 * configurationKey, quotedParameterLog gets true only for index 0 and false for every later
	 * key.
	 */
	public String forLogging()
	{
		int configurationKeysSize = this.getConfigurationKeySize();
		String configurationKeysLog = "";
		if (configurationKeysSize > 0)
		{
			configurationKeysLog = "configurationKey" + ":[";
			
			for (int i = 0; i < configurationKeysSize; i++)
			{
				KeyValueRecord keyValueRecord = this.getConfigurationKey(i);
				
				configurationKeysLog += OcppUtils.quotedParameterLog(keyValueRecord.getKey(), keyValueRecord.getValue(), i == 0);
			}
			configurationKeysLog += "]";
		}

		int unknownKeySize = this.getUnknownKeySize(); 
		String unknownKeyLog = "";
		if (unknownKeySize > 0)
		{
			// Does configuration keys exist?  If so, we need an initial ",".
			if (!configurationKeysLog.isEmpty())
			{
				unknownKeyLog += ", ";
			}
			
			unknownKeyLog += "unknownKey" + ":[";

			// Insert the keys.
			for (int i = 0; i < unknownKeySize; i++)
			{
				// For unknown keys the ", " separator is added by hand before every key after the
				// first.
				if (i > 0)
				{
					unknownKeyLog += ", ";
				}
				unknownKeyLog += "\"" + this.getUnknownKey(i) + "\"";
			}
			
			unknownKeyLog += "]";
		}

		// Build the entire message now.
		return OcppUtils.startMessage(GetConfigurationReq.ACTION, false) + 
				configurationKeysLog + 
				unknownKeyLog + 
				")";
	}
	
	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(serialize());
	}

	/**
	 * Deserialization skips the constructors, so initialize must recreate both lists before
	 * parseObject appends to them.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		initialize();

		String jsonObject = (String)inputStream.readObject();
		parseObject(jsonObject);
	}
}
