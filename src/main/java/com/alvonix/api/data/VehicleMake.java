/*
 * Holds a vehicle make's ID, Name, Title and URI, all starting at 0 or null.
 */
package com.alvonix.api.data;

public class VehicleMake
{
    public int ID = 0;
    public String Name = null;
    public String Title = null;
    public String URI = null;

    public VehicleMake()
    {
        ID = 0;
        Name = null;
        Title = null;
        URI = null;
    }
}
