/*
 * Result of a remote stop request: a station id and a status, which default to -1 and false when
 * built without arguments.
 */
package com.alvonix.ble.conf;

public class RemoteStopTransaction {
    public int stationId;
    public boolean status;

    public RemoteStopTransaction(){
        stationId=-1;
        status=false;
    }

    public RemoteStopTransaction(int stationId,boolean status){
        this.stationId=stationId;
        this.status=status;
    }
}
