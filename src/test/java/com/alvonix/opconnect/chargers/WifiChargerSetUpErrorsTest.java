/*
 * Runs one set-up flow through five failing cases in a row, against a charger stub served locally
 * and a simulated Wi-Fi air that holds the home router and one charger hotspot. After each failure
 * the test returns to the scan screen before the next case, either through My chargers or by
 * stepping back. The stubs are started before each test and stopped after it, with the charger
 * stopped first.
 */
package com.alvonix.opconnect.chargers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

// Where setting up a WattagePoint charger stops: a code that names no charger, a code the back office does not know,
// a code that is not the charger's (serial mismatch), a router password too short or wrong, a charger out of reach.
@RunWith(RobolectricTestRunner.class)
public class WifiChargerSetUpErrorsTest {

    private ChargerHotspotServer _charger;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        // The URL is read back from the started server rather than built here; the serial given,
        // WPS100877, is what makes only the codes with WPS100234 mismatch below.
        _charger = new ChargerHotspotServer("WPS100877", "2.4.1", "WP-L2-40", "PrairieHome").start(0);
        // Set in every setUp because each test gets a new server and so a new URL; it must follow
        // start for getUrl to be known.
        System.setProperty(WattagePointApi.CHARGER_HOTSPOT_URL_PROPERTY, _charger.getUrl());
    }

    @After
    public void tearDown() {
        _charger.stop();
        TestApp.stopStandIns();
    }

    @Test
    public void theSetUpStopsOnAWrongCodeChargerOrPassword() {
        // Only WP-100877's hotspot is put in reach, which the last case needs: a code for
        // WP-100234 names a hotspot the air does not offer. The router password prairie-2024 is
        // the one the wrong password below differs from.
        WifiAir air = new WifiAir("PrairieHome", "prairie-2024").inReach("WP-100877", "wattage-877");
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.click(main, R.id.setUpNewChargerButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);

        // A code that names no charger (text where the parser reads a number)
        HomeChargerSteps.scanNewCharger(main, "https://charge.example/s?Serial=WPS000999");
        // Asserted at once, without the wait the next case uses for its back-office answer.
        assertEquals(main.getString(R.string.stationNotFoundPhrase), ShadowToast.getTextOfLatestToast());
        // Cleared because the next case waits for this same phrase, and a leftover toast would
        // meet that wait at once.
        ShadowToast.reset();
        // Back to My chargers and into the set-up again, so the next code is scanned on a new scan
        // screen.
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment);
        TestApp.click(main, R.id.setUpNewChargerButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);

        // A code the back office does not know
        HomeChargerSteps.scanNewCharger(main, "{\"SerialNo\":\"WPS999999\",\"SSID\":\"WP-999999\",\"Password\":\"wattage-999\"}");
        // The toast follows the back office's answer, hence the wait; the screen stays on the scan
        // fragment instead of moving on to verify.
        TestApp.waitFor(() -> main.getString(R.string.stationNotFoundPhrase).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestApp.topFragment() instanceof SetUpNewChargerFragment);
        // its button stays off: back, and the set-up opened again
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment);
        TestApp.click(main, R.id.setUpNewChargerButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);

        // The code of another charger than the one on this hotspot
        HomeChargerSteps.scanNewCharger(main, "{\"SerialNo\":\"WPS100234\",\"SSID\":\"WP-100877\",\"Password\":\"wattage-877\"}");
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VerifyNewChargerFragment);
        TestApp.click(main, R.id.verifyButton);
        // This waitFor takes the air as well; this test uses it for each wait that follows a
        // verify or connect step.
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.serialNumberScanMismatchSentence).equals(ShadowToast.getTextOfLatestToast()));
        // The button keeps its first label, so pressing it again would not move on to the network
        // list.
        assertEquals(main.getString(R.string.validateSerialNumberPhrase), ((TextView) TestApp.view(main, R.id.verifyButton)).getText().toString());
        // One back press from the verify screen reaches the scan screen, unlike the earlier cases,
        // which went back to My chargers.
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);

        // The right charger, but the router's password is too short, then wrong
        HomeChargerSteps.scanNewCharger(main, "{\"SerialNo\":\"WPS100877\",\"SSID\":\"WP-100877\",\"Password\":\"wattage-877\"}");
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VerifyNewChargerFragment);
        TestApp.click(main, R.id.verifyButton);
        TextView verify = TestApp.view(main, R.id.verifyButton);
        // The matching serial turns the button's label into the match sentence; the second press
        // of the same button then opens the charger's networks.
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.serialNumberMatchSentence).contentEquals(verify.getText()));
        TestApp.click(main, R.id.verifyButton);
        HomeChargerSteps.waitFor(air, () -> TestApp.screenTexts().contains("PrairieHome"));
        HomeChargerSteps.clickText("PrairieHome");
        View popup = HomeChargerSteps.popup();
        View connect = popup.findViewById(R.id.wifiConnectToNetworkButton);
        ((TextView) popup.findViewById(R.id.wifiPasswordEditText)).setText("pra");
        assertFalse(connect.isEnabled());
        ((TextView) popup.findViewById(R.id.wifiPasswordEditText)).setText("prairie-2023");
        assertTrue(connect.isEnabled());
        // prairie-2023 is not the air's prairie-2024, so joining fails: the charger keeps no home
        // SSID and the app stays on the network screen.
        TestApp.tap(connect);
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.unableToConnectChargerSentence).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(_charger.getHomeSsid());
        assertTrue(TestApp.topFragment() instanceof WifiConnectionFragment);

        // A charger whose hotspot is out of reach
        main.onBackPressed();
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SetUpNewChargerFragment);
        // A well-formed code whose SSID WP-100234 is not in the air, so verifying ends with the
        // unable-to-scan toast and not with a mismatch.
        HomeChargerSteps.scanNewCharger(main, "{\"SerialNo\":\"WPS100234\",\"SSID\":\"WP-100234\",\"Password\":\"wattage-234\"}");
        TestApp.waitFor(() -> TestApp.topFragment() instanceof VerifyNewChargerFragment);
        TestApp.click(main, R.id.verifyButton);
        HomeChargerSteps.waitFor(air, () -> main.getString(R.string.unableToScanChargerSentence).equals(ShadowToast.getTextOfLatestToast()));
    }
}
