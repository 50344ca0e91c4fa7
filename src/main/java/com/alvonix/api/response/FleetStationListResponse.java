/*
 * An address, maximum available energy, an energy algorithm code and a list of fleet stations, all
 * defaulting to empty or zero.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.FleetStation;

import java.util.ArrayList;
import java.util.List;

public class FleetStationListResponse {
    public String address = "";
    public float maxAvailEnergy = 0;
    public int energyAlgorithm = 0;
    public List<FleetStation> items = new ArrayList<FleetStation>();
}
