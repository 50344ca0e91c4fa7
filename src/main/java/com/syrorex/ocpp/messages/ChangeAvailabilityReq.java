/*
 * Holds a ChangeAvailability request made of a connector id and an AvailabilityTypeEnum. Values
 * come from the constructor or from parsed JSON, both after initialize sets connector 0 and
 * OPERATIVE. The setters are private, so callers outside the class cannot change the values
 * afterwards. serialize and forLogging write the type as its getName text, and Java serialization
 * stores the object as that JSON and parses it again on read.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.AvailabilityTypeEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ChangeAvailabilityReq implements Serializable 
{
	public static final String ACTION = "ChangeAvailability";
	private static final long serialVersionUID = 1L;

	//Fields
	private int _connectorId; 				//1..1
	private AvailabilityTypeEnum _type;		//AvailabilityType, 1..1
	
	public ChangeAvailabilityReq(int connectorId, AvailabilityTypeEnum AvailabilityType)
	{
		initialize();
		setConnectorId(connectorId);
		setAvailabilityType(AvailabilityType);
	}
	
	private void initialize() 
	{
		_connectorId = 0;
		_type = AvailabilityTypeEnum.OPERATIVE;
	}
	
	public ChangeAvailabilityReq(String jsonString)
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
			// Only a numeric connectorId and a string type are applied. Anything else, such as a
			// numeric type or a string connectorId, is skipped and leaves the default in place.
			if (jt.isName("connectorId") && jt.isNumericType())
			{
				setConnectorId(jt.getIntegerValue());
			}
			else if (jt.isName("type") && jt.isStringType())
			{
				// AvailabilityTypeEnum.getEnumValue turns the type text into the enum, and
				// serialize later calls getName on the stored result.
				setAvailabilityType(AvailabilityTypeEnum.getEnumValue(jt.getStringValue()));
			}
			token = p.peekAtNextToken();
		}
	}

	public int getConnectorId()
	{
		return _connectorId;
	}
	
	public AvailabilityTypeEnum getAvailabilityType()
	{
		return _type;
	}
	
	private void setConnectorId(int connectorId)
	{
		_connectorId = connectorId;
	}
	
	private void setAvailabilityType(AvailabilityTypeEnum AvailabilityType)
	{
		_type = AvailabilityType;
	}
	
	public String serialize()
	{
		JsonBuilder jb = new JsonBuilder();
		jb.addIntegerField("connectorId", getConnectorId());
		jb.addStringField("type", getAvailabilityType().getName());
		return jb.serialize();
	}
	
	/**
	 * This method returns the ChangeAvailabilityReq in a fashion suitable for logging.
 	 * @return
	 */
	public String forLogging()
	{
		String connectorId = OcppUtils.parameterLog("connectorId", String.valueOf(getConnectorId()), true);
		String availabilityType = OcppUtils.parameterLog("type", getAvailabilityType().getName(), false);
		
		// Parameters follow the action in the order connectorId then type, and only the first
		// passes true.
		return OcppUtils.startMessage(ACTION, true) + connectorId + availabilityType + ")";
	}

	/**
	 * This method serializes the ChangeAvailabilityReq as its JSON string.
	 * @param stream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException 
	{
		stream.writeObject(serialize());
	}
	
	/**
	 * This method deserializes the ChangeAvailabilityReq from its JSON string.
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		// Defaults are set first because constructors are not run when deserializing, so a missing
		// member keeps connector 0 or OPERATIVE.
		initialize();
		parseObject((String)stream.readObject());
	}
}
