/*
 * Holds the reply to a StartTransaction request: an IdTagInfoRecord carrying status, expiry date
 * and parent id tag, plus a transaction id and an id tag. An instance is built either from a
 * status with a transaction id or an id tag, or by walking a JSON string token by token. serialize
 * and forLogging both include transactionId only when hasRealTransactionId is true, and idTag only
 * when it is non-empty.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.records.IdTagInfoRecord;

import java.util.Date;

public class StartTransactionConf
{
	public static final String ACTION = "StartTransaction" + OcppConstants.RESPONSE_STR;
	private IdTagInfoRecord _idTagInfo;
	private int _transactionId;
	private String _idTag;
	
	/**
	 * Runs before anything else in every constructor, so defaults apply to any field left unset:
	 * -1 keeps hasRealTransactionId false and the empty id tag keeps hasIdTag false.
	 */
	private void initialize()
	{
		_idTagInfo = new IdTagInfoRecord();
		_transactionId = -1;
		_idTag = "";
	}

	public StartTransactionConf(String status, int transactionId)
	{
		initialize();
		setStatus(status);
		setTransactionId(transactionId);
	}
	
	public StartTransactionConf(String status, String idTag)
	{
		initialize();
		setStatus(status);
		setIdTag(idTag);
	}

	/**
	 * Reads top-level tokens until peekAtNextToken returns 0; tokens with unknown names or
	 * unexpected types are skipped, and the idTagInfo record is rebuilt from its own JSON text.
	 */
	public StartTransactionConf(String jsonString)
	{
		initialize();
		JsonParser jsonParser = new JsonParser(jsonString);
		int token = jsonParser.peekAtNextToken();
		
		while (token != 0)
		{
			JsonToken jsonToken = jsonParser.read();
			
			if (jsonToken.isName("idTagInfo") && jsonToken.isRecordType())
			{
				_idTagInfo = new IdTagInfoRecord(jsonToken.getStringValue());
			}
			else if (jsonToken.isName("transactionId") && jsonToken.isNumericType())
			{
				setTransactionId(jsonToken.getIntegerValue());
			}
			else if (jsonToken.isName("idTag") && jsonToken.isStringType())
			{
				setIdTag(jsonToken.getStringValue());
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
	
	/**
	 * Only ids of 101 and above count, so -1 or 100 return false and transactionId is left out of
	 * the output.
	 */
	public boolean hasRealTransactionId()
	{
		return _transactionId > 100;
	}
	
	public int getTransactionId()
	{
		return _transactionId;
	}
	
	private boolean hasIdTag()
	{
		return !_idTag.equals("");
	}
	
	public String getIdTag()
	{
		return _idTag;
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

	public void setTransactionId(int transactionId)
	{
		_transactionId = transactionId;
	}
	
	private void setIdTag(String idTag)
	{
		// Private, so only the constructors set the id tag, through OcppUtils.validateString with
		// a limit of 22.
		_idTag = OcppUtils.validateString(idTag, 22);
	}

	public String serialize()
	{
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.addRecordField("idTagInfo", _idTagInfo.serialize());
		jsonBuilder.addOptionalIntegerField("transactionId", getTransactionId(), hasRealTransactionId());
		jsonBuilder.addOptionalStringField("idTag", getIdTag(), hasIdTag());
		return jsonBuilder.serialize();
	}
	
	/**
	 * An empty leader makes status the first parameter; the line ends with the leader, the
	 * parameters and a closing parenthesis after the StartTransaction prefix.
	 */
	public String forLogging(String leader)
	{
		String msg = OcppUtils.parameterLog("status", getStatus(), leader.isEmpty());
		String transactionIdMsg = OcppUtils.optionalParameterLog("transactionId", String.valueOf(getTransactionId()), false, hasRealTransactionId());
		msg += transactionIdMsg;
		
		// The idTag is only logged when no transaction id was logged.
		if (transactionIdMsg.isEmpty())
		{
			msg += OcppUtils.optionalQuotedParameterLog("idTag", getIdTag(), false, hasIdTag());
		}
		
		return OcppUtils.startMessage("StartTransaction", false) + leader + msg + ")";
	}
}
