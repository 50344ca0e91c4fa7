/*
 * Robolectric tests drive the main activity through QR scans on the Charge tab and check the
 * results in three places: the on-screen texts, the back office's session and queue state, and the
 * local ObjectBox store. Each test starts from QrSteps.driverOnChargeTab, scans with scanStation
 * (radio id and port) or scan (raw code content), then presses a button through QrSteps.accept,
 * which returns the texts of the answer screen. Screens that change after delayed work are
 * followed with TestApp.waitFor or by advancing the main looper.
 */
package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alvonix.api.data.BarCardScanner;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.ActiveSessions;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.profile.BillingCardFragment;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

// Charging by scanning a station's QR code on the Charge tab: Accept, Accept throttled, Cancel, and the refusals.
@RunWith(RobolectricTestRunner.class)
public class QrChargingTest {

    /**
     * The calls after startStandIns need what it starts, so every test begins with a reachable
     * back office that is told to continue.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        QrSteps.continueBackOffice();
    }

    /**
     * Tears down in the reverse order of setUp: the QrSteps run ends before startStandIns'
     * services are stopped.
     */
    @After
    public void tearDown() {
        QrSteps.endRun();
        TestApp.stopStandIns();
    }

    @Test
    public void acceptStartsASessionAndOpensTheActiveSessions() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.scanStation(main, 5601, 2);
        List<String> start = TestApp.screenTexts();
        // The rate is matched as one whole text, newline and tax line included; a plain station
        // keeps the throttled button hidden.
        assertTrue(start.toString(), start.contains("Rate: CA$0.30 per kWh plus CA$1.00 per session.\nPlus 5% tax."));
        assertEquals(View.GONE, TestApp.view(main, R.id.acceptThrottleButton).getVisibility());

        // Compared as an exact ordered list, so any added or reordered text on the success screen
        // fails this test.
        List<String> answer = QrSteps.accept(main, R.id.acceptButton);
        assertEquals(List.of("Success!", "Your charging session has started.", "Please plug in to start charging."), answer);
        BackOfficeState.Session session = QrSteps.activeSessions().get(0);
        // Radio id 5601 scanned here shows up in the back office as station 501 on connector 2, so
        // the two ids are not the same number.
        assertEquals(501, session.stationId);
        assertEquals(2, session.connector);
        assertFalse(session.throttled);
        // The local row keeps the scanned radio id, not the station id, and is flagged as a
        // QR-started session.
        ActiveSessions row = ObjectBox.get().boxFor(ActiveSessions.class).query().build().find().get(0);
        assertEquals(5601, row.radioId);
        assertTrue(row.isQRSession);

        // No click follows the success screen; advancing the looper 15 seconds lets its delayed
        // move to the active sessions list run.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ActiveSessionsFragment);
    }

    @Test
    public void acceptThrottledStartsAThrottledSession() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.scanStation(main, 5606, 1);
        List<String> start = TestApp.screenTexts();
        // Radio 5606 has a time-based rate and a throttling note, and both accept buttons are
        // offered.
        assertTrue(start.toString(), start.contains("Rate: CA$2.00 per hour for first 2 hours, then CA$4.00 per hour afterwards.\n"
                + "Note: Charging at this station may be limited (throttled)."));
        assertTrue(start.toString(), start.containsAll(List.of("Accept", "Accept throttled")));

        // Pressing the throttled button instead of Accept is what makes the back office session
        // throttled, at station 506.
        List<String> answer = QrSteps.accept(main, R.id.acceptThrottleButton);
        assertTrue(answer.toString(), answer.contains("Success!"));
        BackOfficeState.Session session = QrSteps.activeSessions().get(0);
        assertEquals(506, session.stationId);
        assertTrue(session.throttled);
    }

    @Test
    public void cancelGoesBackWithoutCharging() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.scanStation(main, 5601, 1);
        // Cancel must return to the station list without any session being created in the back
        // office.
        TestApp.click(main, R.id.cancelButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);
        assertTrue(QrSteps.activeSessions().isEmpty());
    }

    @Test
    public void refusalsSayWhyAndLeadBack() {
        MainActivity main = QrSteps.driverOnChargeTab();
        // Each pair is radio id and port, matched by index with reasons; for example index 1 scans
        // 5602 on port 2 and expects the station's rejection.
        int[][] stations = {{5603, 1}, {5602, 2}, {5605, 1}, {5608, 1}};
        String[] reasons = {
                "Sorry, authorization denied: the request timed out.",
                "Sorry, authorization denied: the station rejected the request.",
                "Sorry, authorization denied: private access has not been granted yet.",
                "Sorry, authorization denied: you are blocked from this station."};
        for (int i = 0; i < stations.length; i++) {
            QrSteps.scanStation(main, stations[i][0], stations[i][1]);
            List<String> answer = QrSteps.accept(main, R.id.acceptButton);
            assertTrue(answer.toString(), answer.contains("IT DIDN'T WORK"));
            assertTrue(answer.toString(), answer.contains("Your charging session was not started."));
            assertTrue(answer.toString(), answer.contains(reasons[i]));
            assertTrue(answer.toString(), answer.contains("Select another charger"));
            // The return to the station list must finish before the next loop pass scans again.
            TestApp.click(main, R.id.selectAnotherButton);
            TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);
        }
        assertTrue(QrSteps.activeSessions().isEmpty());
    }

    @Test
    public void lowBalanceOffersToAddFunds() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.scanStation(main, 5607, 1);
        // Radio 5607 is refused for a low balance; the same selectAnotherButton id here carries
        // the add-funds offer.
        List<String> answer = QrSteps.accept(main, R.id.acceptButton);
        assertTrue(answer.toString(), answer.contains("Sorry, authorization denied: your balance is too low."));

        assertTrue(answer.toString(), answer.contains("Add funds to your account"));
        TestApp.click(main, R.id.selectAnotherButton);
        // The button switches to tab 3 and its billing card screen, while tab 1 still keeps the
        // station list on top of its own stack, as peekOnTab(1) shows by class name.
        TestApp.waitFor(() -> MainActivity.getCurrentTab() == 3 && TestApp.topFragment() instanceof BillingCardFragment);
        TestApp.waitFor(() -> SelectChargingStationFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(1)));
    }

    @Test
    public void reservedStationOffersTheQueue() {
        MainActivity main = QrSteps.driverOnChargeTab();
        // Someone else is first in the queue: the scan leads to the queue, and the driver joins it.
        QrSteps.scan(main, "https://ambu.example/charge?RadioId=5604&PortNum=1");
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ReservationFragment);
        TestApp.click(main, R.id.reservationQueueButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ReservationStatusFragment);
        // The queue of the location at index 1 now holds two entries, with the driver appended
        // after the one already waiting.
        assertEquals(List.of("morgan@ambu.example", "driver@ambu.example"), TestApp.backOffice.getState().locations.get(1).queue);
        // The status screen goes back to the station list on its own once 15 seconds of looper
        // time pass.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);

        // Not yet the driver's turn: refused, with the queue offered.
        QrSteps.scanStation(main, 5604, 1);
        List<String> answer = QrSteps.accept(main, R.id.acceptButton);
        assertTrue(answer.toString(), answer.contains("Sorry, authorization denied: this station is reserved."));
        assertTrue(answer.toString(), answer.contains("Add me to the reservation queue"));
        // On a reserved refusal the same button opens the reservation screen for that location
        // instead of the station list.
        TestApp.click(main, R.id.selectAnotherButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ReservationFragment);
        assertTrue(TestApp.screenTexts().toString(), TestApp.screenTexts().contains("Glen Ullin Travel Center"));
    }

    @Test
    public void aBackOfficeOutOfReachFailsTheStart() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.scanStation(main, 5601, 1);
        // Stopping the back office after the scan but before Accept makes only the start request
        // fail, which shows both the answer text and a network toast.
        TestApp.backOffice.stop();
        List<String> answer = QrSteps.accept(main, R.id.acceptButton);
        assertTrue(answer.toString(), answer.contains("Sorry, authorization failed. Please try again."));
        assertEquals("Sorry, there was a network problem. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOpConnectChargersOwnCodeOpensItsStation() {
        MainActivity main = QrSteps.driverOnChargeTab();
        // The code here is JSON rather than a link; the scanner still yields radio id 5601 from
        // it.
        QrSteps.scan(main, "{\"serialnumber\":\"OPC5601\",\"stationid\":5601,\"passcode\":\"ohpstto0852\"}");
        // Waits for the start screen to be on top and for Cancel to be enabled.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof StartChargingSessionFragment
                && TestApp.view(main, R.id.cancelButton).isEnabled());
        assertEquals(5601, BarCardScanner.getParsedRadioId());
    }

    @Test
    public void aBluetoothStationIsLookedForWhileTheScreenGoesOn() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.scan(main, "https://ambu.example/charge?RadioId=5602&PortNum=1&Model=BLE_WITH_CELLULAR");
        TestApp.waitFor(() -> TestApp.topFragment() instanceof StartChargingSessionFragment
                && TestApp.view(main, R.id.acceptButton).isEnabled());
        // Checked right after the click, with no wait: the payment screen is shown but its status
        // icon stays hidden.
        TestApp.click(main, R.id.acceptButton);
        // the station is not nearby: while the app looks for it, the screen has no answer yet
        assertTrue(TestApp.topFragment() instanceof AcceptPaymentFragment);
        assertEquals(View.GONE, TestApp.view(main, R.id.statusIcon).getVisibility());
        // Only after waiting does the screen show that the station could not be detected.
        TestApp.waitFor(() -> TestApp.screenTexts().contains(main.getString(R.string.unableToDetectQrCodeBleStation)));
    }

    @Test
    public void unreadableOrUnknownCodesAreReported() {
        MainActivity main = QrSteps.driverOnChargeTab();
        // A link with no radio id is reported at once, so the toast is read without waiting.
        QrSteps.scan(main, "https://ambu.example/charge?Model=OCPP");
        assertEquals("Station not found", ShadowToast.getTextOfLatestToast());
        // Resetting keeps the next check from seeing this toast again.
        ShadowToast.reset();
        // back from the camera's screen, the app resumes and Scan QR Code is on again
        TestApp.leaveAndComeBack();
        // A link of another kind is reported with the same toast.
        QrSteps.scan(main, "https://parking.example/pay?zone=B12");
        assertEquals("Station not found", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        TestApp.leaveAndComeBack();
        // A well-formed link with unknown radio 9999 is only reported after a lookup, so this
        // check waits for the toast, and the station list stays on top.
        QrSteps.scan(main, "https://ambu.example/charge?RadioId=9999&PortNum=1");
        TestApp.waitFor(() -> "Station not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestApp.topFragment() instanceof SelectChargingStationFragment);
    }
}
