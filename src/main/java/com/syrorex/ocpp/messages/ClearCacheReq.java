package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ClearCacheReq implements Serializable 
{
	public static final String ACTION = "ClearCache";
	private static final long serialVersionUID = 1L;

	//Fields
	//none
	
	public ClearCacheReq()
	{
		
	}
	
	public ClearCacheReq(String jsonString)
	{
		// The input is never examined, so any string, including malformed JSON, yields the same
		// message.
		parseObject(jsonString);		
	}
	
	private void parseObject(String jsonString) 
	{
		//no parsing needed. jsonString is not even read to determine that it equals "{}"
	}

	public String serialize()
	{
		JsonBuilder jb = new JsonBuilder();
		// No fields are added, so the output is the builder's empty object.
		return jb.serialize();
	}
	
	/**
	 * This method returns the ClearCacheReq in a fashion suitable for logging.
 	 * @return
	 */
	public String forLogging()
	{		
		return OcppUtils.startMessage(ACTION, true) + ")";
	}

	/**
	 * This method serializes the ClearCacheReq as its JSON string.
	 * @param stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException 
	{
		stream.writeObject(serialize());
	}
	
	/**
	 * This method deserializes the ClearCacheReq from its JSON string.
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		// The string must still be read so the stream stays aligned with what writeObject wrote.
		parseObject((String)stream.readObject());
	}
}
