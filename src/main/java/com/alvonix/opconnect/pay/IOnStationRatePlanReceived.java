package com.alvonix.opconnect.pay;

/**
 * Callback receiving a station's rate plan as a link.
 */
public interface IOnStationRatePlanReceived {
    void announceStationRatePlan(String urlLink);
}
