package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.ActiveSessions;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

// The active sessions screen on the Charge tab: a QR session's figures from the back office, and stopping it.
@RunWith(RobolectricTestRunner.class)
public class ActiveSessionsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        QrSteps.continueBackOffice();
    }

    @After
    public void tearDown() {
        QrSteps.endRun();
        TestApp.stopStandIns();
    }

    @Test
    public void theSessionShowsItsFiguresAndStopEndsIt() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.startSession(main, 5601, 1);
        // Idling the main looper for 15 seconds lets delayed main-thread work run before the row
        // is read.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        List<String> row = sessionRow(main);
        // The row's first text names the station and the connector passed to startSession: 5601
        // and 1.
        assertEquals("OC5601, 1", row.get(0));
        assertTrue(row.toString(), row.containsAll(List.of("30.0 Amps", "240 V", "CA$1.05", "Stop charging")));

        // The dialog showing before the tap is kept so newDialog can tell the disconnect prompt
        // apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        TestApp.tap(stopButton(main));
        AlertDialog disconnect = (AlertDialog) QrSteps.newDialog(before);
        assertEquals("Please disconnect your vehicle from the station.", shadowOf(disconnect).getMessage().toString());
        BackOfficeState.Session ended = TestApp.backOffice.getState().sessions.get(TestApp.backOffice.getState().sessions.size() - 1);
        assertTrue(ended.stop > 0 && ended.cost >= 1.05f);

        TestApp.tap(disconnect.getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);
        assertEquals(0, ObjectBox.get().boxFor(ActiveSessions.class).query().build().find().size());
    }

    @Test
    public void aStopTheBackOfficeRefusesKeepsTheSession() {
        MainActivity main = QrSteps.driverOnChargeTab();
        QrSteps.startSession(main, 5601, 2);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        sessionRow(main);
        // the session already ended at the station: the back office no longer knows it as running
        QrSteps.activeSessions().get(0).stop = System.currentTimeMillis();

        TestApp.tap(stopButton(main));
        // Waits for any toast, then checks that the refusal's status, 404, leads its text in
        // brackets.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("[404] Sorry, there was a network problem. Please try again.", ShadowToast.getTextOfLatestToast());
        // The button is enabled again once the refusal is handled; the screen stays on top and
        // exactly one session remains stored.
        TestApp.waitFor(() -> stopButton(main).isEnabled());
        assertTrue(TestApp.topFragment() instanceof ActiveSessionsFragment);
        assertEquals(1, ObjectBox.get().boxFor(ActiveSessions.class).query().build().find().size());
    }

    /** Waits for the active sessions screen to show the first session's figures from the back office. */
    private static List<String> sessionRow(MainActivity main) {
        // Waiting for the text "Amps" keeps the row from being read before the back office figures
        // fill it.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ActiveSessionsFragment
                && TestApp.screenTexts().toString().contains("Amps"));
        ListView list = TestApp.view(main, R.id.activeSessionsListView);
        // Only the list's first child is read, so these tests expect the session in the first row.
        return TestApp.visibleTexts(list.getChildAt(0));
    }

    /**
     * Looks up the first row's stop button on every call instead of keeping a view, so a polling
     * wait always checks the row the list currently shows.
     */
    private static View stopButton(MainActivity main) {
        ListView list = TestApp.view(main, R.id.activeSessionsListView);
        return list.getChildAt(0).findViewById(R.id.activeSessionsStopButton);
    }
}
