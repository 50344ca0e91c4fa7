package com.alvonix.api.data;

import java.io.Serializable;

/**
 * Serializable, so every field added here must be serializable too; the current ones are all
 * String or primitive.
 */
public class WifiConnectionInfo implements Serializable
{
    public String      SSID            = null;     // Network name
    public boolean     isNetworkOpen   = false;    // is network open?
    /**
     * The open, WEP and WPA flags are independent. Nothing here ensures that only one of them is
     * set.
     */
    public boolean     isNetworkWEP    = false;    // is network WEP?
    public boolean     isNetworkWPA    = false;    // is network WPA?
    public String      security        = null;     // security type
    public int         signalStrength  = 0;        // signal strength

    public WifiConnectionInfo()
    {
        SSID            = null;
        isNetworkOpen   = false;
        isNetworkWEP    = false;
        isNetworkWPA    = false;
        security        = null;
        signalStrength  = 0;
    }
}
