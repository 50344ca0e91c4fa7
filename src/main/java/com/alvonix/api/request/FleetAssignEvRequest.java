/*
 * Links a vehicle to a station port by their IDs.
 */
package com.alvonix.api.request;

public class FleetAssignEvRequest {
    public int vehicleId;
    public int stationId;
    public int portNum;

    public FleetAssignEvRequest() {
        vehicleId = 0;
        stationId = 0;
        portNum = 0;
    }

    public FleetAssignEvRequest(int vId, int sId, int pNum) {
        vehicleId = vId;
        stationId = sId;
        portNum = pNum;
    }

    /**
     * When no port number is given, port 1 is used; the no-argument form leaves all three values
     * at 0.
     */
    public FleetAssignEvRequest(int vId, int sId) {
        vehicleId = vId;
        stationId = sId;
        portNum = 1;
    }
}
