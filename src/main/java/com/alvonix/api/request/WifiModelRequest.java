/*
 * Sends a network name and a password; the ssid argument is stored in name.
 */
package com.alvonix.api.request;

public class WifiModelRequest
{
    public String  name;
    public String  password;

    public WifiModelRequest(String ssid, String password)
    {
        this.name = ssid;
        this.password = password;
    }
}
