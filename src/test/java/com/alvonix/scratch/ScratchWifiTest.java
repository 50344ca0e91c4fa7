package com.alvonix.scratch;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.alvonix.api.data.WifiConnectionInfo;
import com.alvonix.manager.interfaces.IOnWiFiConnectionChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.WiFiConnection;
import com.alvonix.stubs.wifi.WifiAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScratchWifiTest {
    @Before public void setUp() throws Exception { TestApp.startStandIns(); }
    @After public void tearDown() { TestApp.stopStandIns(); }

    @Test
    public void wifi() {
        MainActivity main = TestApp.start();
        WifiAir air = new WifiAir("PrairieHome", "prairie-2024").inReach("WP-100877", "wattage-877");
        WifiManager wm = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        System.out.println("SSID=" + wm.getConnectionInfo().getSSID() + " state=" + wm.getWifiState() + " enabled=" + wm.isWifiEnabled());
        List<String> events = new ArrayList<>();
        WiFiConnection c = new WiFiConnection(main, "WP-100877", "wattage-877", 32);
        c.registerForConnectionChanges(new IOnWiFiConnectionChange() {
            public void onWiFiConnectResult(boolean b) { events.add("connect " + b); }
            public void onWiFiScanForSsidResult(boolean b) { events.add("scan " + b); if (b) c.connect(); }
            public void onWiFiScanForHotspotList(ArrayList<WifiConnectionInfo> l) { events.add("list " + l.size()); }
        });
        c.scanForSsid();
        TestApp.waitFor(() -> { air.answer(); return events.size() >= 2; });
        System.out.println("EVENTS " + events + " now " + wm.getConnectionInfo().getSSID() + " connected=" + c.isConnected());
        c.disconnect(true);
        air.answer();
        System.out.println("after disconnect " + air.currentSsid());
        WiFiConnection bad = new WiFiConnection(main, "PrairieHome", "nope-nope", 31);
        List<String> ev2 = new ArrayList<>();
        bad.registerForConnectionChanges(new IOnWiFiConnectionChange() {
            public void onWiFiConnectResult(boolean b) { ev2.add("connect " + b); }
            public void onWiFiScanForSsidResult(boolean b) { }
            public void onWiFiScanForHotspotList(ArrayList<WifiConnectionInfo> l) { }
        });
        // on PrairieHome already: connect() says connected at once
        bad.connect();
        System.out.println("bad " + ev2);
    }
}
