package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.charger.BleCharger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

// The Charge tab lists the Bluetooth stations near the phone; a private one the driver may not use leads to its
// site administrator, any other to its start screen with the rate plan from the back office.
@RunWith(RobolectricTestRunner.class)
public class NearbyStationsTest extends BleChargingTest {
    private BleCharger coop;

    @Before
    public void startCoop() throws Exception {
        // The only station this class adds; the tests expect a second station, 5601, to be listed
        // alongside it.
        coop = new BleCharger(5605, "0C:5A:00:00:56:05", 1);     // COOP-01, members only
        // Private access is what grays this station's button and sends a tap on it to the site
        // administrator instead of the start screen.
        coop.setPrivateAccess(true);
    }

    @After
    public void closeCoop() {
        // The test closes the charger itself to end its advertising; this runs however the test
        // ends.
        coop.close();
    }

    @Test
    public void nearbyStationsAreListedAndAPrivateOneLeadsToItsSiteAdministrator() {
        MainActivity main = ChargingSteps.openStationList();
        // Both buttons must exist before their colors are read.
        TestApp.waitFor(() -> ChargingSteps.stationButton(main, "5601") != null && ChargingSteps.stationButton(main, "5605") != null);
        assertEquals(Color.WHITE, ChargingSteps.stationButton(main, "5601").getCurrentTextColor());
        assertEquals(Color.GRAY, ChargingSteps.stationButton(main, "5605").getCurrentTextColor());

        ChargingSteps.tapStation(main, "5605");
        TestApp.waitFor(() -> ChargingSteps.onTop(ContactSiteAdminFragment.class));
        List<String> admin = TestApp.screenTexts();
        assertEquals("5605", admin.get(0));
        assertTrue(admin.get(1), admin.get(1).startsWith("This station is private."));
        TestApp.click(main, R.id.siteAdminOkButton);
        TestApp.waitFor(() -> ChargingSteps.onTop(SelectChargingStationFragment.class));

        // the private station stops advertising: once it has aged out, the list shows the other one, once
        coop.close();
        ListView list = TestApp.view(main, R.id.chargingStationList);
        // Counting 5601 checks that once 5605 has gone, the refreshed list holds 5601 exactly
        // once.
        ChargingSteps.waitLong(() -> !TestApp.visibleTexts(list).contains("5605")
                && Collections.frequency(TestApp.visibleTexts(list), "5601") == 1);

        ChargingSteps.tapStation(main, "5601");
        // The rate text is read only once Accept is enabled.
        TestApp.waitFor(() -> ChargingSteps.onTop(StartChargingSessionFragment.class)
                && TestApp.view(main, R.id.acceptButton).isEnabled());
        List<String> start = TestApp.screenTexts();
        assertEquals("5601", start.get(0));
        assertTrue(start.toString(), start.contains("Rate: $0.30 per kWh plus $1.00 per session.\nPlus 5% tax."));
    }
}
