/*
 * Keeps the last known position as two strings, plus saved camera longitude, latitude and zoom as
 * floats with a flag, in one ObjectBox entity.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class LocationData {
    @Id
    public long id;
    public String lastLongitude = "";
    public String lastLatitude = "";
    public float cameraLongitude = 0;
    public float cameraLatitude = 0;
    public float cameraZoom = 0;
    public boolean cameraDataSet = false;
}
