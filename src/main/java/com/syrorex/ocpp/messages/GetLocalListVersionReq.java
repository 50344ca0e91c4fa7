/*
 * A request with no fields: serialize returns whatever an empty JsonBuilder produces and parsing
 * ignores its input. Java serialization still writes and reads a JSON string, the same stream
 * layout the other messages use.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GetLocalListVersionReq implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String ACTION = "GetLocalListVersion";

	public GetLocalListVersionReq() 
	{
	}	

	public GetLocalListVersionReq(String jsonObject)
	{
		parseObject(jsonObject);
	}

	// The request has no fields, so there is nothing to parse.
	private void parseObject(String jsonObject)
	{		
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		return builder.serialize();
	}
	
	public String forLogging()
	{
		// Build the entire message now.
		return OcppUtils.startMessage(ACTION, true) + ")";
	}
	
	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(serialize());
	}

	/**
	 * No initialize is needed since there are no fields; the string is read to consume exactly
	 * what writeObject wrote.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		String jsonObject = (String)inputStream.readObject();
		parseObject(jsonObject);
	}
}
