/*
 * Walks one successful set-up from My chargers, against a charger stub that lists two networks and
 * a simulated Wi-Fi air that knows the home router's password. After the scan the back office
 * already holds the charger with its owner; the phone then joins the charger's hotspot to check
 * the serial, and the router credentials reach the charger. A wrong router password is tried
 * before the right one. The flow ends on the schedule screen, whose save marks the charger
 * initialized in the back office.
 */
package com.alvonix.opconnect.chargers;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alvonix.api.WattagePointApi;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.charger.ChargerHotspotServer;
import com.alvonix.stubs.wifi.WifiAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Setting up a new WattagePoint charger from My chargers: its QR code, the serial check over its hotspot,
// the home network chosen from the charger's list, the router password, the commissioning, the schedule.
@RunWith(RobolectricTestRunner.class)
public class WifiChargerSetUpTest {
    /**
     * JSON whose serial matches the charger stub's WPS100877, and whose SSID and password are the
     * hotspot put in reach in the test.
     */
    private static final String QR_CODE = "{\"SerialNo\":\"WPS100877\",\"SSID\":\"WP-100877\",\"Password\":\"wattage-877\"}";

    private ChargerHotspotServer _charger;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        // Neighbours gives the charger a second network, so the test can wait for the list to show
        // more than the home router.
        _charger = new ChargerHotspotServer("WPS100877", "2.4.1", "WP-L2-40", "PrairieHome", "Neighbours").start(0);
        System.setProperty(WattagePointApi.CHARGER_HOTSPOT_URL_PROPERTY, _charger.getUrl());
    }

    @After
    public void tearDown() {
        _charger.stop();
        TestApp.stopStandIns();
    }

    @Test
    public void setsUpANewChargerOnTheHomeNetworkThenItsSchedule() {
        WifiAir air = new WifiAir("PrairieHome", "prairie-2024").inReach("WP-100877", "wattage-877");
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.click(main, R.id.setUpNewChargerButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);

        HomeChargerSteps.scanNewCharger(main, QR_CODE);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VerifyNewChargerFragment);
        // By the verify screen the charger is in the back office under WP100877 with owner account
        // 101, before any Wi-Fi step has run.
        assertTrue(TestApp.screenTexts().containsAll(java.util.List.of("WP100877", "WPS100877")));
        assertEquals(101, homeCharger("WP100877").ownerAccountId);

        // The serial number is checked on the charger, over its hotspot
        TestApp.click(main, R.id.verifyButton);
        TextView verify = TestApp.view(main, R.id.verifyButton);
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.serialNumberMatchSentence).contentEquals(verify.getText()));
        // After the check the phone is on the charger's hotspot.
        assertEquals("WP-100877", air.currentSsid());

        // The networks the charger sees; the home router and its password
        TestApp.click(main, R.id.verifyButton);
        // Waiting for Neighbours too means the charger's network list has loaded, not only the
        // fragment.
        HomeChargerSteps.waitFor(air, () -> TestApp.topFragment() instanceof WifiConnectionFragment
                && TestApp.screenTexts().contains("Neighbours"));
        // a wrong password first: refused, and the right one can follow
        HomeChargerSteps.chooseRouter("prairie-2023");
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.unableToConnectChargerSentence).equals(ShadowToast.getTextOfLatestToast()));
        // The same network is chosen again and the right password typed, which the failed attempt
        // allows.
        HomeChargerSteps.clickText("PrairieHome");
        ((TextView) HomeChargerSteps.popup().findViewById(R.id.wifiPasswordEditText)).setText("prairie-2024");
        TestApp.tap(HomeChargerSteps.popup().findViewById(R.id.wifiConnectToNetworkButton));

        HomeChargerSteps.waitFor(air, () -> TestApp.topFragment() instanceof ChargingScheduleFragment);
        // The charger now holds the router's SSID and password as typed.
        assertEquals("PrairieHome", _charger.getHomeSsid());
        assertEquals("prairie-2024", _charger.getHomePassword());
        // The phone leaves the hotspot and ends up back on the home network.
        HomeChargerSteps.waitFor(air, () -> "PrairieHome".equals(air.currentSsid()));

        // Then its schedule: Anytime, saved, and back to My chargers
        TestApp.waitFor(() -> TestApp.screenTexts().contains("WP100877"));
        // Saving the schedule as it stands is enough for the back office to mark the charger
        // initialized.
        TestApp.click(main, R.id.chargingStationScheduleSaveButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment
                && TestApp.screenTexts().contains("WP100877"));
        assertTrue(homeCharger("WP100877").initialized);
    }
}
