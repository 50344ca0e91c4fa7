/*
 * Holds the heartbeat reply's current time and converts it to and from JSON; unlike the other
 * messages it does not implement Serializable, and it parses directly in its String constructor.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;

import java.util.Date;

public class HeartbeatConf 
{
	public static final String ACTION = "Heartbeat" + OcppConstants.RESPONSE_STR;

	/**
	 * Stays OcppConstants.UNKNOWN_DATE when parsed JSON has no usable currentTime.
	 */
	private Date _currentTime;

	public HeartbeatConf(Date currentTime) 
	{
		initialize();		
		setCurrentTime(currentTime);
	}	
	
	private void initialize()
	{
		_currentTime = OcppConstants.UNKNOWN_DATE;
	}

	public HeartbeatConf(String jsonObject)
	{
		initialize();		
		
		JsonParser parser = new JsonParser(jsonObject);
		int token = parser.peekAtNextToken();
		// A token type of 0 marks the end of the input.
		while (token != 0)
		{
			JsonToken nameValuePair = parser.read();
			
			// A string time goes through OcppDateTime.valueOf before it becomes a Date, while a
			// numeric value goes straight to the Date constructor as milliseconds since the epoch;
			// a later currentTime replaces an earlier one.
			if (nameValuePair.isName("currentTime") && nameValuePair.isStringType())
			{
				setCurrentTime(new Date(OcppDateTime.valueOf(nameValuePair.getStringValue())));
			}
			else if (nameValuePair.isName("currentTime") && nameValuePair.isNumericType())
			{
				setCurrentTime(new Date(nameValuePair.getLongValue()));
			}
			
			// Get the next JSON token.
			token = parser.peekAtNextToken();
		}
	}
	
	public Date getCurrentTime()
	{
		return _currentTime;
	}
	
	private void setCurrentTime(Date currentTime)
	{
		_currentTime = currentTime;
	}
	
	public String serialize()
	{
		JsonBuilder builder = new JsonBuilder();
		
		builder.addDateField("currentTime", getCurrentTime());
		
		return builder.serialize();
	}
	
	public String forLogging()
	{
		// The plain "Heartbeat" name is passed rather than ACTION, which already carries the
		// response suffix.
		String currentTimeLog = OcppUtils.parameterLog("currentTime", OcppDateTime.valueOf(getCurrentTime().getTime()), true);
		
		// Build the entire message now.
		return OcppUtils.startMessage("Heartbeat", false) + currentTimeLog + ")";
	}
}
