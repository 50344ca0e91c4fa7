/*
 * Holds one configuration entry for a station: key, value, configId and status, plus the long id.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class StationConfigItems {

    @Id
    public long id;

    public int stationId;
    public int configId;
    public String key;
    public String value;
    public int status;
}
