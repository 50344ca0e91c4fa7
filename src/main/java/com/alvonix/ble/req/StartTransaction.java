/*
 * Request data for starting a transaction on one connector: the meter start value, a timestamp, an
 * unacknowledged count and whether meter readings exist. Every field starts at zero or false
 * through its initializer.
 */
package com.alvonix.ble.req;

public class StartTransaction {
    public int stationId=0;
    public byte connectorId=0;
    public long meterStart=0;
    public long timestamp=0;
    public int unackSize=0;
    public boolean haveMeterReadings=false;

    public StartTransaction(){}
    public StartTransaction(int stationId,byte connectorId,long meterStart, long timestamp,int unackSize,boolean haveMeterReadings){
        this.stationId=stationId; this.connectorId=connectorId; this.meterStart=meterStart;
        this.timestamp=timestamp; this.unackSize=unackSize; this.haveMeterReadings=haveMeterReadings;
    }
}
