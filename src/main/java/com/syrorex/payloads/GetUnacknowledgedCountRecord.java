/*
 * Carries a station id, an unacknowledged count and an optional session id, taken either from JSON
 * or from one of three numeric constructors, and writes them back as JSON. initialize sets all
 * three to -1 first. During serialize, -1 then serves as the "not set" mark for both the count and
 * the session id.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class GetUnacknowledgedCountRecord {

    public static final String VENDOR_ID = "OpConnect GetUnacknowledgedCount";
    //variables
    private int _stationId;
    private int _unackCount;
    private int _sessionId;

    /**
     * Only "StationId", "UnackedCount" and "SessionId" with numeric tokens are taken; every other
     * token is read and skipped.
     */
    public GetUnacknowledgedCountRecord(String record) {

        initialize();

        JsonParser parser = new JsonParser(record);
        // read tokens until the parser reports token type 0
        int currentToken = parser.peekAtNextToken();
        while (currentToken != 0) {
            JsonToken token = parser.read();
            if (token.isName("StationId") && token.isNumericType())
                setStationId(token.getIntegerValue());
            else if (token.isName("UnackedCount") && token.isNumericType())
                setUnackCount(token.getIntegerValue());
            else if (token.isName("SessionId") && token.isNumericType())
                setSessionId(token.getIntegerValue());
            currentToken = parser.peekAtNextToken();
        }
    }

    public GetUnacknowledgedCountRecord(int stationId) {
        initialize();
        setStationId(stationId);
    }

    public GetUnacknowledgedCountRecord(int stationId, int unackCount, int sessionId) {
        initialize();
        setStationId(stationId);
        setUnackCount(unackCount);
        setSessionId(sessionId);
    }

    /**
     * Leaves the session id at -1, so serialize passes false as the SessionId condition.
     */
    public GetUnacknowledgedCountRecord(int stationId, int unackCount) {
        initialize();
        setStationId(stationId);
        setUnackCount(unackCount);
    }

    //implementation
    private void initialize() {
        _stationId = -1;
        _unackCount = -1;
        _sessionId = -1;
    }

    //accessor methods
    public int getStationId() {
        return _stationId;
    }

    public int getUnackCount() {
        return _unackCount;
    }

    /**
     * Private helper that supplies the condition for the optional SessionId field in serialize.
     */
    private boolean hasSessionId() {
        return _sessionId != -1;
    }

    public int getSessionId() {
        return _sessionId;
    }

    private void setStationId(int stationId) {
        _stationId = stationId;
    }

    private void setUnackCount(int unackCount) {
        _unackCount = unackCount;
    }

    private void setSessionId(int sessionId) {
        _sessionId = sessionId;
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();
        builder.addIntegerField("StationId", getStationId());

        // With only a station id, just StationId is written. Once a count is set, SessionId is
        // passed along with hasSessionId() as its condition. For example, (4, 2) writes StationId
        // 4 and UnackedCount 2, with a false SessionId condition.
        if (_unackCount != -1) {
            builder.addIntegerField("UnackedCount", getUnackCount());
            builder.addOptionalIntegerField("SessionId", getSessionId(), hasSessionId());
        }
        return builder.serialize();
    }
}
