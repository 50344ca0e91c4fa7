/*
 * Record of one unacknowledged session at a station, identified by either a numeric transaction id
 * or an id tag. Each argument constructor sets exactly one of these and leaves the other at -1 or
 * null. sessionIsValid reports whether the station, the connector and both timestamps were filled
 * in.
 */
package com.alvonix.ble.conf;

public class GetUnacknowledgedSession {
    public int _stationId;
    public int _connectorId;
    public long _transactionId;
    public String _idTag;
    public int _userId;
    public int _sessionId;
    public long _startTime;
    public long _stopTime;
    public long _zeroCurrentTime;
    public long _energyUsed;

    /**
     * These defaults fail sessionIsValid, since both ids are -1 and both times are 0.
     */
    public GetUnacknowledgedSession(){
        _stationId=-1; _connectorId=-1; _transactionId=-1; _idTag=null; _userId=0; _sessionId=-1; _startTime=0; _stopTime=0; _zeroCurrentTime=0; _energyUsed=0;
    }

    public GetUnacknowledgedSession(int stationId,int connectorId,long u_id,int userId,int sessionId,long startTime,long stopTime,long zeroCurrentTimestamp,long energyUsed){
        _stationId=stationId;
        _connectorId=connectorId;
        _transactionId=u_id;
        _idTag=null;
        _userId=userId;
        _sessionId=sessionId;
        _startTime=startTime;
        _stopTime=stopTime;
        _zeroCurrentTime=zeroCurrentTimestamp;
        _energyUsed=energyUsed;
    }

    public GetUnacknowledgedSession(int stationId,int connectorId,String idTag,int userId,int sessionId,long startTime,long stopTime,long zeroCurrentTimestamp,long energyUsed){
        _stationId=stationId;
        _connectorId=connectorId;
        _transactionId=-1;
        _idTag=idTag;
        _userId=userId;
        _sessionId=sessionId;
        _startTime=startTime;
        _stopTime=stopTime;
        _zeroCurrentTime=zeroCurrentTimestamp;
        _energyUsed=energyUsed;
    }

    /**
     * Only the station, the connector and the two times count here; user, session, transaction,
     * tag and energy are not checked, and the two times are not compared with each other.
     */
    public boolean sessionIsValid(){
        // For example, station 3, connector 1, start 1000 and stop 0 gives false, because
        // _stopTime must be above zero.
        return _stationId!=-1 && _connectorId!=-1 && _startTime>0 && _stopTime>0;
    }
}
