/*
 * Represents either a request for an unacknowledged charging session (station, index, optional
 * session id) or the session ticket itself (transaction, idTag, connector, times, energy, user);
 * _isReqData chooses between them. Records come from JSON, from the numeric request constructors,
 * or from a ChargingRecord. serialize writes long field names and hands dates to addDateField.
 * blockSerialize writes the short names declared below and gives times as epoch milliseconds. The
 * string constructor accepts the short names as well as the long ones.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;

import java.util.Date;

public class GetUnacknowledgedSessionRecord {

    public static final String VENDOR_ID = "OpConnect GetUnacknowledgedSession";

    // block serialization short names
    private static final String L1_STR = "L1"; //transactionId
    private static final String S1_STR = "S1"; //idTag
    private static final String I1_STR = "I1"; //stationId
    private static final String I2_STR = "I2"; //connectorNum
    private static final String I3_STR = "I3"; //sessionId
    private static final String L2_STR = "L2"; //startTime
    private static final String L3_STR = "L3"; //endTime
    private static final String L4_STR = "L4"; //endChargingTime
    private static final String F1_STR = "F1"; //energyUsed
    private static final String I4_STR = "I4"; //userId

    //variables
    private boolean _isReqData; // denotes whether or not this record contains request data or ticket data
    private long _transactionId;
    private String _idTag; // the originating or authorizing idTag
    private int _stationId;
    private int _connectorNum;
    private int _index;
    private int _sessionId;
    private Date _startTime;
    private Date _endTime;
    private Date _endChargingTime;
    private float _energyUsed;
    private int _userId;

    // read from string
    public GetUnacknowledgedSessionRecord(String record) {
        // Parsing starts as a request and flips to a ticket on the first ticket-only field;
        // StationId, Index and SessionId never flip it. For example, {"StationId":7,"Index":3}
        // stays a request, while adding "EnergyUsed":1.5 makes it a ticket.
        initialize();
        _isReqData = true;
        JsonParser parser = new JsonParser(record);

        // read tokens until the parser reports token type 0
        int currentToken = parser.peekAtNextToken();
        while (currentToken != 0) {
            JsonToken token = parser.read();
            // Each branch matches a name together with a token type. The long name "StartTime" is
            // therefore tried as a string in one branch and as a number in the next, and the same
            // holds for the other two times. Index has no short name, and the string forms of the
            // times accept only the long names.
            if ((token.isName("TransactionId") || token.isName(L1_STR))
                    && token.isNumericType()) {
                setTransactionId(token.getLongValue());
                _isReqData = false;
            } else if ((token.isName("IdTag") || token.isName(S1_STR))
                    && token.isStringType()) {
                setIdTag(token.getStringValue());
                _isReqData = false;
            } else if ((token.isName("StationId") || token.isName(I1_STR))
                    && token.isNumericType())
                setStationId(token.getIntegerValue());
            else if (token.isName("Index") && token.isNumericType())
                setIndex(token.getIntegerValue());
            else if ((token.isName("SessionId") || token.isName(I3_STR))
                    && token.isNumericType())
                setSessionId(token.getIntegerValue());
            else if ((token.isName("ConnectorNum") || token.isName(I2_STR))
                    && token.isNumericType()) {
                setConnectorNum(token.getIntegerValue());
                _isReqData = false;
            } else if (token.isName("StartTime") && token.isStringType()) {
                // The OcppDateTime.valueOf result feeds new Date, so it is taken as milliseconds
                // since the epoch; the numeric branch that follows uses the token's value
                // directly.
                setStartTime(new Date(OcppDateTime.valueOf(token.getStringValue())));
                _isReqData = false;
            } else if ((token.isName("StartTime") || token.isName(L2_STR))
                    && token.isNumericType()) {
                setStartTime(new Date(token.getLongValue()));
                _isReqData = false;
            } else if (token.isName("EndTime") && token.isStringType()) {
                setEndTime(new Date(OcppDateTime.valueOf(token.getStringValue())));
                _isReqData = false;
            } else if ((token.isName("EndTime") || token.isName(L3_STR))
                    && token.isNumericType()) {
                setEndTime(new Date(token.getLongValue()));
                _isReqData = false;
            } else if (token.isName("EndChargingTime") && token.isStringType()) {
                setEndChargingTime(new Date(OcppDateTime.valueOf(token.getStringValue())));
                _isReqData = false;
            } else if ((token.isName("EndChargingTime") || token.isName(L4_STR))
                    && token.isNumericType()) {
                setEndChargingTime(new Date(token.getLongValue()));
                _isReqData = false;
            } else if ((token.isName("EnergyUsed") || token.isName(F1_STR))
                    && token.isNumericType()) {
                setEnergyUsed(token.getFloatValue());
                _isReqData = false;
            } else if ((token.isName("UserId") || token.isName(I4_STR))
                    && token.isNumericType()) {
                setUserId(token.getIntegerValue());
                _isReqData = false;
            }
            currentToken = parser.peekAtNextToken();
        }
    }

    /**
     * Index is stored only when positive; otherwise it stays at -1, and serialize still writes
     * that -1 in the Index field.
     */
    public GetUnacknowledgedSessionRecord(int stationId, int index, int sessionId) {
        initialize();
        _isReqData = true;
        setStationId(stationId);
        if (index > 0) setIndex(index);
        setSessionId(sessionId);
    }

    // GetUnacknowledgedSession id request
    public GetUnacknowledgedSessionRecord(int stationId, int index) {
        // Leaves the session id at -1, so serialize passes false as the SessionId condition.
        initialize();
        _isReqData = true;
        setStationId(stationId);
        setIndex(index);
    }

    // make record from ChargingRecord
    public GetUnacknowledgedSessionRecord(ChargingRecord cs) {
        // Copies every ticket field from the ChargingRecord, wrapping its start, end and
        // end-charging values in new Dates. The index stays -1, since neither serializer writes it
        // for a ticket.
        initialize();
        _isReqData = false;
        setTransactionId(cs.getTransactionId());
        setIdTag(cs.getIdTag());
        setStationId(cs.getStationId());
        setConnectorNum(cs.getConnectorNum());
        setSessionId(cs.getSessionId());
        setStartTime(new Date(cs.getStartDate()));
        setEndTime(new Date(cs.getEndDate()));
        setEndChargingTime(new Date(cs.getEndChargingDate()));
        setEnergyUsed(cs.getEnergyUsed());
        setUserId(cs.getUserId());
    }

    //implementation
    private void initialize() {
        // Times start at OcppConstants.UNKNOWN_DATE and energy at 0; -1 marks the transaction id
        // and the int fields as unset.
        _transactionId = -1;
        _idTag = "";
        _stationId = -1;
        _index = -1;
        _sessionId = -1;
        _connectorNum = -1;
        _startTime = OcppConstants.UNKNOWN_DATE;
        _endTime = OcppConstants.UNKNOWN_DATE;
        _endChargingTime = OcppConstants.UNKNOWN_DATE;
        _energyUsed = 0;
        _userId = -1;
    }

    //accessor methods
    public boolean hasTransactionId() {
        return _transactionId > 0;
    }

    public long getTransactionId() {
        return _transactionId;
    }

    public boolean hasIdTag() {
        // Any tag except the exact, case-sensitive literal "interval" counts as present, including
        // the empty default.
        return !_idTag.equals("interval");
    }

    public String getIdTag() {
        return _idTag;
    }

    public int getStationId() {
        return _stationId;
    }

    public int getConnectorNum() {
        return _connectorNum;
    }

    public int getIndex() {
        return _index;
    }

    public boolean hasSessionId() {
        return _sessionId != -1;
    }

    public int getSessionId() {
        return _sessionId;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getEndTime() {
        return _endTime;
    }

    public Date getEndChargingTime() {
        return _endChargingTime;
    }

    public float getEnergyUsed() {
        return _energyUsed;
    }

    public int getUserId() {
        return _userId;
    }

    public void setTransactionId(long transactionId) {
        this._transactionId = transactionId;
    }

    public void setIdTag(String idTag) {

        this._idTag = idTag;
    }

    private void setStationId(int stationId) {
        _stationId = stationId;
    }

    private void setIndex(int index) {
        _index = index;
    }

    private void setSessionId(int sessionId) {
        _sessionId = sessionId;
    }

    private void setConnectorNum(int connectorNum) {
        _connectorNum = connectorNum;
    }

    private void setStartTime(Date startTime) {
        this._startTime = startTime;
    }

    private void setEndTime(Date endTime) {
        this._endTime = endTime;
    }

    private void setEndChargingTime(Date endChargingTime) {
        this._endChargingTime = endChargingTime;
    }

    private void setEnergyUsed(float energyUsed) {
        this._energyUsed = energyUsed;
    }

    private void setUserId(int userId) {
        _userId = userId;
    }

    public String serialize() {
        JsonBuilder builder = new JsonBuilder();

        // A request writes only StationId, Index and the optional SessionId; a ticket writes every
        // ticket field under its long name.
        if (_isReqData) {
            builder.addIntegerField("StationId", getStationId());
            builder.addIntegerField("Index", getIndex());
            builder.addOptionalIntegerField("SessionId", getSessionId(), hasSessionId());

        } else {
            // The id is written only when it is above 100, so the -1 default and any id up to 100
            // are left out.
            if (getTransactionId() > 100) // only serialize transactionId if it actually exists...
                builder.addLongField("TransactionId", getTransactionId());
            // The tag's condition is false only for "interval"; for example, an empty tag is still
            // passed with a true condition.
            builder.addOptionalStringField("IdTag", getIdTag(), hasIdTag());
            builder.addIntegerField("StationId", getStationId());
            builder.addIntegerField("ConnectorNum", getConnectorNum());
            builder.addIntegerField("SessionId", getSessionId());
            // Dates go through addDateField here, whereas blockSerialize writes their getTime()
            // millisecond values.
            builder.addDateField("StartTime", getStartTime());
            builder.addDateField("EndTime", getEndTime());
            builder.addDateField("EndChargingTime", getEndChargingTime());
            builder.addFloatField("EnergyUsed", getEnergyUsed());
            builder.addIntegerField("UserId", getUserId());
        }

        return builder.serialize();
    }

    public String blockSerialize() {
        JsonBuilder builder = new JsonBuilder();

        // No fields are added for request records, so only ticket data has a block form.
        if (!_isReqData) // if we are serializing ticket record
        {
            if (getTransactionId() > 100) // only serialize transactionId if it actually exists...
                builder.addLongField(L1_STR, getTransactionId());

            builder.addOptionalStringField(S1_STR, getIdTag(), hasIdTag());

            builder.addIntegerField(I1_STR, getStationId());
            builder.addIntegerField(I2_STR, getConnectorNum());
            builder.addIntegerField(I3_STR, getSessionId());

            // getTime gives milliseconds since the epoch, and the numeric L2/L3/L4 branches of the
            // string constructor turn those back into Dates.
            builder.addLongField(L2_STR, getStartTime().getTime());
            builder.addLongField(L3_STR, getEndTime().getTime());
            builder.addLongField(L4_STR, getEndChargingTime().getTime());

            builder.addFloatField(F1_STR, getEnergyUsed());

            builder.addIntegerField(I4_STR, getUserId());
        }

        return builder.serialize();
    }
}
