package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.centralsystem.CentralSystemStandIn;
import com.alvonix.stubs.charger.BleCharger;
import com.syrorex.ble.ConnectorStateEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

// Starting a session at a Bluetooth station: the back office authorizes the driver, the station starts the session
// once the car is plugged in, and the start is reported to the central system over SOAP.
@RunWith(RobolectricTestRunner.class)
public class BleStartTest extends BleChargingTest {
    private BleCharger motel;

    @Before
    public void startMotel() throws Exception {
        // One connector; 5608 is also the name the test taps in the station list.
        motel = new BleCharger(5608, "0C:5A:00:00:56:08", 1);    // MOTEL-01, where the driver is blocked
    }

    @After
    public void closeMotel() {
        motel.close();
    }

    @Test
    public void aDeniedStartFailsAndAnAuthorizedOneStartsAndIsReportedToTheCentralSystem() {
        MainActivity main = ChargingSteps.openStationList();

        ChargingSteps.tapStation(main, "5608");
        ChargingSteps.accept(main);
        // Waits for both the retry button and the end of station communication, so the connector
        // check below sees the final state.
        ChargingSteps.waitLong(() -> TestApp.view(main, R.id.selectAnotherButton).isShown()
                && !ChargingSessionCommunication.isCommActive());
        List<String> failed = TestApp.screenTexts();
        // The failure heading is shown upper-cased, so the resource string is compared after
        // toUpperCase.
        assertEquals(main.getString(R.string.itDidntWorkPhrase).toUpperCase(), failed.get(0));
        assertTrue(failed.toString(), failed.contains(main.getString(R.string.authorizationDeniedBlockedUserSentence)));
        assertEquals(ConnectorStateEnum.IDLE_STATE, motel.connectorState(0));

        TestApp.click(main, R.id.selectAnotherButton);
        ChargingSteps.tapStation(main, "5601");
        ChargingSteps.accept(main);
        ChargingSteps.waitLong(() -> TestApp.screenTexts().contains(main.getString(R.string.successExclaimLabel)));
        assertEquals(List.of("Success!", "Your charging session has started.", "Charging has started. Thank you!"),
                TestApp.screenTexts());
        assertEquals(ConnectorStateEnum.CHARGING_STATE, hebron.connectorState(0));

        List<CentralSystemStandIn.Transaction> transactions = TestApp.centralSystem.getTransactions();
        // A single transaction shows that the denied attempt was never reported.
        assertEquals(1, transactions.size());
        assertEquals("OC5601", transactions.get(0).chargeBoxIdentity);
        // The idTag sent to the central system must be one the back office issued, mapped there to
        // 101.
        assertEquals(Integer.valueOf(101), TestApp.backOffice.getState().idTags.get(transactions.get(0).idTag));
        assertEquals(1, transactions.get(0).connectorId);

        ChargingSteps.waitForStarted();
        List<String> active = TestApp.screenTexts();
        // The active sessions row names station 5601 and connector 1.
        assertEquals("5601, 1", active.get(0));
        assertTrue(active.toString(), active.contains(main.getString(R.string.bluetoothSessionPhrase)));
    }
}
