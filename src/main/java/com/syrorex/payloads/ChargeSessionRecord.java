/*
 * Snapshot of a charging session (transaction, station, connector, start time, energy, voltage and
 * current), built from a ChargingRecord or from JSON and written back as JSON. The setters are
 * private, so state comes only from the constructors. initialize fills -1 ids,
 * OcppConstants.UNKNOWN_DATE and zero readings first. serialize treats a station id of -1 as "no
 * session" and then adds no fields at all.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;

import java.util.Date;

public class ChargeSessionRecord {
    public static final String VENDOR_ID = "OpConnect ChargeSession";

    private long        _transactionId;
    private int         _stationId;
    private int         _connectorNum;
    private Date        _startTime;
    private float       _energyUsed;
    private float       _voltageReading;
    private float       _currentReading;

    /**
     * The transaction id from the charging record is an int widened to long, and its start date,
     * epoch milliseconds, is wrapped in a Date.
     */
    public ChargeSessionRecord(ChargingRecord chargingRecord, float voltageReading, float currentReading) {
        initialize();

        setTransactionId(chargingRecord.getTransactionId());
        setStationId(chargingRecord.getStationId());
        setConnectorNum(chargingRecord.getConnectorNum());
        setStartTime(new Date(chargingRecord.getStartDate()));
        // Energy is divided by 1000 before storing; example: 12500 in the charging record becomes
        // 12.5 here.
        setEnergyUsed(chargingRecord.getEnergyUsed() / 1000F);
        setVoltageReading(voltageReading);
        setCurrentReading(currentReading);
    }

    private void initialize() {
        _transactionId   = -1;
        _stationId       = -1; 
        _connectorNum    = -1;
        _startTime       = OcppConstants.UNKNOWN_DATE;
        _energyUsed      = 0;
        _voltageReading  = 0;
        _currentReading  = 0;
    }

    /**
     * Left at the defaults, so serialize writes no fields because the station id stays -1.
     */
    public ChargeSessionRecord() {
        initialize();
    }

    public ChargeSessionRecord(String json) {
        initialize();

        // Keys are capitalised and must match exactly. StartTime is accepted either as a string
        // converted by OcppDateTime.valueOf or as a raw number of epoch milliseconds. EnergyUsed
        // is taken as is, without the division by 1000 applied in the ChargingRecord constructor,
        // so it matches what serialize writes. If StationId is missing the record keeps -1 and
        // serializes empty even when other keys were read.
        JsonParser parser = new JsonParser(json);
        int tokenType = parser.peekAtNextToken();
        while (tokenType != 0) {
            JsonToken token = parser.read();
            if (token.isName("TransactionId") && token.isNumericType()) {
                setTransactionId(token.getLongValue());
            } else if (token.isName("StationId") && token.isNumericType()) {
                setStationId(token.getIntegerValue());
            } else if (token.isName("ConnectorNum") && token.isNumericType()) {
                setConnectorNum(token.getIntegerValue());
            } else if (token.isName("StartTime") && token.isStringType()) {
                setStartTime(new Date(OcppDateTime.valueOf(token.getStringValue())));
            } else if (token.isName("StartTime") && token.isNumericType()) {
                setStartTime(new Date(token.getLongValue()));
            } else if (token.isName("EnergyUsed") && token.isNumericType()) {
                setEnergyUsed(token.getFloatValue());
            } else if (token.isName("VoltageReading") && token.isNumericType()) {
                setVoltageReading(token.getFloatValue());
            } else if (token.isName("CurrentReading") && token.isNumericType()) {
                setCurrentReading(token.getFloatValue());
            }
            tokenType = parser.peekAtNextToken();
        }
    }

    public long getTransactionId() {
        return _transactionId;
    }

    public int getStationId() {
        return _stationId;
    }

    public int getConnectorNum() {
        return _connectorNum;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public float getEnergyUsed() {
        return _energyUsed;
    }

    public float getVoltageReading() {
        return _voltageReading;
    }

    public float getCurrentReading() {
        return _currentReading;
    }

    private void setTransactionId(long value) {
        _transactionId = value;
    }

    private void setStationId(int value) {
        _stationId = value;
    }

    private void setConnectorNum(int value) {
        _connectorNum = value;
    }

    private void setStartTime(Date value) {
        _startTime = value;
    }

    private void setEnergyUsed(float value) {
        _energyUsed = value;
    }

    private void setVoltageReading(float value) {
        _voltageReading = value;
    }

    private void setCurrentReading(float value) {
        _currentReading = value;
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        // Output is all-or-nothing: with station id -1 none of the fields is written, even ones
        // that were set.
        if (_stationId != -1) {
            builder.addLongField("TransactionId", getTransactionId());
            builder.addIntegerField("StationId", getStationId());
            builder.addIntegerField("ConnectorNum", getConnectorNum());
            builder.addDateField("StartTime", getStartTime());
            builder.addFloatField("EnergyUsed", getEnergyUsed());
            builder.addFloatField("VoltageReading", getVoltageReading());
            builder.addFloatField("CurrentReading", getCurrentReading());
        }

        return builder.serialize();
    }
}
