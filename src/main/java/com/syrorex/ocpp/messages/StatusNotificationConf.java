/*
 * Empty StatusNotification reply with no fields: the JSON constructor ignores its input, serialize
 * returns an empty JsonBuilder's output, and forLogging prints only the prefix and a closing
 * parenthesis.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;

public class StatusNotificationConf
{
	public final static String ACTION = "StatusNotification" + OcppConstants.RESPONSE_STR;
	
	public StatusNotificationConf()
	{
	}

	public StatusNotificationConf(String jsonString)
	{
	}
	
	public String serialize()
	{
		JsonBuilder jsonBuilder = new JsonBuilder();
		return jsonBuilder.serialize();
	}
	
	public String forLogging()
	{
		return OcppUtils.startMessage("StatusNotification", false) + ")";
	}
}
