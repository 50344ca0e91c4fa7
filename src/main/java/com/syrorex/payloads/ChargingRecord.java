/*
 * Mutable holder for one charging transaction: ids, epoch-millisecond dates, energy, an
 * acknowledgement flag, status, id tag, user and session. The token id, type and value live in an
 * inner Token created only when setTokenId receives a nonzero id. Token type and value setters do
 * nothing until then, and the token getters fall back to 0 or "". getCopy rebuilds a record
 * through the setters in an order that respects this. serialize produces a brace-wrapped text
 * summary.
 */
package com.syrorex.payloads;

import java.util.HashMap;
import java.util.Map;

public class ChargingRecord {

    /**
     * Status codes 1 to 6 with reverse lookup by number; the static block runs after the constants
     * exist, so values() can fill the map.
     */
    public enum RecordStatus {
        CHARGING_NOT_AUTH         (1),
        CHARGING_AUTHORIZED       (2),
        CHARGING_COMPLETE         (3),
        CHARGING_CANCELED         (4),
        FINALIZED                 (5),
        UNKOWN                    (6);
        
        private static final Map<Integer,RecordStatus> recordStatusTypeMap;
        static {
            recordStatusTypeMap = new HashMap<Integer,RecordStatus>();
            for (RecordStatus recordStatus : RecordStatus.values()) {
                recordStatusTypeMap.put(recordStatus.getDataKey(), recordStatus);
            }
        }
        private int _dataKey;

        RecordStatus(int dataKey) {
            _dataKey = dataKey;
        }

        public int getDataKey() {
            return _dataKey;
        }

        /**
         * Any key with no constant, such as 0 or 7, yields UNKOWN rather than null.
         */
        public static RecordStatus getRecordStatus(int dataKey) {
            RecordStatus recordStatus = recordStatusTypeMap.get(dataKey);
            return recordStatus != null ? recordStatus : UNKOWN;
        }
    }
    
    private long            _authorizationDate;
    private long            _endDate;
    private float           _energyUsed;
    private int             _transactionId;
    private int             _id;
    private int             _stationId;
    private int             _connectorNum;
    private long            _startDate;
    private int             _acknowledged = 0;
    private RecordStatus    _recordStatus = RecordStatus.CHARGING_NOT_AUTH;
    private Token           _token = null;
    private String          _idTag = "";
    private int             _userId;
    /**
     * 0 means no end-of-charging time has been set, and getEndChargingDate then falls back to
     * _endDate.
     */
    private long            _endChargeDate = 0;
    private int             _sessionId;
    

    public int getId() {
        return _id;
    }
    
    public int getTokenId() {
        // With no token, meaning no nonzero id was ever set, the id and type read as 0 and the
        // value as "".
        return _token != null ? _token.getId() : 0;
    }
    
    public int getTokenType() {
        return _token != null ? _token.getTokenType() : 0;
    }
    
    public String getTokenValue() {
        return _token != null ? _token.getTokenValue() : "";
    }

    public int getTransactionId() {
        return _transactionId;
    }

    public int getStationId(){
        return _stationId;
    }

    public int getConnectorNum(){
        return _connectorNum;
    }

    public long getStartDate(){
        return _startDate;
    }

    public long getEndDate() {
        return _endDate;
    }

    public long getAuthorizationDate(){
        return _authorizationDate;
    }

    public float getEnergyUsed(){
        return _energyUsed;
    }

    /**
     * Returns the energy used, rounded to whole Wh (Watt hours).
     */
    public long getEnergyUsedinWh() {
        // Math.round on a float rounds half up and returns an int, widened here to long; 1234.5f
        // gives 1235 and 1234.4f gives 1234.
        return Math.round(_energyUsed);
    }

    /**
     * This returns the acknowledged status of the transaction
     */
    public int getAcknowledged() {
            return _acknowledged;
    }
    
    public RecordStatus getStatus() {
        return _recordStatus;
    }

    public String getIdTag() {
        return _idTag;
    }

    public int getUserId() {
        return _userId;
    }

    public long getEndChargingDate() {
        // Example: with _endChargeDate 0 and _endDate 5000 this returns 5000; with _endChargeDate
        // 4000 it returns 4000.
        return _endChargeDate != 0 ? _endChargeDate : _endDate;
    }

    public int getSessionId() {
        return _sessionId;
    }

    public void setId(int value){
        _id = value;
    }
    
    public void setTokenId(int value) {
        // Zero is ignored, so it neither creates a token nor resets an existing token's id. The
        // first nonzero id creates a Token with type 0 and an empty value.
        if (value == 0) return;
        
        if (_token != null) {
            _token.setId(value);
        } else {
            _token = new Token(value);
        }
    }
    
    public void setTokenType(int value) {
        // Without a token the type is silently dropped, so setTokenId has to be called first;
        // setTokenValue below has the same rule.
        if (_token != null) {
            _token.setTokenType(value);
        }
    }
    
    public void setTokenValue(String value) {
        if (_token != null) {
            _token.setTokenValue(value);
        }
    }

    public void setTransactionId(int value){
        _transactionId = value;
    }

    public void setStationId(int value){
        _stationId = value;
    }

    public void setConnectorNum(int value){
        _connectorNum = value;
    }

    public void setStartDate(long startDate){
        _startDate = startDate;
    }

    public void setEndDate(long endDate) {
        _endDate = endDate;
    }

    public void setAuthorizationDate(long value) {
        _authorizationDate = value;
    }

    public void setEnergyUsed(float value){
        _energyUsed = value;
    }

    public void setAcknowledged(int value) {
        _acknowledged = value;
    }

    public void setStatus(RecordStatus status) {
        _recordStatus = status;
    }

    public void setIdTag(String value) {
        _idTag = value;
    }

    public void setUserId(int userId) {
        this._userId = userId;
    }
    
    public void setEndChargingDate(long date) {
        _endChargeDate = date;
    }
    
     public void setSessionId(int sessionId) {
        _sessionId = sessionId;
    }

    public ChargingRecord getCopy(){
        // setTokenId runs before setTokenType and setTokenValue, so the copy's own Token exists
        // when they are applied. A source with no token reports id 0, so the copy gets none.
        ChargingRecord rec = new ChargingRecord();
        rec.setId(getId());
        rec.setTransactionId(getTransactionId());
        rec.setStationId(getStationId());
        rec.setStartDate(getStartDate());
        rec.setEndDate(getEndDate());
        rec.setAcknowledged(getAcknowledged());
        rec.setTokenId(getTokenId());
        rec.setTokenType(getTokenType());
        rec.setTokenValue(getTokenValue());
        rec.setIdTag(getIdTag());
        rec.setUserId(getUserId());
        // The raw field is passed rather than getEndChargingDate, so an unset 0 stays 0 in the
        // copy instead of becoming the end date.
        rec.setEndChargingDate(_endChargeDate);
        rec.setSessionId(getSessionId());
        rec.setAuthorizationDate(getAuthorizationDate());
        rec.setEnergyUsed(getEnergyUsed());
        rec.setConnectorNum(getConnectorNum());
        rec.setStatus(getStatus());
        return rec;
    }

    public String serialize() {
        // Keys are unquoted and the id tag is inserted as raw text. endChargeDate shows the
        // fallback value from getEndChargingDate. The record id, authorization date and token type
        // and value are not included.
        String str = "{tokenId:" + getTokenId();
        str += ", transactionId:" + getTransactionId();
        str += ", stationId:" + getStationId();
        str += ", connectorNum:" + getConnectorNum();
        str += ", startDate:" + getStartDate();
        str += ", endDate:" + getEndDate();
        str += ", energyUsed:" + getEnergyUsed();
        str += ", acknowledged:" + getAcknowledged();
        str += ", status:" + getStatus().name();
        str += ", idTag:" + getIdTag();
        str += ", userId:" + getUserId();
        str += ", endChargeDate:" + getEndChargingDate();
        str += ", sessionId:" + getSessionId();
        str += "}";
        return str;
    }

    /**
     * A non-static inner class, so each token is tied to its enclosing record. Its private
     * accessors remain callable from ChargingRecord because nested classes share private access.
     */
    protected class Token {
        private int _tokenId;
        private int _tokenType;
        private String _tokenValue;
        
        protected Token(int id) {
            this._tokenId = id;
            this._tokenType = 0;
            this._tokenValue = "";
        }
        
        private int getId() {
            return _tokenId;
        }
        
        private int getTokenType() {
            return _tokenType;
        }
        
        private String getTokenValue() {
            return _tokenValue;
        }
        
        private void setId(int id) {
            _tokenId = id;
        }
        
        private void setTokenType(int type) {
            _tokenType = type;
        }
        
        private void setTokenValue(String value) {
            _tokenValue = value;
        }
    }
}
