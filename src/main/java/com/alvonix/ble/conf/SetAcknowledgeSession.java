/*
 * Result of acknowledging a session at a station. Each constructor fills the fields it takes and
 * sets the rest to 0 or false. The overloads differ in which optional group they carry: an unack
 * count alone, a timestamp with a reading interval, or a session id with a meter-reading flag.
 */
package com.alvonix.ble.conf;

public class SetAcknowledgeSession {
    public int stationId;
    public boolean status;
    public int unackSize;
    public int sessionId;
    public boolean haveMeterReading;
    public long timestamp;
    public int readingInterval;

    /**
     * Only this constructor uses -1 for stationId; every other one takes it as an argument.
     */
    public SetAcknowledgeSession(){
        stationId=-1;
        status=false;
        unackSize=0;
        sessionId=0;
        haveMeterReading=false;
        timestamp=0;
        readingInterval=0;
    }

    public SetAcknowledgeSession(int stationId,boolean status){
        this.stationId=stationId;
        this.status=status;
        unackSize=0;
        sessionId=0;
        haveMeterReading=false;
        timestamp=0;
        readingInterval=0;
    }

    public SetAcknowledgeSession(int stationId,boolean status,int unackSize){
        this.stationId=stationId;
        this.status=status;
        this.unackSize=unackSize;
        sessionId=0;
        haveMeterReading=false;
        timestamp=0;
        readingInterval=0;
    }

    /**
     * sessionId and haveMeterReading stay at 0 and false here, so no single constructor fills both
     * the timestamp group and the session group.
     */
    public SetAcknowledgeSession(int stationId,boolean status,int unackSize,long timestamp,int readingInterval){
        this.stationId = stationId;
        this.status=status;
        this.unackSize=unackSize;
        sessionId=0;
        haveMeterReading=false;
        this.timestamp=timestamp;
        this.readingInterval=readingInterval;
    }

    public SetAcknowledgeSession(int stationId,boolean status,int unackSize,int sessionId,boolean haveMeterReading){
        this.stationId=stationId;
        this.status=status;
        this.unackSize=unackSize;
        timestamp=0;
        readingInterval=0;
        this.sessionId=sessionId;
        this.haveMeterReading=haveMeterReading;
    }
}
