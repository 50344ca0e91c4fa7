/*
 * Joins a named Wi-Fi network through Android's WifiManager. requestWIFIConnection checks whether
 * that SSID is already the active link, reads the security type from the latest scan results,
 * builds a WPA, WEP or open WifiConfiguration, and passes it to connectTo. connectTo reuses a
 * saved network with the same quoted SSID or adds a new one, then enables it and asks the system
 * to reconnect. The last outcome is kept in _connectionStatus, which the getter returns and which
 * later requests read: while CONNECTION_REQUESTED is stored, another call reports it again without
 * reconnecting. The constructor turns Wi-Fi on if it is off, and CONNECTION_REQUESTED only means
 * the request was issued, not that the link is up.
 */
package com.alvonix.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvonix.opconnect.OpConnectApplication;

import java.util.List;

public class WiFiConnectionManager{

    /**
     * Labels returned by checkSecurity; WPA and WEP are also the substrings searched for in a scan
     * result's capabilities text, while OPEN is only the fallback label.
     */
    private static final String OPEN = "Open";
    private static final String WEP = "WEP";
    private static final String WPA = "WPA";
    /**
     * Result codes returned by requestWIFIConnection and stored in _connectionStatus: the positive
     * ones mean a connect was issued or the SSID is already joined, the negative ones mean the
     * request stopped.
     */
    public static final int CONNECTION_REQUESTED = 1;
    public static final int ALREADY_CONNECTED = 2;

    public static final int SSID_NOT_FOUND = -2;
    public static final int UNABLE_TO_FIND_SECURITY_TYPE = -1;

    private static final String TAG = "WiFiConnMgr";

    private WifiManager _wifiManager;
    private ConnectivityManager _connManager;

    /**
     * Outcome of the last request; scanWifi reads it to decide whether to look at scan results,
     * and requestWIFIConnection reads it to avoid issuing a second connect.
     */
    private int _connectionStatus;
    public WiFiConnectionManager(Context context) {

        // WifiManager is taken from the application context, while ConnectivityManager uses the
        // given context directly.
        this._wifiManager = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        this._connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Starts as not found, so the first request is not blocked by a pending
        // CONNECTION_REQUESTED and goes on to issue a connect.
        this._connectionStatus = SSID_NOT_FOUND;

        // Enabling is asked for during construction, and the system does it in the background, so
        // the radio may still be starting when the first request arrives.
        this.enableWifi();
    }

    /**
     * Asks for Wi-Fi only when it is off; a null WifiManager is tolerated and nothing happens.
     */
    private void enableWifi() {
        if (_wifiManager != null ){
            if (!_wifiManager.isWifiEnabled()) {
                _wifiManager.setWifiEnabled(true);
            }
        }
    }

    public int getConnectionStatus(){
        return this._connectionStatus;
    }

    /**
     * The steps run in order: confirm the SSID with scanWifi, compare it with the connected SSID,
     * look up its security type, then connect unless a request is already pending. Each return
     * path also stores its code, and any exception, or a null WifiManager, ends in SSID_NOT_FOUND.
     */
    public int requestWIFIConnection(String ssid, String passkey) {
        try {

            // Warning: If scanWifi fails then the connection will not happen.
            if (_wifiManager != null && scanWifi(_wifiManager, ssid)) {

                // Check if we are already connected
                String connssid = getCurrentSSID(_wifiManager);
                // Connected SSIDs come back from the system wrapped in double quotes, so the bare
                // name is quoted before comparing; MyNet becomes "MyNet".
                String wifiSSID = "\"" + ssid + "\"";

                if (connssid.equals(wifiSSID)) {
                    _connectionStatus = ALREADY_CONNECTED;
                    return ALREADY_CONNECTED;
                }

                // Otherwise start connecting

                // Check security
                String sec = checkSecurity(_wifiManager, ssid);
                // null means no scan result carries this SSID, so no configuration can be built.
                if (sec == null) {
                    _connectionStatus = UNABLE_TO_FIND_SECURITY_TYPE;
                    return _connectionStatus;
                }

                // While CONNECTION_REQUESTED is stored, no new connect is issued and the same code
                // is returned; it changes only when a later call stores ALREADY_CONNECTED, a
                // security failure or SSID_NOT_FOUND.
                if (_connectionStatus != CONNECTION_REQUESTED) {

                    // Connect using security parameter
                    if (sec.equals(WPA)) {
                        connectUsingWPA(_wifiManager, ssid, passkey);
                    } else if (sec.equals(WEP)) {
                        connectUsingWEP(_wifiManager, ssid, passkey);
                    } else {
                        // Anything that is neither WPA nor WEP, OPEN included, is joined without a
                        // key, and passkey is ignored.
                        connectUsingOpen(_wifiManager, ssid);
                    }
                    _connectionStatus = CONNECTION_REQUESTED;
                }

                return CONNECTION_REQUESTED;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // Reached when the SSID check fails, the WifiManager is null or any step threw.
        _connectionStatus = SSID_NOT_FOUND;
        return _connectionStatus;

    }

    /**
     * Returns the networkId of the first saved configuration whose SSID matches ignoring case, or
     * -1 when none does; the argument is compared as given, so callers pass the quoted form used
     * by saved entries.
     */
    private int checkConfiguredNetworks(String ssid) {
        int res = -1;

        // Check if network already configured
        for (int i = 0; i < _wifiManager.getConfiguredNetworks().size(); i++) {
            if (_wifiManager.getConfiguredNetworks().get(i).SSID.equalsIgnoreCase(ssid)) {
                res = _wifiManager.getConfiguredNetworks().get(i).networkId;
                break;
            }
        }

        return res;
    }

    /**
     * Builds a WPA-PSK configuration with quoted SSID and passphrase, allowing TKIP and CCMP for
     * both group and pairwise ciphers and the RSN protocol.
     */
    private void connectUsingWPA(WifiManager wifiManager, String ssid, String password) {
        if(!OpConnectApplication.isRelease) Log.d(TAG,"Attempting WPA Connection for: " + ssid);
        WifiConfiguration wfc = null;
        wfc = new WifiConfiguration();
        wfc.SSID = "\"" + ssid + "\"";
        wfc.preSharedKey = "\"" + password + "\"";
        wfc.status = WifiConfiguration.Status.ENABLED;

        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        connectTo(wifiManager, wfc);
        if(!OpConnectApplication.isRelease) Log.d(TAG,"need to wait for connectUsingWPA Connection to be good");

    }

    /**
     * Drops the current link first, then enables either the saved entry for this SSID or a newly
     * added one. When a saved entry exists, wifiConfig is not added, so that entry's own settings,
     * including its key, are what the system uses.
     */
    private void connectTo(WifiManager wifiManager, WifiConfiguration wifiConfig) {
        wifiManager.disconnect();
        int existingConfigNetwork = checkConfiguredNetworks(wifiConfig.SSID);

        if (existingConfigNetwork != -1) {
            // Passing true asks the system to connect to this network in preference to the others.
            wifiManager.enableNetwork(existingConfigNetwork, true);
        } else {
            int newWifiConfigNetwork = wifiManager.addNetwork(wifiConfig);
            wifiManager.enableNetwork(newWifiConfigNetwork, true);
        }
        wifiManager.reconnect();
    }

    /**
     * Puts the passkey, quoted, in key slot 0 and selects that slot for transmit, with no key
     * management and the WEP40 group cipher.
     */
    private void connectUsingWEP(WifiManager wifiManager, String ssid, String password) {
        if(!OpConnectApplication.isRelease) Log.d(TAG,"Attempting WEP Connection for: " + ssid);

        WifiConfiguration wfc = new WifiConfiguration();
        wfc.SSID = "\"" + ssid + "\"";
        wfc.wepKeys[0] = "\"" + password + "\"";
        wfc.wepTxKeyIndex = 0;

        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        connectTo(wifiManager, wfc);
        if(!OpConnectApplication.isRelease) Log.d(TAG,"need to wait for WEP Connection to be good");

    }

    /**
     * Builds a keyless configuration marked hidden, so the system also probes for it by name, with
     * a fixed priority value.
     */
    private void connectUsingOpen(WifiManager wifiManager, String ssid) {
        if(!OpConnectApplication.isRelease) Log.d(TAG,"Attempting Open Connection for: " + ssid);

        WifiConfiguration wfc = new WifiConfiguration();
        wfc.SSID = "\"" + ssid + "\"";
        wfc.hiddenSSID = true;
        wfc.priority = 0xBADBAD;
        wfc.status = WifiConfiguration.Status.ENABLED;
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        connectTo(wifiManager, wfc);
        if(!OpConnectApplication.isRelease) Log.d(TAG,"need to wait for Open Connection to be good");

    }

    /**
     * Returns true at once when _connectionStatus is at or above SSID_NOT_FOUND, without reading
     * scan results; otherwise it walks the scan results for an exact SSID match.
     */
    private boolean scanWifi(WifiManager wifiManager, String ssid) {

        if( _connectionStatus >= SSID_NOT_FOUND) {
            return true;
        }

        if(!OpConnectApplication.isRelease) Log.d(TAG,"scanWifi() -> starting scan");

        // getScanResults returns the results of the last completed scan; no new scan is started
        // here.
        List<ScanResult> found = wifiManager.getScanResults();
        for (ScanResult scr : found) {
            if(!OpConnectApplication.isRelease && scr.SSID != null) Log.d(TAG,"scanWifi() -> Found SSID: " + scr.SSID);
            if( !OpConnectApplication.isRelease && scr.SSID != null && scr.SSID.equals(ssid) ) {
                if(!OpConnectApplication.isRelease) Log.d(TAG,"scanWifi() -> Found Matching SSID: " + scr.SSID);
                return true;
            }
        }

        return Boolean.FALSE;

    }

    /**
     * Returns the SSID of the active Wi-Fi link as WifiInfo reports it, or a pair of quote
     * characters when Wi-Fi is not connected or no SSID is reported.
     */
    private String getCurrentSSID(WifiManager wifiManager) {
        // The default keeps the result non-null, so the caller can call equals on it directly.
        final String EMPTY  ="\"\"";
        String result = EMPTY;
        NetworkInfo networkInfo = _connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo != null && networkInfo.isConnected()) {
            if(!OpConnectApplication.isRelease) Log.d(TAG,"getCurrentSSID() -> We are connected");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                result = wifiInfo.getSSID();
                if(!OpConnectApplication.isRelease) Log.d(TAG,"getCurrentSSID() -> Connection SSID: " + result);
            }
        } else {
            if(!OpConnectApplication.isRelease) Log.d(TAG,"getCurrentSSID() -> We are NOT connected");
        }

        return result;
    }

    /**
     * Classifies the first scan result with exactly this SSID; WPA is tested first, so
     * capabilities such as [WPA2-PSK-CCMP][ESS] yield WPA, and text naming neither yields OPEN.
     * Returns null when no result matches.
     */
    private String checkSecurity(WifiManager wifiManager, String ssid) {

        List<ScanResult> netList = wifiManager.getScanResults();
        for (ScanResult res : netList) {
            if (res.SSID.equals(ssid)) {
                String cap = res.capabilities;

                if (cap.contains(WPA)) {
                    return WPA;
                } else if (cap.contains(WEP)) {
                    return WEP;
                } else {
                    return OPEN;
                }

            }
        }

        return null;

    }

}
