package com.alvonix.opconnect.pay;

import com.alvonix.api.data.ChargingSessionData;

import java.util.List;

/**
 * Callback receiving the refreshed list of active charging sessions.
 */
public interface IOnActiveSessionsRefresh {
    void activeSessionsRefreshed(List<ChargingSessionData> chargingSessions);
}
