/*
 * Stores a station id, a config id and a reset flag per row, under an id that ObjectBox assigns.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class StationConfigUpdates {
    @Id
    public long id;
    public long stationId;
    public int configId;
    public boolean reset;
}
