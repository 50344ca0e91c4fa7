/*
 * Series of float meter readings for a station taken at a fixed interval; toString renders every
 * field on one line.
 */
package com.alvonix.ble.conf;

public class SessionReadings {
    public int stationId;
    public int interval;
    public int numReadings;
    public float[] readings;

    public SessionReadings(){
        stationId=-1; interval=0; numReadings=0; readings=new float[0];
    }

    /**
     * numReadings is stored as given and is not checked against readings.length, and toString
     * prints every element of the array.
     */
    public SessionReadings(int stationId,int interval,int numReadings,float[] readings){
        this.stationId=stationId;
        this.interval=interval;
        this.numReadings=numReadings;
        this.readings=readings;
    }

    @Override
    public String toString(){
        String s="";

        s+=" stationId="+stationId;
        s+=", intervalInMin="+interval;
        s+=", numReadings="+numReadings;
        s+=", readings=[";

        // Commas go only between values, so readings {1.5, 2.0} print as [1.5,2.0], and an empty
        // array prints as [].
        for(int i=0; i<readings.length; i++){
            s+=readings[i];
            if((i+1)<readings.length) s+=",";
        }

        s+="]";

        return s;
    }
}
