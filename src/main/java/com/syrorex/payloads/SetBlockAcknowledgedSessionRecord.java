/*
 * Carries a station id and a list of session ids, built from values or parsed from JSON that has a
 * Block array, and serializes them back into the same shape. Every path that adds ids goes through
 * addSessionId, so the MAX_BLOCK_SIZE limit holds however the record is built.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

import java.util.ArrayList;

public class SetBlockAcknowledgedSessionRecord {
    public static final String VENDOR_ID = "OpConnect SetBlockAcknowledgedSession";
    public static final int MAX_BLOCK_SIZE = 180;

    private int _stationId;
    private ArrayList<Integer> _blockList;

    private void initialize() {
        _stationId = -1;
        _blockList = new ArrayList<Integer>();
    }

    public SetBlockAcknowledgedSessionRecord(int stationId) {
        initialize();
        setStationId(stationId);
    }

    /**
     * A null list gives an empty block, and null entries are skipped.
     */
    public SetBlockAcknowledgedSessionRecord(int stationId, ArrayList<Integer> blockList) {
        initialize();
        setStationId(stationId);
        if (blockList != null) {
            for (Integer sessionId : blockList) {
                if (sessionId != null) {
                    addSessionId(sessionId);
                }
            }
        }
    }

    public SetBlockAcknowledgedSessionRecord(String jsonPayload) {
        initialize();

        JsonParser parser = new JsonParser(jsonPayload);
		int tokenType = parser.peekAtNextToken();

		while (tokenType != 0) {
			JsonToken token = parser.read();
			if ((token.isName("StationId")) && (token.isNumericType())) {
				setStationId(token.getIntegerValue());
            } else if ((token.isName("Block")) && (token.isArrayType())) {
                // The Block token is read as its own token stream; only numeric elements are
                // added.
                JsonParser.JsonArrayToken arrayToken = (JsonParser.JsonArrayToken)token;
                int innerTokenType = arrayToken.peekAtNextToken();
                while (innerTokenType != 0) {
                    JsonToken innerToken = arrayToken.read();
                    if (innerToken.isNumericType()) {
                        addSessionId(innerToken.getIntegerValue());
                    }
                    innerTokenType = arrayToken.peekAtNextToken();
                }
            }

			tokenType = parser.peekAtNextToken();
        }
    }

    public int getStationId() {
        return _stationId;
    }

    public int getBlockCount() {
        return _blockList.size();
    }

    /**
     * An index outside 0 to getBlockCount()-1 returns -1 instead of throwing.
     */
    public int getSessionId(int blockItemId) {
        if ((blockItemId >= 0) && (blockItemId < getBlockCount())) {
            return _blockList.get(blockItemId);
        }
        return -1;
    }

    private void setStationId(int stationId) {
        _stationId = stationId;
    }

    /**
     * Once 180 ids are held, further calls are ignored, so the first 180 are kept in order.
     * Duplicates are kept too.
     */
    public void addSessionId(int sessionId) {
        if (getBlockCount() < MAX_BLOCK_SIZE) {
            _blockList.add(sessionId);
        }
    }

    /**
     * StationId is always written. The ids are joined with commas (5 and 9 give "5,9") and passed
     * to addArrayField, and Block is left out when the list is empty.
     */
    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addIntegerField("StationId", getStationId());

        if (getBlockCount() > 0) {
            String blockBuilder = "";
            for (int x = 0; x < getBlockCount(); x++) {
                if (!blockBuilder.isEmpty()) {
                    blockBuilder += ",";
                }
                blockBuilder += getSessionId(x);
            }
            builder.addArrayField("Block", blockBuilder);
        }

        return builder.serialize();
    }
}
