/*
 * Parses and builds the bracketed array text of an OCPP WebSocket frame. The array holds a message
 * type, an optional numeric station user id, a quoted unique id, an optional quoted action and an
 * object payload. The string constructor scans the text by hand: it cuts the payload off at the
 * first brace, splits the header on commas and reads each field by its position and by whether it
 * is quoted. serialize writes the same fields back in that order, leaving out the station user id
 * and the action while they hold their empty markers.
 */
package com.syrorex.payloads;

import com.syrorex.Pair;
import com.syrorex.StringUtils;

import java.util.UUID;

public class OcppWebSocketMessage {
	/**
	 * setMessageType accepts only these three codes and ignores any other value.
	 */
	public static final int CALL = 0x0002;
	public static final int CALLRESULT = 0x0003;
	public static final int CALLERROR = 0x0004;

	private static final int STRING_TOKEN = 0x000a;
	private static final int NUMERIC_TOKEN = 0x0014;

	private int _messageType;
	private int _stationUserId;
	private String _uniqueId;
	private String _action;
	private String _payload;

	public OcppWebSocketMessage() {
		initialize();
	}

	/**
	 * Every constructor calls this first, so a field the input lacks keeps its default: a CALL, no
	 * station user id (-1), a fresh random UUID, no action and an empty object payload.
	 */
	private void initialize() {
		_messageType = CALL;
		_stationUserId = -1;
		_uniqueId = UUID.randomUUID().toString();
		_action = "";
		_payload = "{}";
	}

	public OcppWebSocketMessage(int messageType, String uniqueId) {
		initialize();
		setMessageType(messageType);
		setUniqueId(uniqueId);
	}

	/**
	 * A field with no double quote is numeric and returned trimmed, e.g. " 17 " gives (NUMERIC,
	 * 17). Otherwise the text between the first and last quote is returned trimmed, e.g. " \"abc\"
	 * " gives (STRING, abc).
	 */
	private Pair<Integer, String> parseToken(String token) {
		Pair<Integer, String> returnObject = new Pair<Integer, String>(STRING_TOKEN, "");
		int startIndex = token.indexOf("\"");
		int endIndex = token.lastIndexOf("\"");

		if ((startIndex == -1) || (endIndex == -1)) {
			// Numeric property.
			returnObject.setFirst(NUMERIC_TOKEN);
			returnObject.setSecond(token.trim());
		} else {
			returnObject.setFirst(STRING_TOKEN);
			returnObject.setSecond(token.substring(startIndex + 1, endIndex).trim());
		}

		return returnObject;
	}

	public OcppWebSocketMessage(String jsonPayload) {
		initialize();

		// Cleanup any unprintable characters.
		String databuffer = "";
		// Only characters above 0x1f are kept, so newlines, tabs and other control characters are
		// gone before any index is taken.
		for (int x = 0; x < jsonPayload.length(); x++) {
			char datachar = jsonPayload.charAt(x);
			if (datachar > 0x001f)
				databuffer += datachar;
		}

		int keyStartIndex = databuffer.indexOf("[");
		int keyEndIndex = databuffer.lastIndexOf("]");

		// Text without an enclosing [ ... ] leaves every default from initialize in place.
		if ((keyStartIndex == -1) || (keyEndIndex == -1)) {
			return;
		}

		String processingString = databuffer.substring(keyStartIndex + 1, keyEndIndex);
		keyStartIndex = processingString.indexOf("{");
		keyEndIndex = processingString.lastIndexOf("}");

		if ((keyStartIndex != -1) && (keyEndIndex != -1)) {
			setPayload(processingString.substring(keyStartIndex));
		}

		// Cutting at the first '{' leaves only the header. For [2,"abc","Heartbeat",{}] the header
		// is 2,"abc","Heartbeat", and split gives three tokens because Java drops trailing empty
		// strings.
		if (keyStartIndex != -1) {
			processingString = processingString.substring(0, keyStartIndex);
		}

		String[] msgTokens = processingString.split(",");
		boolean foundStationId = false;

		// Positions shift when field 1 is numeric. [2,"abc","Heartbeat",{}] gives type 2, unique
		// id abc and action Heartbeat. [2,17,"abc","Authorize",{}] gives station user id 17,
		// unique id abc and action Authorize. A field past index 3, or one of the wrong kind, is
		// ignored.
		for (int x = 0; x < msgTokens.length; x++) {
			Pair<Integer, String> parsedProperty = parseToken(msgTokens[x]);

			if ((x == 0) && (parsedProperty.getFirst() == NUMERIC_TOKEN)) {
				setMessageType(StringUtils.toInteger(parsedProperty.getSecond()));
			} else if ((x == 0) && (parsedProperty.getFirst() == STRING_TOKEN)) {
				// A quoted message type is read the same way as a bare one.
				setMessageType(StringUtils.toInteger(parsedProperty.getSecond()));
			} else if ((x == 1) && (parsedProperty.getFirst() == STRING_TOKEN)) {
				// No station user id given; the unique id follows the message type.
				setUniqueId(parsedProperty.getSecond());
			} else if ((x == 1) && (parsedProperty.getFirst() == NUMERIC_TOKEN)) {
				setStationUserId(StringUtils.toInteger(parsedProperty.getSecond()));
				foundStationId = true;
			} else if ((x == 2) && (parsedProperty.getFirst() == STRING_TOKEN)) {
				if (foundStationId) {
					setUniqueId(parsedProperty.getSecond());
				} else {
					setAction(parsedProperty.getSecond());
				}
			} else if ((x == 3) && (parsedProperty.getFirst() == STRING_TOKEN)) {
				if (foundStationId) {
					setAction(parsedProperty.getSecond());
				}
			}
		}
	}

	public int getMessageType() {
		return _messageType;
	}

	public boolean hasStationUserId() {
		return _stationUserId != -1;
	}

	public int getStationUserId() {
		return _stationUserId;
	}

	public String getUniqueId() {
		return _uniqueId;
	}

	public boolean hasAction() {
		return !_action.isEmpty();
	}

	public String getAction() {
		return _action;
	}

	public String getPayload() {
		return _payload;
	}

	public void setMessageType(int messageType) {
		if ((messageType == CALL) || (messageType == CALLRESULT) || (messageType == CALLERROR)) {
			_messageType = messageType;
		}
	}

	private void setUniqueId(String uniqueId) {
		_uniqueId = uniqueId;
	}

	public void setStationUserId(int stationUserId) {
		_stationUserId = stationUserId;
	}

	public void setAction(String action) {
		_action = action;
	}

	/**
	 * The text is trimmed and wrapped in braces unless it already starts with '{' and ends with
	 * '}', e.g. "a":1 becomes {"a":1}.
	 */
	public void setPayload(String payload) {
		payload = payload.trim();
		if (payload.startsWith("{") && payload.endsWith("}")) {
			_payload = payload;
		} else {
			_payload = "{" + payload + "}";
		}
	}

	/**
	 * Quotes are added around the unique id and the action, and the payload goes in as is. For
	 * example, type 2, station user id 17, id abc, no action and payload {} give [2,17,"abc",{}].
	 */
	public String serialize() {
		String serializedData = "[" + String.valueOf(getMessageType());

		if(hasStationUserId()) {
			serializedData += "," + String.valueOf(getStationUserId());
		}

		serializedData += "," + "\"" + getUniqueId() + "\"";

		if (hasAction()) {
			serializedData += "," + "\"" + getAction() + "\"";
		}

		serializedData += "," + getPayload();
		serializedData += "]";

		return serializedData;
	}
}
