package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alvonix.opconnect.MainActivity;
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
    private static final Map<String, Integer> _tokens = new HashMap<>();

    private QrSteps() {
    }

    /**
     * The app keeps its back-office tokens (static, renewed every 29 minutes) from one test to the next, while each
     * test starts a new back office: it is told the tokens the last one handed out (call after startStandIns).
     */
    static void keepTokens() {
        TestApp.backOffice.getState().tokens.putAll(_tokens);
    }

    /** Notes the tokens the back office handed out (call before stopStandIns). */
    static void rememberTokens() {
        _tokens.putAll(TestApp.backOffice.getState().tokens);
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestApp.click(main, R.id.qrCodeAuthButton);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), asked.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(SimpleScannerActivity.SCAN_RESULT, text);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
        TestApp.idle();
    }

    /** Scans the station's code and waits for its start screen, with the rate shown and the buttons on. */
    static void scanStation(MainActivity main, int radioId, int port) {
        scan(main, "https://ambu.example/charge?RadioId=" + radioId + "&PortNum=" + port);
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

    /** The driver's sessions in the back office that are still running. */
    static List<BackOfficeState.Session> activeSessions() {
        List<BackOfficeState.Session> active = new ArrayList<>();
        for (BackOfficeState.Session s : TestApp.backOffice.getState().sessions) {
            if (s.isActive() && s.accountId == 101) {
                active.add(s);
            }
        }
        return active;
    }

    /** Waits for a dialog other than the given one (the map's notice is shown at the start). */
    static Dialog newDialog(Dialog before) {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
