/*
 * Holds a station's settings result as public fields, filled at once by the seven-argument
 * constructor or left at its unset defaults.
 */
package com.alvonix.ble.conf;

public class GetStationSettings {
    public int stationId;
    public boolean status;
    public int unackCount;
    public boolean meterValuesSendable;
    public int sessionId;
    public int profileId;
    public String swPart;

    public GetStationSettings(){
        stationId=-1;
        status=false;
        unackCount=-1;
        meterValuesSendable=false;
        sessionId=-1;
        profileId=-1;
        swPart="";
    }

    /**
     * The arguments map in order: s to stationId, st to status, u to unackCount, mv to
     * meterValuesSendable, i to sessionId, p to profileId and sw to swPart.
     */
    public GetStationSettings(int s,boolean st,int u,boolean mv,int i,int p,String sw){
        stationId=s;
        status=st;
        unackCount=u;
        meterValuesSendable=mv;
        sessionId=i;
        profileId=p;
        swPart=sw;
    }
}
