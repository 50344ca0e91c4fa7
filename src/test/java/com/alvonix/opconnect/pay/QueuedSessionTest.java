package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.centralsystem.CentralSystemStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.List;

// Charging over Bluetooth while the back office can't be reached: the session is kept, and once the back office is
// reachable again AsyncBackOfficeCommunicationService hands it on. A session started and stopped offline goes to the
// central system as one saved transaction; a session started offline has its start sent as StartTransaction.
@RunWith(RobolectricTestRunner.class)
public class QueuedSessionTest extends BleChargingTest {
    private int backOfficePort;

    @Test
    public void sessionsMadeOfflineAreSentOnceTheBackOfficeIsReachable() throws Exception {
        MainActivity main = ChargingSteps.openStationList();
        // The port is kept so the restarted back office listens where the app already points.
        backOfficePort = URI.create(TestApp.backOffice.getUrl()).getPort();

        // started and stopped offline
        startOffline(main);
        ChargingSteps.waitLong(() -> new NearbyChargingStationService().getChargingStationSize() > 0);
        // The last alert is captured before the stop, so the wait below can tell when a new one
        // appears.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        ChargingSteps.stopFirstSession(main);
        ChargingSteps.waitLong(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ChargingSteps.waitLong(() -> ChargingSteps.onTop(SelectChargingStationFragment.class)
                && !ChargingSessionCommunication.isCommActive());
        // Nothing reached the central system while the back office was down.
        assertTrue(TestApp.centralSystem.getOperations().isEmpty());

        backOfficeIsBack();
        ChargingSteps.waitLong(() -> !TestApp.centralSystem.getSavedTransactions().isEmpty());
        JSONObject saved = new JSONObject(TestApp.centralSystem.getSavedTransactions().get(0));
        assertEquals(5601, saved.getInt("StationId"));
        assertEquals(101, saved.getInt("UserId"));
        // The saved transaction carries TransactionId -1, and no StartTransaction is sent for it.
        assertEquals(-1, saved.getInt("TransactionId"));
        assertTrue(TestApp.centralSystem.getTransactions().isEmpty());

        // started offline, still charging
        startOffline(main);
        backOfficeIsBack();
        ChargingSteps.waitLong(() -> !TestApp.centralSystem.getTransactions().isEmpty());
        List<CentralSystemStandIn.Transaction> transactions = TestApp.centralSystem.getTransactions();
        assertEquals("OC5601", transactions.get(0).chargeBoxIdentity);
        assertEquals(Integer.valueOf(101), TestApp.backOffice.getState().idTags.get(transactions.get(0).idTag));
        // The second session is still charging, so only its start is sent.
        assertFalse(TestApp.centralSystem.getOperations().contains("StopTransaction OC5601"));
    }

    // The back office goes away; the driver picks the station (the app finds it unreachable) and starts charging.
    private void startOffline(MainActivity main) {
        // The back office stops before the tap, so the start screen finds it unreachable and shows
        // the no-internet rate.
        TestApp.backOffice.stop();
        ChargingSteps.tapStation(main, "5601");
        TestApp.waitFor(() -> ChargingSteps.onTop(StartChargingSessionFragment.class)
                && TestApp.view(main, R.id.acceptButton).isEnabled());
        assertFalse(OpConnectApplication.getBackOfficeIsReachable());
        assertTrue(TestApp.screenTexts().contains("Rate: " + main.getString(R.string.noInternetRatePlanSentence)));
        TestApp.click(main, R.id.acceptButton);
        ChargingSteps.waitForStarted();
    }

    // The back office is up again: the reachability monitor's next check finds it, and the upload thread's next
    // round sends what was kept.
    private void backOfficeIsBack() throws Exception {
        TestApp.backOffice.start(backOfficePort);
        // The monitor must first see the back office reachable. Only then is the upload thread
        // woken for its round.
        ChargingSteps.wake("BackOffMon");
        ChargingSteps.waitLong(OpConnectApplication::getBackOfficeIsReachable);
        ChargingSteps.wake("BackOffComm");
    }
}
