/*
 * Wraps a list of charging session entries, initialised empty so it is not null by default.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.ChargingSessionInfo;

import java.util.ArrayList;
import java.util.List;

public class ChargingSessionsResponse {
    public List<ChargingSessionInfo> Items = new ArrayList<ChargingSessionInfo>();
}
