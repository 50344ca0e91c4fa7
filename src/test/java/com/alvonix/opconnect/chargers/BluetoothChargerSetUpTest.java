/*
 * Drives the Bluetooth set-up of charger 7394 from My chargers to the home network. The password
 * typed in the popup gates the Connect button. Connect should make the BleCharger open a hotspot.
 * Choosing PrairieHome should deliver the router's name and password to the ChargerOcppServer and
 * return the phone to that network. setUp creates both chargers and sets the web socket property
 * before the test runs, and tearDown releases them in reverse order.
 */
package com.alvonix.opconnect.chargers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.alvonix.ocpp.OcppWebSocketManager;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.charger.BleCharger;
import com.alvonix.stubs.charger.ChargerOcppServer;
import com.alvonix.stubs.wifi.WifiAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Setting up a charger found over Bluetooth: its station picked from those advertising nearby, its hotspot
// password typed, the charger asked over Bluetooth to turn its hotspot on, then the home router chosen and
// sent to the charger over the web socket on its hotspot. The set-up button is kept hidden.
@RunWith(RobolectricTestRunner.class)
public class BluetoothChargerSetUpTest {
    /**
     * Station 7394 as seen over Bluetooth; the test reads its wifiAccessPoint to check that
     * Connect asked it for a hotspot.
     */
    private BleCharger _bleCharger;
    /**
     * The web socket end on the charger's hotspot; it records the router name and passcode that
     * the app sends.
     */
    private ChargerOcppServer _charger;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        _bleCharger = new BleCharger(7394, "0C:5A:00:00:73:94", 1);
        _charger = new ChargerOcppServer(7394, "OpConnect_One_L2", 32).start(0);
        // Sets OcppWebSocketManager's charger URL property to this server's address, read from
        // getUrl after start, so the set-up talks to it.
        System.setProperty(OcppWebSocketManager.CHARGER_WEBSOCKET_URL_PROPERTY, _charger.getUrl());
    }

    @After
    public void tearDown() {
        // Stopped in the reverse order of setUp.
        _charger.stop();
        _bleCharger.close();
        TestApp.stopStandIns();
    }

    @Test
    public void sendsTheHomeRouterToAChargerFoundOverBluetooth() {
        // Two networks in reach: home PrairieHome with password prairie-2024, and hotspot "7394"
        // with password "hots7394", which is the password typed into the popup below.
        WifiAir air = new WifiAir("PrairieHome", "prairie-2024").inReach("7394", "hots7394");
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.click(main, R.id.setUpNewChargerButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);
        TestApp.view(main, R.id.setUpBluetoothChargerButton).performClick();
        // The fragment alone is not enough: the wait also needs a row showing "7394", which proves
        // the nearby stations have been listed.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof BluetoothChargerSetUpFragment
                && HomeChargerSteps.findText(TestApp.topFragment().getView(), "7394") != null);

        HomeChargerSteps.clickText("7394");
        TestApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        TextView password = HomeChargerSteps.popup().findViewById(R.id.bluetoothChargerSetUpPasswordEditText);
        View connect = HomeChargerSteps.popup().findViewById(R.id.bluetoothChargerSetUpConnectButton);
        // Connect stays off with 4 characters ("hots") and turns on at 5 ("hots7").
        password.setText("hots");
        assertFalse(connect.isEnabled());
        password.setText("hots7");
        assertTrue(connect.isEnabled());
        // The full password, matching the hotspot's password in WifiAir.
        password.setText("hots7394");
        TestApp.tap(connect);

        // This waitFor lets WifiAir answer the app's network requests between checks, so the phone
        // can join the hotspot.
        HomeChargerSteps.waitFor(air, () -> TestApp.topFragment() instanceof WifiConnectionOpConnectFragment);
        assertNotNull(_bleCharger.wifiAccessPoint);
        HomeChargerSteps.chooseRouter("prairie-2024");
        // Success shows as an alert with the "router password sent" sentence; shadowMessage gives
        // null while no alert exists.
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.routerPasswordSentToChargerSentence)
                .equals(HomeChargerSteps.shadowMessage(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals("PrairieHome", _charger.getRouterSsid());
        assertEquals("prairie-2024", _charger.getRouterPasscode());
        // The phone ends back on the home network.
        HomeChargerSteps.waitFor(air, () -> "PrairieHome".equals(air.currentSsid()));
    }
}
