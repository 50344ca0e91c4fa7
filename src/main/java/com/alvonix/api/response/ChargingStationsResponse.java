/*
 * Wraps a list of station locations, which starts empty rather than null.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.StationLocation;

import java.util.ArrayList;
import java.util.List;

public class ChargingStationsResponse {
    public List<StationLocation> Items = new ArrayList<StationLocation>();
}
