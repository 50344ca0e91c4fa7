/*
 * ObjectBox entity storing one station name, which defaults to an empty string.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class DecommissionStation {
    @Id
    public long id;
    public String stationName;

    public DecommissionStation() {
        this.stationName = "";
    }
}
