package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alvonix.manager.UserAccountService;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.objectbox.ActiveSessions;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.profile.scan.SimpleScannerActivity;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The steps of charging with a QR code, as the driver takes them on the Charge tab. */
final class QrSteps {
    /**
     * These outlive each test's back office: endRun fills them and continueBackOffice hands them
     * to the next one.
     */
    private static final Map<String, Integer> _tokens = new HashMap<>();
    private static int _lastTransactionId = 0;

    private QrSteps() {
    }

    /**
     * Each test starts a new back office, while the app keeps its state in statics from one test to the next: its
     * tokens (renewed every 29 minutes) and the transaction ids of the sessions it stopped (ActiveSessionsService).
     * The new back office goes on from the last one (call after startStandIns): it knows the tokens it handed out,
     * and its transaction ids go on from the last one's (an ended session of no account holds the last id).
     */
    static void continueBackOffice() {
        BackOfficeState state = TestApp.backOffice.getState();
        state.tokens.putAll(_tokens);
        // Zero means no earlier run has ended yet, so there is no id to continue from.
        if (_lastTransactionId > 0) {
            BackOfficeState.Session last = new BackOfficeState.Session();
            last.transactionId = _lastTransactionId;
            // With account -1 and start and stop set, the placeholder is an ended session that
            // activeSessions never returns.
            last.accountId = -1;
            last.stationId = 501;
            last.start = 1;
            last.stop = 1;
            state.sessions.add(last);
        }
    }

    /** The seeded driver, logged in, on the Charge tab's "Scan QR Code" screen. */
    static MainActivity driverOnChargeTab() {
        MainActivity main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        main.switchTab(1);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);
        return main;
    }

    /** Taps "Scan QR Code"; the camera reads the text and hands it back to the app. */
    static void scan(MainActivity main, String text) {
        // The camera permission is granted on every scan so that the tap opens the scanner
        // activity asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestApp.click(main, R.id.qrCodeAuthButton);
        // The scanner is started for a result. The test plays its part by returning the text with
        // RESULT_OK.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), asked.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(SimpleScannerActivity.SCAN_RESULT, text);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
        TestApp.idle();
    }

    /** Scans the station's code and waits for its start screen, with the rate shown and the buttons on. */
    static void scanStation(MainActivity main, int radioId, int port) {
        scan(main, "https://ambu.example/charge?RadioId=" + radioId + "&PortNum=" + port);
        // A rate of just "Rate: " means the plan text has not been filled in yet.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof StartChargingSessionFragment
                && !"Rate: ".equals(((TextView) TestApp.view(main, R.id.currentChargeRate)).getText().toString())
                && TestApp.view(main, R.id.cancelButton).isEnabled());
    }

    /** Presses Accept (or Accept throttled) and waits for the answer: success or a refusal. */
    static List<String> accept(MainActivity main, int button) {
        TestApp.click(main, button);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AcceptPaymentFragment
                && TestApp.view(main, R.id.statusIcon).getVisibility() == android.view.View.VISIBLE);
        return TestApp.screenTexts();
    }

    /** Starts a session at the station's connector: scan, Accept, success. */
    static void startSession(MainActivity main, int radioId, int port) {
        scanStation(main, radioId, port);
        accept(main, R.id.acceptButton);
    }

    /**
     * Ends the test's run of the app: the sessions it still lists (ActiveSessionsService keeps them in a static list
     * besides the store) and the ratings it still holds go, as the app's logout leaves them; the driver logs out.
     */
    static void endRun() {
        ActiveSessionsService sessions = new ActiveSessionsService();
        for (ActiveSessions row : sessions.queryForActiveSessionList()) {
            sessions.removeFromActiveSessionList(row.radioId, row.connectorId);
        }
        new SessionRatingModel().userLoggedOff();
        new UserAccountService().logOut();
        TestApp.closeMain();
        BackOfficeState state = TestApp.backOffice.getState();
        // The state is collected last, so tokens and transaction ids from the whole run are kept.
        _tokens.putAll(state.tokens);
        for (BackOfficeState.Session session : state.sessions) {
            // The highest id is kept across runs, including the placeholder session's own id.
            _lastTransactionId = Math.max(_lastTransactionId, session.transactionId);
        }
    }

    /** The driver's sessions in the back office that are still running. */
    static List<BackOfficeState.Session> activeSessions() {
        List<BackOfficeState.Session> active = new ArrayList<>();
        for (BackOfficeState.Session s : TestApp.backOffice.getState().sessions) {
            // 101 is the seeded driver's account; other accounts and the placeholder session are
            // left out.
            if (s.isActive() && s.accountId == 101) {
                active.add(s);
            }
        }
        return active;
    }

    /** Waits for a dialog other than the given one (the map's notice is shown at the start). */
    static Dialog newDialog(Dialog before) {
        // The comparison is by identity, so the earlier dialog shown again does not count as new.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The rating checker looks every 2 seconds: no popup comes up meanwhile. */
    static void noPopupFor(int seconds) {
        Dialog before = ShadowDialog.getLatestDialog();
        // The multiplication is done in long so that a large seconds value cannot overflow int.
        // Five seconds, for example, spans two of the checker's 2-second rounds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling lets the checker's posted rounds run during the wait.
            TestApp.idle();
            assertSame(before, ShadowDialog.getLatestDialog());
        }
    }
}
