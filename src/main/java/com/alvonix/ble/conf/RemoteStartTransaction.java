/*
 * Result of a remote start request for one station connector, carrying a status and an errorCode
 * that stays 0 unless the four-argument constructor sets it.
 */
package com.alvonix.ble.conf;

public class RemoteStartTransaction {
    public int stationId;
    public boolean status;
    public int errorCode=0;
    public byte connectorId;

    /**
     * connectorId is not set here, so it keeps the byte default of 0.
     */
    public RemoteStartTransaction(){
        stationId=-1;
        status=false;
        errorCode=0;
    }

    public RemoteStartTransaction(int stationId,byte connectorId,boolean status){
        this.stationId=stationId;
        this.connectorId=connectorId;
        this.status=status;
    }

    public RemoteStartTransaction(int stationId,byte connectorId,boolean status,int errorCode){
        this.stationId=stationId;
        this.connectorId=connectorId;
        this.status=status;
        this.errorCode=errorCode;
    }
}
