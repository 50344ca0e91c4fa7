/*
 * Holds a vehicle model with its make, type code, and nominal battery and range figures; Vehicle
 * reads its Title for display names and its VehicleType for getVehicleType.
 */
package com.alvonix.api.data;

public class VehicleModel
{
    public int ID = 0;
    public VehicleMake Make = null;
    public String Title = null;
    public String URI = null;
    public int VehicleType = 0;
    public float NominalBattery = 0;
    public int NominalRange = 0;
    public int NominalRangeUnit = 0;

    public VehicleModel()
    {
        ID = 0;
        Make = null;
        Title = null;
        URI = null;
        VehicleType = 0;
        NominalBattery = 0;
        NominalRange = 0;
        NominalRangeUnit = 0;
    }

}
