/*
 * Describes a user's vehicle, with its make and model objects, identifiers, and battery and range
 * figures, and builds a name for display.
 */
package com.alvonix.api.data;

public class Vehicle {
    public int     ID = 0;
    public String URI = null;
    public VehicleMake Make = null;
    public VehicleModel Model = null;
    public String LicenseName = "";
    public String TokenIDValue;
    public String Title;
    public String Name;
    public String Year;
    public String VIN;
    public float   EVBattery = 0;
    public int     EVRange = 0;
    public int     RouteRange = 0;
    public int     RangeUnit = 0;
    public Boolean deleteable = true;

    public int getVehicleID() {
        return ID;
    }

    public int getVehicleType() {
        return Model.VehicleType;
    }

    /**
     * Uses LicenseName first, then VIN, and only when both are empty joins Year, Make title and
     * Model title with single spaces.
     */
    public String getVehicleDisplayName() {
        String name = "";
        // VIN has no initializer, so it must be set before this runs, or isEmpty is called on
        // null.
        if(LicenseName.isEmpty() && VIN.isEmpty()){
            name = Year + " " + Make.Title + " " + Model.Title;
        } else if(!LicenseName.isEmpty()) {
            name = LicenseName;
        } else {
            name = VIN;
        }

        return name;
    } // getVehicleDisplayName

    public boolean deleteEnabled() {
        return deleteable;
    }
}
