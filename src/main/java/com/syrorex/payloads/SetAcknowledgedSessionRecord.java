/*
 * Carries a station id and an optional session id, built from ints or parsed from a JSON object,
 * and writes them back as JSON. A value of -1 marks a missing field: serialize always writes
 * StationId but writes SessionId only when it is not -1.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class SetAcknowledgedSessionRecord {
    public static final String VENDOR_ID = "OpConnect SetAcknowledgedSession";

    private int _stationId;
    private int _sessionId;

    private void initialize() {
        _stationId = -1;
        _sessionId = -1;
    }

    public SetAcknowledgedSessionRecord(int stationId, int sessionId) {
        initialize();
        setStationId(stationId);
        setSessionId(sessionId);
    }

    public SetAcknowledgedSessionRecord(int stationId) {
        initialize();
        setStationId(stationId);
    }

    /**
     * Tokens are read until peekAtNextToken returns 0. Only numeric StationId and SessionId are
     * kept, so a field the JSON lacks stays -1.
     */
    public SetAcknowledgedSessionRecord(String jsonPayload) {
        initialize();

        JsonParser parser = new JsonParser(jsonPayload);
		int tokenType = parser.peekAtNextToken();

		while (tokenType != 0) {
			JsonToken token = parser.read();
			if ((token.isName("StationId")) && (token.isNumericType())) {
				setStationId(token.getIntegerValue());
            } else if ((token.isName("SessionId")) && (token.isNumericType())) {
                setSessionId(token.getIntegerValue());
            }

			tokenType = parser.peekAtNextToken();
        }
    }

    public int getStationId() {
        return _stationId;
    }

    private boolean hasSessionId() {
        return _sessionId != -1;
    }

    public int getSessionId() {
        return _sessionId;
    }

    private void setStationId(int stationId) {
        _stationId = stationId;
    }

    private void setSessionId(int sessionId) {
        _sessionId = sessionId;
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addIntegerField("StationId", getStationId());
        builder.addOptionalIntegerField("SessionId", getSessionId(), hasSessionId());

        return builder.serialize();
    }
}
