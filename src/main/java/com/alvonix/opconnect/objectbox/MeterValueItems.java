/*
 * Declares an ObjectBox entity keyed by id, with int, long and float fields for connector,
 * station, transaction, timestamp, current, energy and voltage.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class MeterValueItems {
    @Id
    public long id;
    public int connectorId;
    public int stationId;
    public long transactionId;
    public long timestamp;
    public float current;
    public float energy;
    public float voltage;
}
