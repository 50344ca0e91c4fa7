/*
 * ObjectBox entity for one session with a station: the station name, radio and connector ids,
 * whether it runs over BLE or QR, when the record was created, and a communication-model code. The
 * constructor sets strings to empty and the date to null.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class ActiveSessions {
    @Id
    public long id;
    public String stationName;
    public int radioId;
    public boolean isBleSession;
    public boolean isQRSession;
    public int connectorId;
    public Date recordCreated;
    public int stationCommModel;

    public ActiveSessions() {
        stationName = "";
        radioId = 0;
        isBleSession = false;
        isQRSession = false;
        connectorId = 0;
        recordCreated = null;
        stationCommModel = 0;
    }

    /**
     * Codes meant for stationCommModel; the constructor's default of 0 matches none of them.
     */
    static public int OCPP_STATION = 10;
    static public int BLE_STATION_DISCOVER_CELLULAR = 20;
    static public int BLE_STATION_WITH_CELLULAR = 30;
    static public int BLE_STATION_NO_CELLULAR = 40;
    static public int HYBRID_STATION = 50;
}
