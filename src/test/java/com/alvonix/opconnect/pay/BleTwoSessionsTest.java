package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.StationChargingSessions;
import com.alvonix.stubs.centralsystem.CentralSystemStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.List;

// The driver starts a second Bluetooth session at the other connector of the same station: each session has its own
// idTag from the back office, is stored by the app and reaches the central system with its meter start and time.
@RunWith(RobolectricTestRunner.class)
public class BleTwoSessionsTest extends BleChargingTest {
    @Test
    public void twoSessionsAtOneStationAreEachStoredAndReportedUnderTheirOwnIdTag() {
        MainActivity main = ChargingSteps.openStationList();
        ChargingSteps.tapStation(main, "5601");
        ChargingSteps.accept(main);
        ChargingSteps.waitForStarted();
        // From the active sessions, this opens the station list again for the second start.
        TestApp.click(main, R.id.addNewChargingSessionButton);
        // Same station again; the first session holds one connector, so this start goes to the
        // other.
        ChargingSteps.tapStation(main, "5601");
        ChargingSteps.accept(main);
        ChargingSteps.waitForStarted();

        List<StationChargingSessions> stored = ObjectBox.get().boxFor(StationChargingSessions.class).query().build().find();
        assertEquals(2, stored.size());
        // Each session has its own idTag in the app's store, as it does at the central system.
        assertNotEquals(stored.get(0).idTag, stored.get(1).idTag);
        List<CentralSystemStandIn.Transaction> transactions = TestApp.centralSystem.getTransactions();
        assertEquals(2, transactions.size());
        for (CentralSystemStandIn.Transaction transaction : transactions) {
            assertEquals(100000, transaction.meterStart);   // the station's meter register, in Wh
            // The start time must parse as an ISO-8601 instant from the last 600 s (ten minutes);
            // the message shows the raw value on failure.
            assertTrue(transaction.startTimestamp, Instant.parse(transaction.startTimestamp).isAfter(Instant.now().minusSeconds(600)));
        }
        assertNotEquals(transactions.get(0).idTag, transactions.get(1).idTag);
    }
}
