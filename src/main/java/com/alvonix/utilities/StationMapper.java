package com.alvonix.utilities;

import com.alvonix.opconnect.pay.UserChargingStation;

public class StationMapper {

    /**
     * Maps a charge box id ("OC-CK012", "OC5612", ...) to the station id, as UserChargingStation does for a station name.
     * @return the station id, or -1 when the id holds no number
     */
    public static Integer mapStationId(String chargeBoxId) {
        return new UserChargingStation(chargeBoxId, true).getStationId();
    }
}
