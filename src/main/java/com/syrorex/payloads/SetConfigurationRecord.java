/*
 * Reads a configuration push made of a UID, a charge box identity, a configurationKey array, an
 * image version and a reboot flag. The array of key/value records is turned into the text of one
 * JSON object while parsing. serialize then writes that text back as the string value of
 * configurationKey. A field the JSON lacks keeps the Java default: null for strings, 0 or false.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.records.KeyValueRecord;

public class SetConfigurationRecord {
	public static final String VENDOR_ID = "OpConnect PushConfiguration";

	private String _UID;
	private String _chargeBoxId;
	private String _parameters;
	private int _imageVersion;
	private boolean _rebootAfterDeployment;

	public String getUID() {
		return _UID;
	}
	public void setUID(String UID) {
		_UID = UID;
	}

	public String getChargeBoxId() {
		return _chargeBoxId;
	}
	public void setChargeBoxId(String chargeBoxId) {
		_chargeBoxId = chargeBoxId;
	}

	public String getParameters() {
		return _parameters;
	}
	public void setParameters(String parameters) {
		_parameters = parameters;
	}

	public int getImageVersion() {
		return _imageVersion;
	}
	public void setImageVersion(int imageVersion) {
		_imageVersion = imageVersion;
	}

	public boolean isRebootAfterDeployment() {
		return _rebootAfterDeployment;
	}
	public void setRebootAfterDeployment(boolean rebootAfterDeployment) {
		_rebootAfterDeployment = rebootAfterDeployment;
	}

	public SetConfigurationRecord(String jsonPayload) {
		JsonParser parser = new JsonParser(jsonPayload);
		int tokenType = parser.peekAtNextToken();

		while (tokenType != 0) {
			JsonToken token = parser.read();
			if ((token.isName("UID")) && token.isStringType()) {
				setUID(token.getStringValue());
			} else if ((token.isName("chargeBoxIdentity")) && token.isStringType()) {
				setChargeBoxId(token.getStringValue());
			} else if ((token.isName("configurationKey")) && token.isArrayType()) {
				// Each entry becomes one line. Entries A=1 and B=2 give {\n"A":"1",\n"B":"2",\n
				// before the last comma goes. Values are always written as strings, and a null key
				// or value becomes the text null.
				StringBuilder builder = new StringBuilder();
				builder.append("{\n");
				JsonParser.JsonArrayToken arrayToken = (JsonParser.JsonArrayToken)token;
				int innerTokenType = arrayToken.peekAtNextToken();
				while (innerTokenType != 0) {
					JsonToken innerToken = arrayToken.read();
					if (innerToken.isRecordType()) {
						// KeyValueRecord parses each record element's string value; elements that
						// are not records are skipped.
						KeyValueRecord record = new KeyValueRecord(innerToken.getStringValue());
						builder.append("\"" + escapeJson(String.valueOf(record.getKey())) + "\":\"" + escapeJson(String.valueOf(record.getValue())) + "\",\n");
					}
					innerTokenType = arrayToken.peekAtNextToken();
				}
				// The last entry ends with ",\n", so its comma sits second from the end. For an
				// empty array only "{\n" is held, nothing is deleted, and the result is "{\n}".
				if (builder.charAt(builder.length() - 2) == ',') builder.deleteCharAt(builder.length() - 2);
				builder.append("}");
				setParameters(builder.toString());
			} else if (token.isName("ImageVersion") && token.isNumericType()) {
				setImageVersion(token.getIntegerValue());
			} else if (token.isName("RebootAfter") && token.isBooleanType()) {
				setRebootAfterDeployment(token.getBooleanValue());
			}

			tokenType = parser.peekAtNextToken();
		}
	}

	private static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	public String serialize() {
		JsonBuilder builder = new JsonBuilder();
		builder.addStringField("UID", getUID());
		builder.addStringField("chargeBoxIdentity", getChargeBoxId());
		builder.addStringField("configurationKey", getParameters());
		builder.addIntegerField("ImageVersion", getImageVersion());
		builder.addBooleanField("RebootAfter", isRebootAfterDeployment());
		return builder.serialize();
	}
}
