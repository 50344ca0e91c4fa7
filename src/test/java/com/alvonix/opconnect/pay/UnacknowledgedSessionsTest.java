package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.TestApp;
import com.syrorex.ble.characteristic.StationIdentity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A session that ended while no phone was near stays on the station, which says so in its advertisement. When the
// driver picks the station, the app reads the session, hands it to the central system as a saved transaction, and
// acknowledges it to the station the next time it talks to it.
@RunWith(RobolectricTestRunner.class)
public class UnacknowledgedSessionsTest extends BleChargingTest {
    @Before
    public void addUnacknowledgedSession() {
        long now = System.currentTimeMillis();
        hebron.addUnacknowledgedSession(1, "AMB00000065", 950, 101, now - 3 * 3600000L, now - 3600000L);
    }

    @Test
    public void aSessionReadFromAStationIsUploadedAndAcknowledged() throws Exception {
        MainActivity main = ChargingSteps.openStationList();
        ChargingSteps.tapStation(main, "5601");

        ChargingSteps.waitLong(() -> !TestApp.centralSystem.getSavedTransactions().isEmpty());
        JSONObject saved = new JSONObject(TestApp.centralSystem.getSavedTransactions().get(0));
        assertEquals(950, saved.getInt("TransactionId"));
        assertEquals(5601, saved.getInt("StationId"));
        assertEquals(2, saved.getInt("ConnectorNum"));
        assertEquals(7.68, saved.getDouble("EnergyUsed"), 0.001);   // two hours at 240 V and 16 A
        assertEquals(101, saved.getInt("UserId"));
        assertEquals(1, hebron.unacknowledged.size());

        ChargingSteps.accept(main);
        ChargingSteps.waitLong(() -> TestApp.screenTexts().contains("Success!"));
        assertTrue(hebron.unacknowledged.isEmpty());
    }

    @Test
    public void aCountAnswerWithoutTheFlagByteKeepsTheFlagOfItsCount() {
        byte[] answer = new StationIdentity(5601, true, (StationIdentity.METER_VALUE_SENDABLE << 12) | 1, 7).valueOf();
        assertTrue(new StationIdentity(answer).areMeterValuesSendable());
        assertEquals(1, new StationIdentity(answer).getUnackSize());
    }
}
