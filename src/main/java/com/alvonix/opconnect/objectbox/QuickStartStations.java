/*
 * Holds one saved station entry: a store-assigned long id plus the radio id, name and MAC address.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class QuickStartStations {
    @Id
    public long id;
    public int stationRadioId;
    public String stationName;
    public String macAddress;
}
