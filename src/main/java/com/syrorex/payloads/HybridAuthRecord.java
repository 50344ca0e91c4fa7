/*
 * Holds a HybridAuth message: either station, connector and user ids, or an idTag with an error
 * code, set by a constructor or parsed from JSON. Every value passes through a private setter that
 * ignores out-of-range input, leaving the initialize default of -1 or "". serialize pairs each
 * field with its have check, which tests for exactly that default, so a value that was never set
 * or was rejected is passed with a false condition.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;

public class HybridAuthRecord {

    // HybridAuth message record
    public static final String VENDOR_ID = "OpConnect HybridAuth";
    //variables
    private int _stationId;
    private int _connectorNum;
    private int _userId;
    private String _idTag;
    private int _errorCode;

    /**
     * A station or user id of 0 or below, or a connector outside 1 to 4, is dropped silently. For
     * example, (5, 7, 9) keeps station 5 and user 9, but the connector stays -1.
     */
    public HybridAuthRecord(int stationId, int connectorNum, int userId) {
        initialize();
        setStationId(stationId);
        setConnectorNum(connectorNum);
        setUserId(userId);
    }

    /**
     * Matching names go through the same validating setters, so "ConnectorNum":0 leaves the
     * connector at -1; unknown names are skipped.
     */
    public HybridAuthRecord(String record) {

        initialize();

        JsonParser parser = new JsonParser(record);
        // read tokens until the parser reports token type 0
        int currentToken = parser.peekAtNextToken();
        while (currentToken != 0) {
            JsonToken token = parser.read();
            if (token.isName("StationId") && token.isNumericType()) {
                setStationId(token.getIntegerValue());
            } else if (token.isName("ConnectorNum") && token.isNumericType()) {
                setConnectorNum(token.getIntegerValue());
            } else if (token.isName("UserId") && token.isNumericType()) {
                setUserId(token.getIntegerValue());
            } else if (token.isName("IdTag") && token.isStringType()) {
                setIdTag(token.getStringValue());
            } else if (token.isName("ErrorCode") && token.isNumericType()) {
                setErrorCode(token.getIntegerValue());
            }

            currentToken = parser.peekAtNextToken();
        }
    }

    public HybridAuthRecord(String idTag, int errorCode) {
        initialize();
        setIdTag(idTag);
        setErrorCode(errorCode);
    }

    //implementation
    private void initialize() {
        _stationId = -1;
        _connectorNum = -1;
        _userId = -1;
        _idTag = "";
        _errorCode = -1;
    }

    //accessor methods
    public int getStationId() {
        return _stationId;
    }

    public int getConnectorNum() {
        return _connectorNum;
    }

    public int getUserId() {
        return _userId;
    }

    public String getIdTag() {
        return _idTag;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    private boolean haveStationId() { return _stationId != -1; }

    private boolean haveConnectorNum() { return _connectorNum != -1; }

    private boolean haveUserId() { return  _userId != -1; }

    /**
     * An empty tag means unset; setIdTag never stores an empty or null tag.
     */
    private boolean haveIdTag() { return !_idTag.equalsIgnoreCase(""); }

    private boolean haveErrorCode() { return _errorCode != -1; }

    private void setStationId(int stationId) {
        if (stationId > 0)
            _stationId = stationId;
    }

    private void setConnectorNum(int connectorNum) {
        // Only connectors 1 through 4 are kept.
        if (connectorNum >= 1 && connectorNum <= 4)
             _connectorNum = connectorNum;
    }

    private void setUserId(int userId) {
        if (userId > 0)
            _userId = userId;
    }

    private void setIdTag(String idTag) {
        // Null and empty tags are ignored before validateString is called, so the tag stays "" and
        // haveIdTag stays false. Any other tag goes through OcppUtils.validateString with 20 as
        // its second argument.
        if ((idTag != null) && !idTag.isEmpty())
            _idTag = OcppUtils.validateString(idTag, 20);
    }

    private void setErrorCode(int errorCode) {
        // Zero is a valid code here, unlike the ids, because only negative codes are dropped.
        if (errorCode >= 0)
            _errorCode = errorCode;
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();
        builder.addOptionalIntegerField("StationId", getStationId(), haveStationId());
        builder.addOptionalIntegerField("ConnectorNum", getConnectorNum(), haveConnectorNum());
        builder.addOptionalIntegerField("UserId", getUserId(), haveUserId());
        builder.addOptionalStringField("IdTag", getIdTag(), haveIdTag());
        builder.addOptionalIntegerField("ErrorCode", getErrorCode(), haveErrorCode());
        return builder.serialize();
    }
}
