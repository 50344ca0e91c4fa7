/*
 * Stores one station row, and merge folds in a second record with the same name. toString renders
 * the fields as a JSON-style object.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class UserStations {
    @Id
    public long id;
    public int stationId;
    public String name;     // Station name setting
    public String location; // Location setting
    public int state;
    public int unackSize;
    public long lastReceived;
    public String macAddress;

    private final static String DELIMITITOR = ":";

    /**
     * Marks a station with no known id, and merge tests against it.
     */
    protected static final int EMPTY_ID = -1;


    /**
     * Does nothing unless the names match ignoring case. If this stationId is -1 and the other is
     * 42, both the id and lastReceived are taken. If the ids are already equal, only lastReceived
     * is taken. If they are 42 and 7, neither is taken. location and macAddress are filled only
     * when blank here, and unackSize always takes the other value.
     */
    public void merge(UserStations userStation) {
        if (this.name == null || !this.name.equalsIgnoreCase(userStation.name)) {
            return;
        }

        if (this.stationId == EMPTY_ID && userStation.stationId != EMPTY_ID) {
            this.stationId = userStation.stationId;
            this.lastReceived = userStation.lastReceived;
        } else if (this.stationId != EMPTY_ID && this.stationId == userStation.stationId) {
            this.lastReceived = userStation.lastReceived;
        }
        if ((this.location == null || this.location.isEmpty())
                && userStation.location != null && !userStation.location.isEmpty()) {
            this.location = userStation.location;
        }
        if ((this.macAddress == null || this.macAddress.isEmpty())
                && userStation.macAddress != null && !userStation.macAddress.isEmpty()) {
            this.macAddress = userStation.macAddress;
        }
        if (this.unackSize != userStation.unackSize) {
            this.unackSize = userStation.unackSize;
        }
    }


    public boolean namesMatch(UserStations userStation) {
        return this.name.equalsIgnoreCase(userStation.name);
    }

    @Override
    public String toString() {
        // Strings are wrapped in quotes as they are, so a null name prints as the quoted text
        // null.
        String temp = "{";

        temp += "\"stationId\":" + stationId + ",";
        temp += "\"name\":\"" + name + "\"" + ",";
        temp += "\"location\":\"" + location + "\"" + ",";
        temp += "\"state\":" + state + ",";
        temp += "\"unackSize\":" + unackSize + ",";
        temp += "\"lastReceived\":" + lastReceived + ",";
        temp += "\"macAddress\":\"" + macAddress + "\"";

        temp += "}";

        return temp;
    }
}
