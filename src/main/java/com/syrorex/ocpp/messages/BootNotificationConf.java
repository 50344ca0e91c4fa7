/*
 * Holds a BootNotification response, made up of server time, a heartbeat interval and a status. It
 * is read from JSON, written back, and summarised for logs. Fields start at UNKNOWN_DATE, -1 and
 * REJECTED, so any value the JSON lacks, or carries with the wrong type, keeps that default.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;

import java.util.Date;

public class BootNotificationConf {
	// -------------------------------------------------------------------------------------------

	public static final String ACTION = "BootNotification" + OcppConstants.RESPONSE_STR;

	// -------------------------------------------------------------------------------------------

	private Date _currentTime;
	private int _interval;
	private String _status;

	// -------------------------------------------------------------------------------------------

	public BootNotificationConf() { initialize(); }

	private void initialize() {
		_currentTime = OcppConstants.UNKNOWN_DATE;
		_interval = -1;
		_status = OcppConstants.REJECTED;
	}

	public BootNotificationConf(String value) {
		initialize();
		JsonParser jsonParser = new JsonParser(value);
		// currentTime may be a date string converted through OcppDateTime.valueOf, or a number
		// passed directly to new Date as epoch milliseconds.
		for (int tokenType = jsonParser.peekAtNextToken(); tokenType != 0; tokenType = jsonParser.peekAtNextToken()) {
			JsonToken jsonToken = jsonParser.read();
			if (jsonToken.isName("currentTime") && jsonToken.isStringType()) {
				setCurrentTime(new Date(OcppDateTime.valueOf(jsonToken.getStringValue())));
			} else if (jsonToken.isName("currentTime") && jsonToken.isNumericType()) {
				setCurrentTime(new Date(jsonToken.getLongValue()));
			} else if (jsonToken.isName("interval") && jsonToken.isNumericType()) {
				setInterval(jsonToken.getIntegerValue());
			} else if (jsonToken.isName("status") && jsonToken.isStringType()) {
				setStatus(jsonToken.getStringValue());
			}
		}
	}

	// State Access Methods ----------------------------------------------------------------------

	public Date getCurrentTime() { return _currentTime; }

	public int getInterval() { return _interval; }

	public String getStatus() { return _status; }

	// State Change Methods ----------------------------------------------------------------------

	public void setCurrentTime(Date value) { _currentTime = value; }

	public void setInterval(int value) { _interval = value; }

	/**
	 * Trims before comparing, so " Pending " is stored as "Pending". A value that is not exactly
	 * one of the three, compared case-sensitively, is ignored and the previous status stays.
	 */
	public void setStatus(String value) {
		String tmpValue = value.trim();
		if (tmpValue.equals(OcppConstants.ACCEPTED) || tmpValue.equals("Pending") || tmpValue.equals(OcppConstants.REJECTED)) {
			_status = tmpValue;
		}
	}

	// Serialization Methods ---------------------------------------------------------------------

	public String serialize() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		// Always writes all three fields, defaults included, so an unset interval goes out as -1.
		jsonBuilder.addDateField("currentTime", getCurrentTime());
		jsonBuilder.addIntegerField("interval", getInterval());
		jsonBuilder.addStringField("status", getStatus());
		return jsonBuilder.serialize();
	}

	public String forLogging() {
		String status = OcppUtils.parameterLog("status", getStatus(), true);
		// The time is logged as the text that OcppDateTime.valueOf produces from its millisecond
		// value.
		String currentTime = OcppUtils.parameterLog("currentTime", OcppDateTime.valueOf(Long.valueOf(getCurrentTime().getTime())), false);
		String interval = OcppUtils.parameterLog("interval", String.valueOf(getInterval()), false);
		return (OcppUtils.startMessage("BootNotification", false) + status + currentTime + interval + ")");
	}

	// -------------------------------------------------------------------------------------------
}
