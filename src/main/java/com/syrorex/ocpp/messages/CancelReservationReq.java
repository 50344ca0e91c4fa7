package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CancelReservationReq implements Serializable 
{
	public static final String ACTION = "CancelReservation";
	private static final long serialVersionUID = 1L;

	//Fields
	private int _reservationId; //4 byte signed integer (-2^31 to 2^31-1), 1..1.
	
	public CancelReservationReq(int reservationId)
	{
		initialize();
		setReservationId(reservationId);
	}
	
	private void initialize() 
	{
		// -1 stands for "not parsed". JSON without a numeric reservationId serializes back with
		// reservationId -1.
		_reservationId = -1;
	}
	
	public CancelReservationReq(String jsonString)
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
			// Only numeric tokens are accepted. A quoted number such as "12" is ignored and the
			// value stays -1.
			if (jt.isName("reservationId") && jt.isNumericType())
			{
				setReservationId(jt.getIntegerValue());
			}
			token = p.peekAtNextToken();
		}
	}

	public int getReservationId()
	{
		return _reservationId;
	}
	
	/**
	 * The setter is private, so the id cannot change after construction.
	 */
	private void setReservationId(int reservationId)
	{
		_reservationId = reservationId;
	}
	
	public String serialize()
	{
		JsonBuilder jb = new JsonBuilder();
		jb.addIntegerField("reservationId", getReservationId());
		return jb.serialize();
	}
	
	/**
	 * This method returns the CancelReservationReq in a fashion suitable for logging.
 	 * @return
	 */
	public String forLogging()
	{
		String reservationId = OcppUtils.parameterLog("reservationId", String.valueOf(getReservationId()), true);
		
		return OcppUtils.startMessage(ACTION, true) + reservationId + ")";
	}

	/**
	 * This method serializes the CancelReservationReq as its JSON string.
	 * @param stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException 
	{
		stream.writeObject(serialize());
	}
	
	/**
	 * This method deserializes the CancelReservationReq from its JSON string.
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		// Deserialization does not run the constructor, so the -1 default is restored here before
		// parsing.
		initialize();
		parseObject((String)stream.readObject());
	}
}
