/*
 * Represents the StopTransaction reply, which holds only an IdTagInfoRecord whose status, expiry
 * date and parent id tag are reached through delegating getters and setters. The JSON constructor
 * replaces the default record when it finds an idTagInfo record token and ignores anything else;
 * serialize writes that record and forLogging reports just its status.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.records.IdTagInfoRecord;

import java.util.Date;

public class StopTransactionConf
{
	public static final String ACTION = "StopTransaction" + OcppConstants.RESPONSE_STR;
	private IdTagInfoRecord _idTagInfo;

	private void initialize()
	{
		_idTagInfo = new IdTagInfoRecord();
	}

	public StopTransactionConf()
	{
		initialize();
	}

	public StopTransactionConf(String jsonString)
	{
		initialize();
		JsonParser jsonParser = new JsonParser(jsonString);
		int token = jsonParser.peekAtNextToken();

		while (token != 0)
		{
			JsonToken jsonToken = jsonParser.read();

			if (jsonToken.isName("idTagInfo") && jsonToken.isRecordType())
			{
				// The nested record is handed over as its JSON text for IdTagInfoRecord to parse.
				_idTagInfo = new IdTagInfoRecord(jsonToken.getStringValue());
			}
			token = jsonParser.peekAtNextToken();
		}
	}

	public Date getExpiryDate()
	{
		return _idTagInfo.getExpiryDate();
	}

	public String getParentIdTag()
	{
		return _idTagInfo.getParentIdTag();
	}

	public String getStatus()
	{
		return _idTagInfo.getStatus();
	}

	public void setExpiryDate(Date expiryDate)
	{
		_idTagInfo.setExpiryDate(expiryDate);
	}

	public void setParentIdTag(String parentIdTag)
	{
		_idTagInfo.setParentIdTag(parentIdTag);
	}

	public void setStatus(String status)
	{
		_idTagInfo.setStatus(status);
	}

	public String serialize()
	{
		JsonBuilder jsonBuilder = new JsonBuilder();

		if (_idTagInfo != null)
		{
			jsonBuilder.addRecordField("idTagInfo", _idTagInfo.serialize());
		}
		return jsonBuilder.serialize();
	}
	
	/**
	 * Only the status is logged; an empty leader makes it the first parameter, and the trailer
	 * goes just before the closing parenthesis.
	 */
	public String forLogging(String leader, String trailer)
	{
		String status = getStatus();
		
		String msg  = OcppUtils.parameterLog("status", status, leader.isEmpty());
		
		return OcppUtils.startMessage("StopTransaction", false) + leader + msg + trailer + ")";
	}
}
