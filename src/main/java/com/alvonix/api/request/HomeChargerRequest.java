/*
 * Names a home charging station and carries an override flag for it.
 */
package com.alvonix.api.request;

public class HomeChargerRequest
{
    public String StationName = null;
    public boolean Override = false;

    public HomeChargerRequest(String name, boolean override)
    {
        StationName = name;
        Override = override;
    }
}
