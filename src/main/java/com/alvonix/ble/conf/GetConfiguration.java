/*
 * Plain holder for one configuration entry of a station; the no-argument constructor marks it
 * unset with -1 for stationId and key, and an empty value.
 */
package com.alvonix.ble.conf;

public class GetConfiguration {
    public int stationId;
    public boolean status;
    public int key;
    public String value;

    public GetConfiguration(){
        stationId=-1;
        status=false;
        key=-1;
        value="";
    }

    public GetConfiguration(int stationId,boolean status,int key,String s){
        this.stationId=stationId;
        this.status=status;
        this.key=key;
        this.value=s;
    }
}
