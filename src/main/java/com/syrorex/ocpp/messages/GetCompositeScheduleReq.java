/*
 * Holds a request naming a connector id, a duration and an optional charging rate unit, and
 * converts it to and from JSON text. An object is built either from the two numbers, which leaves
 * the unit unset until setChargingRateUnit is called, or by parsing a JSON string, and serialize
 * produces the JSON form. Java serialization uses the same path: writeObject stores the serialize
 * output, and readObject resets the fields with initialize and then parses that string back.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.ChargingRateUnitTypeEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GetCompositeScheduleReq implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	public static final String ACTION = "GetCompositeSchedule";
	
	private int _connectorId;
	private int _duration;
	private ChargingRateUnitTypeEnum _chargeRateUnit;

	public GetCompositeScheduleReq(int connectorId, int duration)
	{
		initialize();		
		setConnectorId(connectorId);
		setDuration(duration);
	}	
	
	/**
	 * Sets the markers for values not yet given: -1 for both numbers and Undefined for the unit,
	 * which is what hasChargingRateUnit tests for.
	 */
	private void initialize()
	{
		_connectorId = -1;
		_duration = -1;
		_chargeRateUnit = ChargingRateUnitTypeEnum.Undefined;
	}

	public GetCompositeScheduleReq(String jsonObject)
	{
		initialize();		
		parseObject(jsonObject);
	}	

	/**
	 * Names it does not know, and values of the wrong JSON type, are skipped, and a repeated name
	 * overwrites the earlier value. A connectorId or duration missing from the input stays -1.
	 */
	private void parseObject(String jsonObject)
	{
		JsonParser parser = new JsonParser(jsonObject);
		int token = parser.peekAtNextToken();
		// A token type of 0 marks the end of the input.
		while (token != 0)
		{
			JsonToken nameValuePair = parser.read();
			
			if (nameValuePair.isName("connectorId") && nameValuePair.isNumericType())
			{
				setConnectorId(nameValuePair.getIntegerValue());
			}
			else if (nameValuePair.isName("duration") && nameValuePair.isNumericType())
			{
				setDuration(nameValuePair.getIntegerValue());
			}
			else if (nameValuePair.isName("chargingRateUnit") && nameValuePair.isStringType())
			{
				this.setChargingRateUnit(ChargingRateUnitTypeEnum.getEnumValue(nameValuePair.getStringValue()));
			}			
			
			// Get the next JSON token.
			token = parser.peekAtNextToken();
		}
	}

	public int getConnectorId()
	{
		return _connectorId;
	}

	public int getDuration()
	{
		return _duration;
	}

	public boolean hasChargingRateUnit()
	{
		return _chargeRateUnit != ChargingRateUnitTypeEnum.Undefined;
	}

	public ChargingRateUnitTypeEnum getChargingRateUnit()
	{
		return _chargeRateUnit;
	}

	private void setConnectorId(int id)
	{
		_connectorId = id;
	}

	private void setDuration(int duration) 
	{
		_duration = duration;
	}
	
	public void setChargingRateUnit(ChargingRateUnitTypeEnum chargingRateUnit) 
	{
		_chargeRateUnit = chargingRateUnit;
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		builder.addIntegerField("connectorId", this.getConnectorId());
		builder.addIntegerField("duration", this.getDuration());
		// Only the unit depends on hasChargingRateUnit; connectorId and duration are always
		// written, so a parsed message that lacked them serializes them as -1.
		builder.addOptionalStringField("chargingRateUnit", this.getChargingRateUnit().getName(), this.hasChargingRateUnit());
		
		return builder.serialize();
	}
	
	public String forLogging()
	{
		// true is passed for connectorId, the first parameter, and false for the two after it.
		String connectorId = OcppUtils.parameterLog("connectorId", String.valueOf(getConnectorId()), true);
		String duration = OcppUtils.parameterLog("duration", String.valueOf(getDuration()), false);
		String chargeRateUnit = OcppUtils.optionalQuotedParameterLog("chargingRateUnit", this.getChargingRateUnit().getName(), false, this.hasChargingRateUnit());
		
		// Construct the entire message now.
		return OcppUtils.startMessage(ACTION, true) + 
				connectorId +
				duration +
				chargeRateUnit +
				")";
	}	

	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(serialize());
	}

	/**
	 * Java deserialization does not run this class's constructors, so initialize must run first to
	 * restore the -1 and Undefined markers for any field the JSON leaves out.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		initialize();

		String jsonObject = (String)inputStream.readObject();
		parseObject(jsonObject);
	}
}
