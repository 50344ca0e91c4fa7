/*
 * Pairs a serial name with a station name for a station validity check; the no-argument
 * constructor leaves both null.
 */
package com.alvonix.api.request;

public class ChargingStationValidRequest
{
    public String SerialName = null;
    public String StationName = null;

    public ChargingStationValidRequest()
    {
        this.SerialName = null;
        this.StationName = null;
    }

    public ChargingStationValidRequest(String serialName, String stationName)
    {
        this.SerialName = serialName;
        this.StationName = stationName;
    }
}
