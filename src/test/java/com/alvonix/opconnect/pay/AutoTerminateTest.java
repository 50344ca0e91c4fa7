package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.centralsystem.CentralSystemStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The driver unplugs at the station: the app sees the connector it tracks go idle in the station's advertisement
// and ends the session in the background, reporting the stop to the central system.
@RunWith(RobolectricTestRunner.class)
public class AutoTerminateTest extends BleChargingTest {
    @Test
    public void aTrackedConnectorGoingIdleEndsTheSession() {
        MainActivity main = ChargingSteps.openStationList();
        ChargingSteps.tapStation(main, "5601");
        ChargingSteps.accept(main);
        ChargingSteps.waitForStarted();
        // The app can see the connector go idle only once it tracks the station nearby, so
        // unplugging earlier would go unnoticed.
        ChargingSteps.waitLong(() -> new NearbyChargingStationService().getChargingStationSize() > 0);

        // Index 0 is the connector the session runs on, which the central system knows as
        // connectorId 1.
        hebron.unplug(0);

        ChargingSteps.waitLong(() -> TestApp.centralSystem.getTransactions().get(0).stopTimestamp != null);
        CentralSystemStandIn.Transaction transaction = TestApp.centralSystem.getTransactions().get(0);
        assertTrue(transaction.meterStop >= transaction.meterStart);
        ChargingSteps.waitLong(() -> ChargingSteps.onTop(SelectChargingStationFragment.class));
        // The background stop also clears the app's stored active sessions.
        assertEquals(0, new ActiveSessionsService().queryForActiveSessionList().size());
    }
}
