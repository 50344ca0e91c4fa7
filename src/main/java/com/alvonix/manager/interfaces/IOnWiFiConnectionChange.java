/*
 * Receives Wi-Fi outcomes: a scanned hotspot list, a connect result, and whether a scan found the
 * wanted SSID.
 */
package com.alvonix.manager.interfaces;

import com.alvonix.api.data.WifiConnectionInfo;

import java.util.ArrayList;

public interface IOnWiFiConnectionChange {

    void onWiFiScanForHotspotList(ArrayList<WifiConnectionInfo> list);
    void onWiFiConnectResult(boolean result);
    void onWiFiScanForSsidResult(boolean result);

}
