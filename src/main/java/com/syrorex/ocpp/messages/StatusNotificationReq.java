/*
 * Models a StatusNotification request: connector id, error code, status, timestamp and three
 * optional strings, info, vendorId and vendorErrorCode. The object constructors set either an
 * error code or a status and stamp the current time, while the JSON constructor fills whatever
 * fields it finds by name and type. Optional fields count as present only when they differ from
 * the defaults set in initialize, and serialize and forLogging both rely on the has-methods to
 * decide what to write.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.ChargePointErrorCodeEnum;
import com.syrorex.ocpp.enums.ChargePointStatusEnum;

import java.util.Date;

public class StatusNotificationReq
{
	public final static String ACTION = "StatusNotification";
	
	private int _connectorId;
	private ChargePointErrorCodeEnum _errorCode;
	private String _info;
	private ChargePointStatusEnum _status;
	private Date _timestamp;
	private String _vendorId;
	private String _vendorErrorCode;
	
	/**
	 * Defaults are NO_ERROR and UNAVAILABLE, so a request built with only an error code reports
	 * UNAVAILABLE, and one built with only a status reports NO_ERROR.
	 */
	private void initialize()
	{
		_connectorId = 0;
		_errorCode = ChargePointErrorCodeEnum.NO_ERROR;
		_info = "";
		_status = ChargePointStatusEnum.UNAVAILABLE;
		// hasTimestamp tests with != against this exact constant, so only this instance counts as
		// a missing timestamp.
		_timestamp = OcppConstants.UNKNOWN_DATE;
		_vendorId = "";
		_vendorErrorCode = "";
	}
	
	public StatusNotificationReq(int connectorId, ChargePointErrorCodeEnum errorCode)
	{
		initialize();
		setConnectorId(connectorId);
		setErrorCode(errorCode);
		setTimestamp(new Date());
	}
	
	public StatusNotificationReq(int connectorId, ChargePointStatusEnum status)
	{
		initialize();
		setConnectorId(connectorId);
		setStatus(status);
		setTimestamp(new Date());
	}

	/**
	 * Unknown names and mismatched types are skipped; here a timestamp is read only in string
	 * form, and enum fields are mapped through getEnumValue.
	 */
	public StatusNotificationReq(String jsonString)
	{
		initialize();
		JsonParser jsonParser = new JsonParser(jsonString);
		int token = jsonParser.peekAtNextToken();

		while (token != 0)
		{
			JsonToken jsonToken = jsonParser.read();

			if (jsonToken.isName("connectorId") && (jsonToken.isNumericType()))
			{
				setConnectorId(jsonToken.getIntegerValue());
			}
			else if (jsonToken.isName("errorCode") && (jsonToken.isStringType()))
			{
				setErrorCode(ChargePointErrorCodeEnum.getEnumValue(jsonToken.getStringValue()));
			}
			else if (jsonToken.isName("info") && (jsonToken.isStringType()))
			{
				setInfo(jsonToken.getStringValue());
			}
			else if (jsonToken.isName("status") && (jsonToken.isStringType()))
			{
				setStatus(ChargePointStatusEnum.getEnumValue(jsonToken.getStringValue()));
			}
			else if (jsonToken.isName("timestamp") && (jsonToken.isStringType()))
			{
				setTimestamp(new Date(OcppDateTime.valueOf(jsonToken.getStringValue())));
			}
			else if (jsonToken.isName("vendorId") && (jsonToken.isStringType()))
			{
				setVendorId(jsonToken.getStringValue());
			}
			else if (jsonToken.isName("vendorErrorCode") && (jsonToken.isStringType()))
			{
				setVendorErrorCode(jsonToken.getStringValue());
			}
			token = jsonParser.peekAtNextToken();
		}
	}
	
	public int getConnectorId()
	{
		return _connectorId;
	}
	
	public ChargePointErrorCodeEnum getErrorCode()
	{
		return _errorCode;
	}
	
	private boolean hasStringField(String field)
	{
		// A string field counts as present whenever it is not the empty string.
		return !field.equals("");
	}
	
	public boolean hasInfo()
	{
		return hasStringField(_info);
	}
	
	public String getInfo()
	{
		return _info;
	}
	
	public ChargePointStatusEnum getStatus()
	{
		return _status;
	}
	
	public boolean hasTimestamp()
	{
		return _timestamp != OcppConstants.UNKNOWN_DATE;
	}
	
	public Date getTimestamp()
	{
		return _timestamp;
	}
	
	public boolean hasVendorId()
	{
		return hasStringField(_vendorId);
	}
	
	public String getVendorId()
	{
		return _vendorId;
	}
	
	public boolean hasVendorErrorCode()
	{
		return hasStringField(_vendorErrorCode);
	}
	
	public String getVendorErrorCode()
	{
		return _vendorErrorCode;
	}
	
	public void setConnectorId(int connectorId)
	{
		_connectorId = connectorId;
	}
	
	public void setErrorCode(ChargePointErrorCodeEnum errorCode)
	{
		_errorCode = errorCode;
	}
	
	public void setInfo(String info)
	{
		// info and vendorErrorCode are limited to 50 through OcppUtils.validateString, vendorId to
		// 255.
		_info = OcppUtils.validateString(info, 50);
	}
	
	public void setStatus(ChargePointStatusEnum status)
	{
		_status = status;
	}
	
	public void setTimestamp(Date timestamp)
	{
		_timestamp = timestamp;
	}
	
	public void setVendorId(String vendorId)
	{
		_vendorId = OcppUtils.validateString(vendorId, 255);
	}
	
	public void setVendorErrorCode(String vendorErrorCode)
	{
		_vendorErrorCode = OcppUtils.validateString(vendorErrorCode, 50);
	}
	
	/**
	 * connectorId, errorCode and status are always written, even at their defaults; the other four
	 * fields only when their has-method is true.
	 */
	public String serialize()
	{
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.addIntegerField("connectorId", getConnectorId());
		jsonBuilder.addStringField("errorCode", getErrorCode().getErrorName());
		jsonBuilder.addOptionalStringField("info", getInfo(), hasInfo());
		jsonBuilder.addStringField("status", getStatus().getStatusName());
		jsonBuilder.addOptionalDateField("timestamp", getTimestamp(), hasTimestamp());
		jsonBuilder.addOptionalStringField("vendorId", getVendorId(), hasVendorId());
		jsonBuilder.addOptionalStringField("vendorErrorCode", getVendorErrorCode(), hasVendorErrorCode());
		return jsonBuilder.serialize();
	}
	
	/**
	 * errorCode is logged only when it differs from NO_ERROR, ignoring case, and status only when
	 * it matches, so each line shows one or the other; a request built with any error code other
	 * than NO_ERROR logs errorCode and omits status. The timestamp is always logged, including
	 * when it is still UNKNOWN_DATE.
	 */
	public String forLogging()
	{
		final String NO_ERROR = ChargePointErrorCodeEnum.NO_ERROR.getErrorName();
		String errorCode = getErrorCode().getErrorName();
		
		String msg = OcppUtils.parameterLog("connectorId", String.valueOf(getConnectorId()), true);
		msg += OcppUtils.optionalParameterLog("errorCode", errorCode, false, !errorCode.equalsIgnoreCase(NO_ERROR));
		msg += OcppUtils.optionalParameterLog("info", getInfo(), false, hasInfo());
		msg += OcppUtils.optionalParameterLog("status", getStatus().getStatusName(), false, errorCode.equalsIgnoreCase(NO_ERROR));
		msg += OcppUtils.parameterLog("timestamp", OcppDateTime.valueOf(getTimestamp().getTime()), false);
		return OcppUtils.startMessage("StatusNotification", true) + msg + ")";
	}
}
