/*
 * Wraps the Android Wi-Fi and connectivity services to find a hotspot by SSID, list nearby
 * hotspots, join one, check or drop the link, and save and restore the phone's earlier network.
 * Each scan registers a broadcast receiver and then starts a scan. The receiver reads the results
 * into WifiConnectionInfo objects and reports them to the single listener set by
 * registerForConnectionChanges. connect uses a WifiNetworkSpecifier request on Android 10 and
 * later and a WifiConfiguration on older releases. On older releases a secured network needs
 * scanForSsid to have found it first, because _selectedNetwork supplies its security type. The
 * saved network id is static, so it is shared by every instance.
 */
package com.alvonix.opconnect;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.alvonix.api.data.WifiConnectionInfo;
import com.alvonix.manager.interfaces.IOnWiFiConnectionChange;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>WiFi Connection class</h1>
 *
 * The WiFiConnection class is used to scan for a HotSpot
 * by its SSID, by its proximity,  or connect to one.
 */
public class WiFiConnection {

    private static final String TAG = "WiFiConn";
    /**
     * Supplies the application context for system services, permission checks and receiver
     * registration.
     */
    private final FragmentActivity _fragActivity;
    /**
     * The one listener for scan and connect results; it stays null until
     * registerForConnectionChanges, and every callback site skips the call while it is null.
     */
    private IOnWiFiConnectionChange _uiFrag;
    private final WifiManager _wifiManager;

    /**
     * The SSID without quotes or outer spaces; it is compared with ScanResult.SSID and passed to
     * the specifier builder.
     */
    private final String _ssid;
    /**
     * The same SSID wrapped in double quotes, the form compared with WifiInfo.getSSID() and
     * written into WifiConfiguration.SSID.
     */
    private final String _formattedSsid;
    /**
     * Null means an open network; it is not final because it is only assigned when a password is
     * given.
     */
    private String _password;
    private final String _formattedPassword;
    /**
     * Holds -1 when nothing is saved; it is set by saveCurrentWiFiNetwork and cleared by
     * restoreCurrentWiFiNetwork.
     */
    private static int _savedNetworkId;

    /**
     * The two supported internet modes; any other value passed to the constructor falls back to no
     * internet.
     */
    public static final int NODE_HAS_NO_INTERNET_ACCESS = 32;
    public static final int NODE_CONNECTS_TO_INTERNET = 31;

    private int _internetAccess;
    private ConnectivityManager _connectManager;
    /**
     * Holds the Android 10+ request callback from connect so that disconnect can unregister it; it
     * stays null until then.
     */
    private ConnectivityManager.NetworkCallback _networkCallback;

    /**
     * Filled by the SSID scan receiver; the pre-Android 10 branch of connect reads its WPA/WEP
     * flags to pick the key type.
     */
    private WifiConnectionInfo _selectedNetwork;

    /**
     * Used to construct the object
     *
     * @param fragActivity - the outer activity, so we can register
     * @param ssid - the ssid we plan on connecting to
     * @param password - the password or key we'll use to connect
     * @param internetAccess - should the Node connect to Internet? (#31=yes, #32=no, only supporting 2 modes)
     */

    public WiFiConnection(FragmentActivity fragActivity, String ssid, String password, int internetAccess) {
        _selectedNetwork = null;
        _fragActivity = fragActivity;
        // Strips quotes and trims, e.g. "\"Node-1\" " becomes Node-1, and the formatted form
        // becomes "\"Node-1\"".
        _ssid = ssid.replace("\"", "").trim();
        _formattedSsid = String.format("\"%s\"", _ssid);
        // A null password leaves _password null, which makes connect treat the network as open.
        if (password != null) {
            _password = password.replace("\"", "").trim();
            _formattedPassword = String.format("\"%s\"", _password);
        }
        else {
            _formattedPassword=null;
        }

        // Defaults to no internet, so only exactly 31 turns internet mode on; for example, 0 or 33
        // both give 32.
        _internetAccess = NODE_HAS_NO_INTERNET_ACCESS;
        if( internetAccess == NODE_CONNECTS_TO_INTERNET) {
            _internetAccess = NODE_CONNECTS_TO_INTERNET;
        }

        _wifiManager = (WifiManager) _fragActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _connectManager = (ConnectivityManager) _fragActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        _networkCallback = null;
        _uiFrag = null;
    }

    /**
     * Static Call to save the current WiFi Network that phone connects to.
     *
     * @param fragActivity - the calling activity
     */

    public static void saveCurrentWiFiNetwork(FragmentActivity fragActivity) {
        WifiManager wifiManager = (WifiManager) fragActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo;
        String wifiSsid;
        // Reset first, so every early return leaves "nothing saved" rather than an old id.
        _savedNetworkId = -1;

        if (wifiManager != null) {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                wifiInfo = wifiManager.getConnectionInfo();
                wifiSsid = wifiInfo.getSSID();

                // Without fine location permission the method returns and nothing is saved.
                if (ActivityCompat.checkSelfPermission(fragActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // On Android 10 and later the id comes straight from the current connection info
                // rather than from the configured-networks list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (wifiManager.getConnectionInfo().getSSID().equalsIgnoreCase(wifiSsid)) {
                        _savedNetworkId = wifiManager.getConnectionInfo().getNetworkId();
                    }
                }
                else {
                    // Before Android 10 it searches the configured networks for the current SSID;
                    // both values are quoted, the match ignores case, and the last matching entry
                    // wins.
                    for (int i = 0; i < wifiManager.getConfiguredNetworks().size(); i++) {
                        if (wifiManager.getConfiguredNetworks().get(i).SSID.equalsIgnoreCase(wifiSsid)) {
                            _savedNetworkId = wifiManager.getConfiguredNetworks().get(i).networkId;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets what the phone was connected to before the operator connected to a Hotspot.
     *
     * @param fragActivity - the calling activity
     */

    public static void restoreCurrentWiFiNetwork(FragmentActivity fragActivity) {
        WifiManager wifiManager;
        // Acts only when saveCurrentWiFiNetwork stored an id.
        if (_savedNetworkId != -1) {
            fragActivity.getApplicationContext();
            wifiManager = (WifiManager) fragActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                // On Android 10 and later nothing reconnects; only a debug log is written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!OpConnectApplication.isRelease) {
                        Log.d(TAG, "TODO:  Android 10 can't reconnect to original WiFi Network, Sorry ");
                    }
                }
                else {
                    // Disconnect first, then enable the saved network with disableOthers true,
                    // then reconnect so the phone moves back to it.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(_savedNetworkId, true);
                    wifiManager.reconnect();
                }
            }
            // Cleared on both paths, so a second call does nothing.
            _savedNetworkId = -1;
        }
    }

    /**
     * Register To Receive UI Events.
     *
     * @param uiFrag - the calling fragment
     */

    public void registerForConnectionChanges(IOnWiFiConnectionChange uiFrag) {
        // Replaces any earlier listener; passing null stops all result callbacks.
        _uiFrag = uiFrag;
    }

    /**
     * Start the process of scanning for Nodes.
     * You won't be notified until onWiFiScanForSsidResult is called.
     */

    public void scanForSsid() {
        try {
            if (_fragActivity != null) {
                // The receiver is registered before startScan so the results broadcast is not
                // missed. Exceptions are printed, and the listener gets no result.
                _fragActivity.registerReceiver(wifiScanReceiverForSsid, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                _wifiManager.startScan();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles SCAN_RESULTS_AVAILABLE_ACTION for scanForSsid by looking for _ssid in the latest
     * results and recording its security details in _selectedNetwork.
     */
    private final BroadcastReceiver wifiScanReceiverForSsid = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    if (!OpConnectApplication.isRelease) {
                        Log.d(TAG, "Looking for WiFi SSID [" + _ssid + "]");
                    }

                    List<ScanResult> wifiScanList = _wifiManager.getScanResults();
                    boolean ics_node_found = false;

                    for (int i = 0; i < wifiScanList.size(); i++) {
                        // Hidden networks report an empty SSID and are skipped.
                        if (!wifiScanList.get(i).SSID.isEmpty()) {
                            // ScanResult.SSID is unquoted, so it is compared with the unquoted
                            // _ssid, ignoring case; the break keeps the first match.
                            if (wifiScanList.get(i).SSID.equalsIgnoreCase(_ssid)) {
                                ics_node_found = true;
                                _selectedNetwork = new WifiConnectionInfo();
                                _selectedNetwork.SSID = wifiScanList.get(i).SSID;
                                _selectedNetwork.isNetworkOpen = checkIfNetworkIsOpen(wifiScanList.get(i));
                                _selectedNetwork.isNetworkWEP = wifiScanList.get(i).capabilities.contains("WEP");
                                _selectedNetwork.isNetworkWPA = wifiScanList.get(i).capabilities.contains("WPA");
                                _selectedNetwork.signalStrength = wifiScanList.get(i).level;
                                _selectedNetwork.security = capabilitiesString(wifiScanList.get(i));

                                if (!OpConnectApplication.isRelease) {
                                    String security = "";
                                    if (_selectedNetwork.isNetworkWEP) {
                                        security = "WEP";
                                    }
                                    else if (_selectedNetwork.isNetworkWPA) {
                                        security = "WPA";
                                    } else {
                                        security = "OPEN";
                                    }
                                    Log.d(TAG, "Found WiFi HotSpot [" + _selectedNetwork.SSID + "]," +
                                            " Security=" + security + ", Strength=" + _selectedNetwork.signalStrength);
                                }
                                break;
                            }
                        }
                    }
                    // Unregisters only on success; when the SSID is absent the receiver stays
                    // registered, so each later scan broadcast runs this again.
                    if (ics_node_found) {
                        if (_fragActivity != null) {
                            _fragActivity.unregisterReceiver(wifiScanReceiverForSsid);
                        }
                    }
                    // Called for every broadcast handled, so a miss reports false and a later
                    // broadcast may report true.
                    if (_uiFrag != null) {
                        _uiFrag.onWiFiScanForSsidResult(ics_node_found);
                    }
                }
            }
        }
    };

    /**
     * Handles one scan broadcast for scanForNearbyHotspots and turns the results into a list with
     * one entry per SSID.
     */
    private final BroadcastReceiver wifiScanReceiverForHotspotList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    boolean addNetwork = true;
                    ArrayList<WifiConnectionInfo> hotspotList = new ArrayList<>();
                    List<ScanResult> wifiScanList = _wifiManager.getScanResults();

                    for (int i = 0; i < wifiScanList.size(); i++) {

                        if (!wifiScanList.get(i).SSID.isEmpty()) {
                            // Compares exact, case-sensitive SSIDs; when several access points
                            // share an SSID, only the first in scan order is kept, with that
                            // entry's signal level.
                            addNetwork = true;
                            String ssidNameToAdd = wifiScanList.get(i).SSID;

                            // Skip SSIDs that are already in the list
                            for (WifiConnectionInfo acceptedNetwork : hotspotList) {

                                if (acceptedNetwork.SSID.equals(ssidNameToAdd)) {
                                    addNetwork = false;
                                    break;
                                }
                            }

                            if (addNetwork) {
                                WifiConnectionInfo info = new WifiConnectionInfo();
                                info.SSID = wifiScanList.get(i).SSID;
                                info.isNetworkOpen = checkIfNetworkIsOpen(wifiScanList.get(i));
                                info.isNetworkWEP = wifiScanList.get(i).capabilities.contains("WEP");
                                info.isNetworkWPA = wifiScanList.get(i).capabilities.contains("WPA");
                                info.signalStrength = wifiScanList.get(i).level;
                                info.security = capabilitiesString(wifiScanList.get(i));

                                if (!OpConnectApplication.isRelease) {
                                    String security = "";

                                    if (info.isNetworkWEP) {
                                        security = "WEP";
                                    }
                                    else if (info.isNetworkWPA) {
                                        security = "WPA";
                                    }
                                    else {
                                        security = "OPEN";
                                    }
                                    Log.d(TAG, "Found WiFi HotSpot [" + info.SSID + "]," +
                                            " Security=" + security + ", Strength=" + info.signalStrength);
                                }
                                hotspotList.add(info);
                            }
                        }
                    }

                    // Always unregisters after the first broadcast, so each scanForNearbyHotspots
                    // call yields one list.
                    if (_fragActivity != null) {
                        _fragActivity.unregisterReceiver(wifiScanReceiverForHotspotList);
                    }
                    if (_uiFrag != null) {
                        _uiFrag.onWiFiScanForHotspotList(hotspotList);
                    }
                }
            }
        }
    };

    /**
     * Scan for HotSpots by their closeness.
     * You won't be notified until onWiFiScanForHotspotList is called.
     */

    public void scanForNearbyHotspots() {
        try {
            if (_fragActivity != null) {
                _fragActivity.registerReceiver(wifiScanReceiverForHotspotList, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                _wifiManager.startScan();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Connect to the HotSpot.
     * You won't be notified until onWiFiConnectResult is called.
     */

    public void connect() {
        try {
            // If Wi-Fi is already on the target SSID, which getSSID returns quoted, it reports
            // success at once and skips the connect steps.
            if (_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                String wifiSsid = _wifiManager.getConnectionInfo().getSSID();

                if (wifiSsid.equalsIgnoreCase(_formattedSsid)) {
                    if (_uiFrag != null) {
                        _uiFrag.onWiFiConnectResult(true);
                    }
                    return;
                }
                else {
                    if (!OpConnectApplication.isRelease) {
                        Log.d(TAG, "Detaching from: " + wifiSsid);
                    }
                }
            }

            // Android 10 and later: the app requests a network for the SSID. The WPA2 passphrase
            // is set only when a password was given, otherwise the request is for an open network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
                builder.setSsid(_ssid);
                if (_password != null) {
                    builder.setWpa2Passphrase(_password);
                }
                final WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

                if (!OpConnectApplication.isRelease) {
                    Log.d (TAG, "Created WiFiNetworkSpecifier");
                }

                // Dropping NET_CAPABILITY_INTERNET lets a hotspot without internet satisfy the
                // request.
                final NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(wifiNetworkSpecifier)
                        .build();

                if (!OpConnectApplication.isRelease) {
                    Log.d (TAG, "Created NetworkRequest");
                }

                // onAvailable binds the whole process to the hotspot so all app traffic uses it,
                // then reports whether Wi-Fi is enabled. onUnavailable unbinds, unregisters and
                // reports false.
                _networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        _connectManager.bindProcessToNetwork(network);

                        if (!OpConnectApplication.isRelease) {
                            Log.d (TAG, "Connected to Network=" + _formattedSsid);
                        }
                        if (_uiFrag != null) {
                            boolean wifiOn = _wifiManager.isWifiEnabled();
                            _uiFrag.onWiFiConnectResult(wifiOn);
                        }
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        _connectManager.bindProcessToNetwork(null);
                        _connectManager.unregisterNetworkCallback(this);

                        if (!OpConnectApplication.isRelease) {
                            Log.d (TAG, "Failed to connect to Network=" + _formattedSsid);
                        }
                        if (_uiFrag != null) {
                            _uiFrag.onWiFiConnectResult(false);
                        }
                    }
                };

                if (!OpConnectApplication.isRelease) {
                    Log.d (TAG, "Requesting network");
                }
                // The timeout is 30 * 1000 = 30000 ms; if no match is found by then, onUnavailable
                // runs.
                _connectManager.requestNetwork(networkRequest, _networkCallback, 30 * 1000);
            } else {
                // Before Android 10: build a WifiConfiguration whose key setup depends on the
                // password and the scanned security flags.
                int netNum = -1;
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = _formattedSsid;

                // No password means an open network with key management NONE.
                if (_formattedPassword == null) {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    if (!OpConnectApplication.isRelease) {
                        Log.d(TAG, "Attempting to Connect to Open Network [" + _formattedSsid + "]");
                    }
                }
                else {
                    // A secured network needs the security flags from scanForSsid; without them it
                    // reports false at once.
                    if (_selectedNetwork == null) {
                        if (_uiFrag != null) {
                            _uiFrag.onWiFiConnectResult(false);
                        }
                        return;
                    }

                    // WPA is checked first, so capabilities holding both tokens use WPA_PSK; a
                    // network flagged as neither gets only its SSID.
                    if (_selectedNetwork.isNetworkWPA) {
                        wifiConfig.preSharedKey = _formattedPassword;
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    }
                    else if (_selectedNetwork.isNetworkWEP) {
                        wifiConfig.wepKeys[0] = _formattedPassword;
                        wifiConfig.wepTxKeyIndex = 0;
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    }

                    if (!OpConnectApplication.isRelease) {
                        Log.d(TAG, "Attempting to Connect to Network [" + _formattedSsid + "]");
                    }
                }

                // Asks removeFromConfiguredNetworks to drop entries matching the unquoted SSID
                // before the network is added again.
                removeFromConfiguredNetworks(_ssid);
                // The result callback is registered before enableNetwork so that the onAvailable
                // from this connect is caught.
                setCallback(_ssid);
                _wifiManager.setWifiEnabled(true);

                // In internet mode an existing configured entry for the quoted SSID is reused
                // (last match wins), and addNetwork runs only when none exists. Without permission
                // it returns before enabling, with no result reported from here.
                if (_internetAccess == NODE_CONNECTS_TO_INTERNET) {
                    if (ActivityCompat.checkSelfPermission(_fragActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    for (int i = 0; i < _wifiManager.getConfiguredNetworks().size(); i++) {
                        if (_wifiManager.getConfiguredNetworks().get(i).SSID.equalsIgnoreCase(_formattedSsid)) {
                            netNum = _wifiManager.getConfiguredNetworks().get(i).networkId;
                        }
                    }
                    if (netNum == -1) {
                        netNum = _wifiManager.addNetwork(wifiConfig);
                    }
                } else {
                    // In no-internet mode a fresh configuration is always added.
                    netNum = _wifiManager.addNetwork(wifiConfig);
                }

                // disableOthers true makes this network the only enabled one; reconnect follows
                // only in internet mode.
                _wifiManager.enableNetwork(netNum, true);
                if (_internetAccess == NODE_CONNECTS_TO_INTERNET) {
                    _wifiManager.reconnect();
                }
            }
        } catch (Exception ex) {
            // Any failure clears the SSID's entries and reports false.
            ex.printStackTrace();
            removeFromConfiguredNetworks(_ssid);
            if (_uiFrag != null) {
                _uiFrag.onWiFiConnectResult(false);
            }
        }
    }

    /**
     * Check if Device is connected to HotSpot.
     *
     * @return {@code True} if device is connected.
     */

    public boolean isConnected() {
        // Returns false when Wi-Fi is off, when the quoted SSID differs, or when a call throws.
        boolean isConnected = false;

        try {
            if (_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                if (_wifiManager.getConnectionInfo().getSSID().equalsIgnoreCase(_formattedSsid)) {
                    isConnected = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isConnected;
    }

    /**
     * Remove the HotSpot from the configured networks, or the Network's callback.
     *
     * @param removeFromConfiguredList - Should the Network be remove from the configured networks
     */

    public void disconnect(boolean removeFromConfiguredList) {
        try {
            if (removeFromConfiguredList) {
                // Passes the quoted SSID, unlike connect, which passes the unquoted one.
                removeFromConfiguredNetworks(_formattedSsid);
            }

            // On Android 10 and later the process binding is released and the request callback
            // stored by connect is unregistered; before that, Wi-Fi is simply disconnected.
            // Exceptions are printed and swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                _connectManager.bindProcessToNetwork(null);
                _connectManager.unregisterNetworkCallback(_networkCallback);
            } else {
                _wifiManager.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void removeFromConfiguredNetworks(String ssidNetwork) {
        // Returns silently without fine location permission.
        if (ActivityCompat.checkSelfPermission(_fragActivity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // On Android 10 and later it removes a suggestion built from the SSID. Before that, it
        // removes every configured entry whose SSID matches, ignoring case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSuggestion wifiSuggestion = (new WifiNetworkSuggestion.Builder()).setSsid(ssidNetwork).build();
            List<WifiNetworkSuggestion> wifiSuggestionList = new ArrayList<>();
            wifiSuggestionList.add(wifiSuggestion);
            _wifiManager.removeNetworkSuggestions(wifiSuggestionList);
        } else {
            for (WifiConfiguration node : _wifiManager.getConfiguredNetworks()) {
                if (node.SSID.equalsIgnoreCase(ssidNetwork)) {
                    _wifiManager.removeNetwork(node.networkId);
                }
            }
        }
    }

    /**
     * Fetches the connectivity manager again and listens for any Wi-Fi network becoming available.
     */
    private void setCallback(String requestedSsid) {
        _connectManager = (ConnectivityManager) _fragActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            NetworkRequest networkRequest = builder.build();
            _connectManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    WifiInfo info = _wifiManager.getConnectionInfo();
                    // Reports only once the supplicant has COMPLETED and the current SSID, with
                    // quotes stripped, equals requestedSsid ignoring case; other networks leave
                    // the callback registered.
                    if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                        if (info.getSSID().replace("\"", "").equalsIgnoreCase(requestedSsid)) {
                            if (!OpConnectApplication.isRelease) {
                                Log.d(TAG, "connected to Network=" + info.getSSID());
                            }
                            // Unregisters after the first match, so each connect produces one
                            // result from here.
                            _connectManager.unregisterNetworkCallback(this);

                            if (_uiFrag != null) {
                                // True only if Wi-Fi is enabled and the connection has a real
                                // network id, not -1.
                                boolean isConnected = ((_wifiManager.isWifiEnabled()) && (info.getNetworkId() != -1));
                                _uiFrag.onWiFiConnectResult(isConnected);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Open means the capabilities contain none of WEP, WPA, PSK or EAP; "[ESS]" gives true and
     * "[WPA2-PSK-CCMP][ESS]" gives false.
     */
    private boolean checkIfNetworkIsOpen(ScanResult scanResult) {
        return (!scanResult.capabilities.contains("WEP") &&
                !scanResult.capabilities.contains("WPA") &&
                !scanResult.capabilities.contains("PSK") &&
                !scanResult.capabilities.contains("EAP"));
    }

    /**
     * Turns bracketed capabilities into readable text: "[WPA2-PSK-CCMP][ESS]" splits on "]" into
     * "[WPA2-PSK-CCMP" and "[ESS" (the trailing empty piece is dropped), giving "WPA2-PSK-CCMP /
     * ESS". An empty string returns "".
     */
    private String capabilitiesString(ScanResult scanResult) {
        String[] capArray = scanResult.capabilities.split("]");

        StringBuilder outputCapString = new StringBuilder();
        for (int i = 0; i < capArray.length; i++) {
            capArray[i] = capArray[i].replace("[", "");
            capArray[i] = capArray[i].replace("]","");

            // Only the first piece is added without the " / " separator.
            if (outputCapString.length() == 0) {
                outputCapString.append(capArray[i]);
            }
            else {
                outputCapString.append(" / " + capArray[i]);
            }
        }
        return outputCapString.toString();
    }
}
