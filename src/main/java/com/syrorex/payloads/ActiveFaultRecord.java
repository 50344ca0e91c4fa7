/*
 * Captures one connector fault, stamping its creation time in epoch milliseconds, and serializes
 * connector number, error name, optional info and timestamp to JSON. The fault code is kept for
 * callers but serialize does not write it.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.ocpp.enums.ChargePointErrorCodeEnum;

import java.util.Date;

public class ActiveFaultRecord {
    private int _faultCode;
    private int _connectorNum;
    private ChargePointErrorCodeEnum _error;
    private String _info;
    private long _timestamp;

    public ActiveFaultRecord(int faultCode, int connectorNum, ChargePointErrorCodeEnum error, String info) {
        _faultCode = faultCode;
        _connectorNum = connectorNum;
        _error = error;
        _info = info;
        // The time is taken once here, so the JSON reports when the record was created, not when
        // it is serialized.
        _timestamp = new Date().getTime();
    }

    public int getFaultCode() {
        return _faultCode;
    }

    public int getConnectorNum() {
        return _connectorNum;
    }

    public ChargePointErrorCodeEnum getErrorCode() {
        return _error;
    }

    private boolean hasInfo() {
        // isEmpty is called directly, so a null info given to the constructor makes serialize
        // throw NullPointerException.
        return _info.isEmpty() ? false : true;
    }

    public String getInfo() {
        return _info;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        builder.addIntegerField("ConnectorNum", getConnectorNum());
        builder.addStringField("ErrorCode", getErrorCode().getErrorName());
        builder.addOptionalStringField("Info", getInfo(), hasInfo());
        // The stored milliseconds are wrapped back into a Date for the builder's date formatting.
        builder.addDateField("Timestamp", new Date(getTimestamp()));

        return builder.serialize();
    }
}
