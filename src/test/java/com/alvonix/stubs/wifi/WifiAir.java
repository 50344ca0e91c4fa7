// Stand-in for devices: the Wi-Fi networks around the phone (a home router, a charger's hotspot) and the
// phone's own Wi-Fi that scans them and joins them. Kept with the tests' helpers because it works through
// Robolectric's shadows: the networks in reach are the scan results of ShadowWifiManager, the network the
// phone is on is its connection info, and the app's network requests are the callbacks registered with
// ShadowConnectivityManager. A request for a network by name (a WifiNetworkSpecifier with its WPA2
// passphrase) is granted when that network is in reach and the passphrase is its password: the phone is then
// on it (onAvailable); otherwise it is refused (onUnavailable). A request for any Wi-Fi network is granted with
// the network the phone is on. When the app releases the request that joined a network, the phone goes back
// to its own network. The phone answers the requests made since the last time whenever answer() is called
// (the tests call it while they wait).
package com.alvonix.stubs.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiAir {

    private static class Net {
        final String ssid;
        final String password; // null: an open network
        final int netId;

        Net(String ssid, String password, int netId) {
            this.ssid = ssid;
            this.password = password;
            this.netId = netId;
        }
    }

    private final Map<String, Net> _inReach = new LinkedHashMap<>();
    private final Set<ConnectivityManager.NetworkCallback> _answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final WifiManager _wifiManager;
    private final Net _own;
    private Net _current;
    private ConnectivityManager.NetworkCallback _joinedBy = null;

    /**
     * The phone is on its own network (in reach, with this password).
     */
    public WifiAir(String ownSsid, String ownPassword) {
        _wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        _own = add(ownSsid, ownPassword);
        connectTo(_own);
    }

    /**
     * Another network comes within reach (WPA2 with this password, or open when it is null).
     */
    public WifiAir inReach(String ssid, String password) {
        add(ssid, password);
        return this;
    }

    /** The name of the network the phone is on. */
    public String currentSsid() {
        return _current.ssid;
    }

    /**
     * Answers the network requests the app made since the last call; a released request that had
     * joined a network takes the phone back to its own network.
     */
    public void answer() {
        Map<ConnectivityManager.NetworkCallback, Object> registered =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        if (_joinedBy != null && !registered.containsKey(_joinedBy)) {
            _joinedBy = null;
            connectTo(_own);
        }
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> entry : new ArrayList<>(registered.entrySet())) {
            ConnectivityManager.NetworkCallback callback = entry.getKey();
            if (!_answered.add(callback)) {
                continue;
            }
            NetworkRequest request = ReflectionHelpers.getField(entry.getValue(), "request");
            if (request == null || !request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue;
            }
            NetworkSpecifier specifier = request.getNetworkSpecifier();
            if (specifier instanceof WifiNetworkSpecifier) {
                WifiNetworkSpecifier wanted = (WifiNetworkSpecifier) specifier;
                Net net = _inReach.get(wanted.ssidPatternMatcher.getPath());
                if (net != null && passwordFits(net, wanted.wifiConfiguration.preSharedKey)) {
                    connectTo(net);
                    _joinedBy = callback;
                    callback.onAvailable(network(net));
                } else {
                    callback.onUnavailable();
                }
            } else {
                callback.onAvailable(network(_current));
            }
        }
    }

    private Net add(String ssid, String password) {
        Net net = new Net(ssid, password, _inReach.size() + 1);
        _inReach.put(ssid, net);
        List<ScanResult> results = new ArrayList<>();
        for (Net n : _inReach.values()) {
            ScanResult result = new ScanResult();
            result.SSID = n.ssid;
            result.BSSID = String.format("02:00:00:00:00:%02x", n.netId);
            result.capabilities = n.password == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            result.level = -50 - 5 * n.netId;
            results.add(result);
        }
        shadowOf(_wifiManager).setScanResults(results);
        return net;
    }

    private static boolean passwordFits(Net net, String preSharedKey) {
        if (net.password == null) {
            return preSharedKey == null;
        }
        return ("\"" + net.password + "\"").equals(preSharedKey);
    }

    private void connectTo(Net net) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(net.ssid);
        shadow.setBSSID(String.format("02:00:00:00:00:%02x", net.netId));
        shadow.setNetworkId(net.netId);
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(_wifiManager).setConnectionInfo(info);
        _current = net;
    }

    private static Network network(Net net) {
        return ShadowNetwork.newInstance(100 + net.netId);
    }
}
