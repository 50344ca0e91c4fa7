/*
 * Plain holder of an ID, Title and URI, which start at 0 and null.
 */
package com.alvonix.api.data;

public class VehicleDetailInfo
{
    public int ID = 0;
    public String Title = null;
    public String URI = null;

    public VehicleDetailInfo()
    {

    }
}
