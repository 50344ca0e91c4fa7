/*
 * Wraps one UID string, read from the UID field of a JSON object and written back as a single
 * string field.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class SetConfigurationCompletedRecord {
	public static final String VENDOR_ID = "OpConnect MarkConfigurationCompleted";

	private String _UID;

	public String getUID() {
		return _UID;
	}
	public void setUID(String UID) {
		_UID = UID;
	}

	/**
	 * No defaults are set, so UID stays null when the JSON has no string UID.
	 */
	public SetConfigurationCompletedRecord(String jsonPayload) {
		JsonParser parser = new JsonParser(jsonPayload);
		int tokenType = parser.peekAtNextToken();

		while (tokenType != 0) {
			JsonToken token = parser.read();
			if ((token.isName("UID")) && token.isStringType()) {
				setUID(token.getStringValue());
			}

			tokenType = parser.peekAtNextToken();
		}
	}

	public String serialize() {
		JsonBuilder builder = new JsonBuilder();
		builder.addStringField("UID", getUID());
		return builder.serialize();
	}
}
