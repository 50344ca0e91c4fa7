package com.alvonix.opconnect.chargers;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.alvonix.ocpp.OcppWebSocketManager;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.profile.OfflineProfileMenuFragment;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.stubs.charger.ChargerOcppServer;
import com.alvonix.stubs.wifi.WifiAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

// Setting up a new OpConnect charger: its QR code (serial number, station id, scrambled hotspot passcode),
// the home router chosen among the phone's nearby networks, then the router's name and password sent to
// the charger in an OCPP DataTransfer over the web socket on its hotspot.
@RunWith(RobolectricTestRunner.class)
public class OpConnectChargerSetUpTest {
    // "ohpstto0852" is the passcode "hotspot5802" as the code holds it (scrambled)
    private static final String QR_CODE = "{\"serialnumber\":\"OPC5802\",\"stationid\":5802,\"passcode\":\"ohpstto0852\"}";

    private ChargerOcppServer _charger;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        _charger = new ChargerOcppServer(5802, "OpConnect_One_L2", 32).start(0);
        System.setProperty(OcppWebSocketManager.CHARGER_WEBSOCKET_URL_PROPERTY, _charger.getUrl());
    }

    @After
    public void tearDown() {
        _charger.stop();
        TestApp.stopStandIns();
    }

    @Test
    public void sendsTheHomeRouterToTheChargerOverItsWebSocket() {
        // Only the home network and "Neighbours" are in reach; the charger's hotspot is not yet.
        WifiAir air = new WifiAir("PrairieHome", "prairie-2024").inReach("Neighbours", null);
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.click(main, R.id.setUpNewChargerButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);
        HomeChargerSteps.scanNewCharger(main, QR_CODE);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VerifyNewChargerOpConnectFragment);
        // Station id 5802 shows as "OC5802", the hotspot name added to the air later, next to
        // serial OPC5802.
        assertTrue(TestApp.screenTexts().containsAll(List.of("OC5802", "OPC5802", main.getString(R.string.proceedLabel))));

        TestApp.click(main, R.id.verifyButton);
        HomeChargerSteps.waitFor(air, () -> TestApp.topFragment() instanceof WifiConnectionOpConnectFragment);
        assertTrue(TestApp.screenTexts().containsAll(List.of("PrairieHome", "Neighbours")));

        // The charger is not powered on yet: its hotspot is out of reach
        HomeChargerSteps.chooseRouter("prairie-2024");
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.phoneCouldNotConnectChargerSentence)
                .equals(HomeChargerSteps.shadowMessage(ShadowAlertDialog.getLatestAlertDialog())));
        // OK dismisses the alert so the router list can be used again.
        TestApp.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Nothing reached the charger while its hotspot was out of reach.
        assertNull(_charger.getRouterSsid());

        // Powered on, it is found; the phone joins its hotspot with the passcode from the code
        air.inReach("OC5802", "hotspot5802");
        HomeChargerSteps.chooseRouter("prairie-2024");
        // Sent: the set-up screens go, back to the profile menu (offline until the back office is seen
        // again, as the phone has just been on the charger's hotspot)
        HomeChargerSteps.waitFor(air, () -> MainActivity.getFragmentTabManager().findFragment(3,
                WifiConnectionOpConnectFragment.class.getName()) == null);
        assertTrue(TestApp.topFragment() instanceof ProfileMenuFragment || TestApp.topFragment() instanceof OfflineProfileMenuFragment);
        assertEquals("PrairieHome", _charger.getRouterSsid());
        assertEquals("prairie-2024", _charger.getRouterPasscode());
        TestApp.waitFor(() -> main.getString(R.string.routerPasswordSentToChargerSentence)
                .equals(HomeChargerSteps.shadowMessage(ShadowAlertDialog.getLatestAlertDialog())));
        // After the router is sent, the back office records the new charger as owned by account
        // 101.
        assertEquals(101, homeCharger("OC5802").ownerAccountId);
    }
}
