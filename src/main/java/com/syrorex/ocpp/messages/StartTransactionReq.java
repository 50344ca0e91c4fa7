/*
 * Builds, parses, serializes and logs a StartTransaction request with connector id, id tag,
 * starting meter reading, timestamp and optional reservation id. Both constructors start from the
 * defaults in initialize, then either take the given values or walk a JSON string token by token,
 * so absent or mistyped JSON fields keep their defaults. All setters are private except
 * setReservationId, which is the only way besides parsing to give the request a reservation id.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;

import java.util.Date;

public class StartTransactionReq
{
	public  static final String ACTION = "StartTransaction";
	private int _connectorId;
	private String _idTag;
	private float _meterStart;
	private Date _timestamp;
	private int _reservationId;
	
	/**
	 * Connector 1 is the default, reservation id -1 is what hasReservationId treats as absent, and
	 * the timestamp defaults to the moment of construction.
	 */
	private void initialize()
	{
		_connectorId = 1;
		_idTag = "";
		_meterStart = 0;
		_reservationId = -1;
		_timestamp = new Date();
	}
	
	public StartTransactionReq(int connectorId, String idTag, float meterStart, Date timestamp)
	{
		initialize();
		setConnectorId(connectorId);
		setIdTag(idTag);
		setMeterStart(meterStart);
		setTimestamp(timestamp);
	}

	public StartTransactionReq(String jsonString)
	{
		initialize();
		JsonParser jsonparser = new JsonParser(jsonString);
		int token = jsonparser.peekAtNextToken();

		while (token != 0)
		{
			JsonToken jsontoken = jsonparser.read();

			if (jsontoken.isName("connectorId") && (jsontoken.isNumericType()))
			{
				setConnectorId(jsontoken.getIntegerValue());
			}
			else if (jsontoken.isName("idTag") && (jsontoken.isStringType()))
			{
				setIdTag(jsontoken.getStringValue());
			}
			else if (jsontoken.isName("meterStart") && (jsontoken.isNumericType()))
			{
				setMeterStart(jsontoken.getFloatValue());
			}
			else if (jsontoken.isName("reservationId") && (jsontoken.isNumericType()))
			{
				setReservationId(jsontoken.getIntegerValue());
			}
			else if (jsontoken.isName("timestamp") && (jsontoken.isStringType()))
			{
				// A timestamp is accepted either as a string converted with OcppDateTime.valueOf
				// or as a number used directly as epoch milliseconds.
				setTimestamp(new Date(OcppDateTime.valueOf(jsontoken.getStringValue())));
			}
			else if ((jsontoken.isName("timestamp")) && (jsontoken.isNumericType()))
			{
				setTimestamp(new Date(jsontoken.getLongValue()));
			}
			token = jsonparser.peekAtNextToken();
		}
	}

	public int getConnectorId()
	{
		return _connectorId;
	}

	public String getIdTag()
	{
		return _idTag;
	}

	public float getMeterStart()
	{
		return _meterStart;
	}

	public boolean hasReservationId()
	{
		return (_reservationId != -1);
	}

	public int getReservationId()
	{
		return _reservationId;
	}

	public Date getTimestamp()
	{
		return _timestamp;
	}

	private void setConnectorId(int connectorId)
	{
		// Zero and negative ids are ignored, so connectorId 0 in the JSON leaves the default 1 in
		// place.
		if (connectorId > 0)
		{
			_connectorId = connectorId;
		}
	}

	private void setIdTag(String idTag)
	{
		// Passes the id tag through OcppUtils.validateString with a limit of 20.
		_idTag = OcppUtils.validateString(idTag, 20);
	}

	private void setMeterStart(float meterStart)
	{
		_meterStart = meterStart;
	}

	public void setReservationId(int reservationId)
	{
		_reservationId = reservationId;
	}

	private void setTimestamp(Date timestamp)
	{
		_timestamp = timestamp;
	}

	public String serialize()
	{
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.addIntegerField("connectorId", getConnectorId());
		jsonBuilder.addStringField("idTag", getIdTag());
		jsonBuilder.addFloatField("meterStart", getMeterStart());
		jsonBuilder.addOptionalIntegerField("reservationId", getReservationId(), hasReservationId());
		jsonBuilder.addDateField("timestamp", getTimestamp());
		return jsonBuilder.serialize();
	}
	
	/**
	 * The timestamp is always logged, formatted by OcppDateTime.valueOf from epoch milliseconds,
	 * while reservationId appears only when it is not -1. The trailer sits after the parameters
	 * and before the closing parenthesis.
	 */
	public String forLogging(String leader, String trailer)
	{
		String msg = OcppUtils.parameterLog("connectorId", String.valueOf(getConnectorId()), leader.isEmpty());
		msg += OcppUtils.quotedParameterLog("idTag", getIdTag(), false);
		msg += OcppUtils.parameterLog("meterStart", String.valueOf(getMeterStart()), false);
		msg += OcppUtils.optionalParameterLog("reservationId", String.valueOf(getReservationId()), false, hasReservationId());
		msg += OcppUtils.parameterLog("timestamp", OcppDateTime.valueOf(getTimestamp().getTime()), false);
		return OcppUtils.startMessage("StartTransaction", true) + leader + msg + trailer + ")";
	}
}
