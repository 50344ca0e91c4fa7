/*
 * Request data for stopping a transaction: the closing meter value, timestamps, and the count and
 * interval of any meter readings. All fields start at zero or false.
 */
package com.alvonix.ble.req;

public class StopTransaction {
    public int stationId=0;
    public long meterStop=0;
    public long timestamp=0;
    public long zeroCurrentTimestamp=0;
    public int unackSize=0;
    public int readings=0;
    public int readingInterval=0;
    public boolean haveMeterReadings=false;

    public StopTransaction(){}
    /**
     * The argument order differs from the field order: readingInterval comes before readings,
     * which is the last parameter.
     */
    public StopTransaction(int stationId,long meterStop,long timestamp, long zeroCurrentTimestamp, int unackSize, boolean haveMeterReadings,int readingInterval,int readings){
        this.stationId=stationId; this.meterStop=meterStop; this.timestamp=timestamp; this.zeroCurrentTimestamp=zeroCurrentTimestamp; this.unackSize=unackSize; this.haveMeterReadings=haveMeterReadings;
        this.readingInterval=readingInterval; this.readings=readings;
    }
}
