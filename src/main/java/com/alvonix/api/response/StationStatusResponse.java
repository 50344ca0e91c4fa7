/*
 * Holds a station's status, one of the codes 0 to 8 below, along with its next start and stop
 * times and the energy used.
 */
package com.alvonix.api.response;

public class StationStatusResponse {
    public final static int AVAILABLE = 0;
    public final static int PREPARING = 1;
    public final static int CHARGING = 2;
    public final static int SUSPENDED_EV = 3;
    public final static int SUSPENDED_EVSE = 4;
    public final static int FINISHING = 5;
    public final static int RESERVED = 6;
    public final static int FAULTED = 7;
    public final static int UNAVAILABLE = 8;

    /**
     * One day in minutes: 24 * 60 = 1440.
     */
    public final static int MIN_IN_DAY = 24*60;

    public int Status = AVAILABLE;
    public int NextStartTime = 0; // Minute since midnight
    public int NextStopTime = 0; // Minute since midnight
    /**
     * Starts at -1 rather than 0 until a value is set.
     */
    public float EnergyUsed = -1;
}
