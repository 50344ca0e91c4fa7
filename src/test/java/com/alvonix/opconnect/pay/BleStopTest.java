package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.centralsystem.CentralSystemStandIn;
import com.syrorex.ble.ConnectorStateEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// A Bluetooth session is stopped from the active sessions: the station stops charging, the driver is asked to
// unplug, and the stop with the station's meter reading and the session's readings are reported to the central system.
@RunWith(RobolectricTestRunner.class)
public class BleStopTest extends BleChargingTest {
    @Test
    public void aBluetoothSessionIsStoppedFromTheActiveSessions() {
        MainActivity main = ChargingSteps.openStationList();
        ChargingSteps.tapStation(main, "5601");
        ChargingSteps.accept(main);
        ChargingSteps.waitForStarted();
        // the Stop button reaches the station once the phone sees it charging nearby
        ChargingSteps.waitLong(() -> new NearbyChargingStationService().getChargingStationSize() > 0);

        // Kept so the wait below can tell the disconnect prompt from any earlier dialog.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        ChargingSteps.stopFirstSession(main);
        // Compared by identity: any newer dialog is taken as the disconnect prompt.
        ChargingSteps.waitLong(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertTrue(TestApp.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("Please disconnect your vehicle from the station."));

        ChargingSteps.waitLong(() -> ChargingSteps.onTop(SelectChargingStationFragment.class));
        // The list coming back does not show that the stop was reported, so the stop timestamp is
        // waited for separately.
        ChargingSteps.waitLong(() -> TestApp.centralSystem.getTransactions().get(0).stopTimestamp != null);
        CentralSystemStandIn.Transaction transaction = TestApp.centralSystem.getTransactions().get(0);
        assertNotNull(transaction.meterStop);
        assertTrue(transaction.meterStop >= transaction.meterStart);
        // The station's own connector state confirms that charging stopped, not just the app's
        // screen.
        assertEquals(ConnectorStateEnum.IDLE_STATE, hebron.connectorState(0));
        // then the readings the station kept of the session (one a minute)
        ChargingSteps.waitLong(() -> transaction.energyProfileReadings >= 0);
        // A single reading from this short session.
        assertEquals(1, transaction.energyProfileReadings);
    }
}
