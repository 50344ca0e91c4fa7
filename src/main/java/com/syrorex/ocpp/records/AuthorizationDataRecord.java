/*
 * Pairs an id tag with an optional nested IdTagInfoRecord and exposes that record's expiry date,
 * parent id tag and status as if they were its own fields. The nested record stays null until JSON
 * supplies an idTagInfo record or one of the three setters runs, and each setter creates it on
 * first use. While it is null, the getters fall back to UNKNOWN_DATE or an empty string. serialize
 * writes idTagInfo only when the nested record exists.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;

import java.util.Date;

public class AuthorizationDataRecord
{
	private String _idTag;
	private IdTagInfoRecord _idTagInfo;
	
	// Constructors
	public AuthorizationDataRecord()
	{
		initialize();
	}
	
	private void initialize()
	{
		_idTag = "";
		// Null means there is no idTagInfo, and serialize then leaves the field out entirely.
		_idTagInfo = null;
	}

	public AuthorizationDataRecord(String json)
	{
		initialize();
		JsonParser parser = new JsonParser(json);
		for (int type = parser.peekAtNextToken(); type != 0; type = parser.peekAtNextToken())
		{
			JsonToken token = parser.read();
			if ((token.isName("idTag")) && (token.isStringType()))
				setIdTag(token.getStringValue());
			else
			if ((token.isName("idTagInfo")) && (token.isRecordType()))
				_idTagInfo = new IdTagInfoRecord(token.getStringValue());
		}
	}

	// Getters
	public String getIdTag()
	{
		return(_idTag);
	}
	
	public boolean hasExpiryDate()
	{
		return((_idTagInfo != null) && (_idTagInfo.hasExpiryDate()));
	}
	
	public Date getExpiryDate()
	{
		if (_idTagInfo == null)
			return(OcppConstants.UNKNOWN_DATE);
		return(_idTagInfo.getExpiryDate());
	}
	
	public boolean hasParentIdTag()
	{
		return((_idTagInfo != null) && (_idTagInfo.hasParentIdTag()));
	}
	
	public String getParentIdTag()
	{
		if (_idTagInfo == null)
			return("");
		return(_idTagInfo.getParentIdTag());
	}
	
	/**
	 * Becomes true as soon as the nested record exists, even if only setExpiryDate or
	 * setParentIdTag created it, so it does not prove a status was ever set.
	 */
	public boolean hasStatus()
	{
		return(_idTagInfo != null);
	}
	
	public String getStatus()
	{
		if (_idTagInfo == null)
			return("");
		return(_idTagInfo.getStatus());
	}

	// Setters
	public void setIdTag(String idTag)
	{
		_idTag = OcppUtils.validateString(idTag,20);
	}
	
	public void setExpiryDate(Date date)
	{
		if (_idTagInfo == null)
			_idTagInfo = new IdTagInfoRecord();
		_idTagInfo.setExpiryDate(date);
	}
	
	public void setParentIdTag(String parentIdTag)
	{
		if (_idTagInfo == null)
			_idTagInfo = new IdTagInfoRecord();
		_idTagInfo.setParentIdTag(parentIdTag);
	}
	
	public void setStatus(String status)
	{
		if (_idTagInfo == null)
			_idTagInfo = new IdTagInfoRecord();
		_idTagInfo.setStatus(status);
	}

	// Serialize as JSON
	public String serialize()
	{
		JsonBuilder b = new JsonBuilder();
		b.addStringField("idTag",getIdTag());
		if (_idTagInfo != null)
			b.addRecordField("idTagInfo",_idTagInfo.serialize());
		return(b.serialize());
	}
}
