/*
 * Describes one charging record: title, billed amount, station, description, start and stop text,
 * energy used and receptacle; the station is null unless set.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.ChargingStation;

public class ChargingDetailResponse {
    public String Title = "";
    public float AmountBilled = 0;
    public ChargingStation ChargingStation = null;
    public String Description = "";
    public String Start = "";
    public String Stop = "";
    public float EnergyUsed = 0;
    public int Receptacle = 0;
}
