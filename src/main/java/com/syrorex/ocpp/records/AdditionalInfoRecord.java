/*
 * Holds two string fields, an additional id token and its type, which can be read from a JSON
 * record and written back to one. The JSON constructor and both setters pass values through
 * OcppUtils.validateString, so parsed values and values set by hand are treated alike. serialize
 * always emits both fields, empty strings included.
 */
package com.syrorex.ocpp.records;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;

public class AdditionalInfoRecord
{
	private String _additionalIdToken;
	private String _type;

	// Constructors
	public AdditionalInfoRecord()
	{
		initialize();
	}
	
	private void initialize()
	{
		_additionalIdToken = "";
		_type = "";
	}
	
	public AdditionalInfoRecord(String json)
	{
		initialize();
		JsonParser parser = new JsonParser(json);
		// Reads tokens until peekAtNextToken returns 0. A token with an unknown name, or one that
		// is not a string, is read and skipped, so that field keeps its empty default.
		for (int type = parser.peekAtNextToken(); type != 0; type = parser.peekAtNextToken())
		{
			JsonToken token = parser.read();
			if ((token.isName("additionalIdToken")) && (token.isStringType()))
				setAdditionalIdToken(token.getStringValue());
			else
			if ((token.isName("type")) && (token.isStringType()))
				setType(token.getStringValue());
		}
	}

	// Getters 
	public String getAdditionalIdToken()
	{
		return(_additionalIdToken);
	}
	
	public String getType()
	{
		return(_type);
	}
	
	// Setters
	public void setAdditionalIdToken(String token)
	{
		_additionalIdToken = OcppUtils.validateString(token,36);
	}
	
	public void setType(String type)
	{
		_type = OcppUtils.validateString(type,50);
	}
	
	// Serialize as JSON
	public String serialize()
	{
		JsonBuilder b = new JsonBuilder();
		b.addStringField("additionalIdToken",getAdditionalIdToken());
		b.addStringField("type",getType());
		b.closeRecord();
		return(b.serialize());
	}
}
