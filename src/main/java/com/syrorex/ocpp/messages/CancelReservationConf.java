/*
 * Holds the status of the reply to CancelReservation, which stays REJECTED until a valid status is
 * set or parsed. Java serialization writes the object as its JSON text and reads it back through
 * the same parser the string constructor uses.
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

public class CancelReservationConf implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * The response action name is the request's action with OcppConstants.RESPONSE_STR appended.
	 */
	public static final String ACTION = CancelReservationReq.ACTION + OcppConstants.RESPONSE_STR;

	//Fields
	private String _status;		//CancelReservationStatus

	public CancelReservationConf()
	{
		initialize();
	}
	
	private void initialize() 
	{		
		_status = OcppConstants.REJECTED;
	}
	
	public CancelReservationConf(String jsonString)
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
			token = p.peekAtNextToken();
		}
	}

	public String getStatus()
	{
		return _status;
	}
	
	/**
	 * Trims the input and stores it only if it equals ACCEPTED or REJECTED exactly. Any other
	 * value is ignored and the previous status stays, and a null argument throws from trim.
	 */
	public void setStatus(String status)
	{
		status = status.trim();
		if (status.equals(OcppConstants.ACCEPTED) || status.equals(OcppConstants.REJECTED))
			_status = status;
	}
	
	/**
	 * This method serializes the CancelReservationConf to JSON.
	 * @return
	 */
	public String serialize()
	{
		JsonBuilder jb = new JsonBuilder();
		jb.addStringField("status", getStatus());
		return jb.serialize();
	}
	
	/**
	 * This method returns the CancelReservationConf in a fashion suitable for logging.
	 * @return
	 */
	public String forLogging()
	{
		String status = OcppUtils.parameterLog("status", getStatus(), true);
		// Logs under the request's action with false, where the request classes pass true.
		return OcppUtils.startMessage(CancelReservationReq.ACTION, false) + status  + ")";
	}

	private void writeObject(ObjectOutputStream stream) throws IOException 
	{
		stream.writeObject(serialize());
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		// Constructors do not run during deserialization, so initialize supplies the REJECTED
		// default before parsing. Without it, a stream lacking a status member would leave _status
		// null.
		initialize();
		parseObject((String)stream.readObject());
	}
}
