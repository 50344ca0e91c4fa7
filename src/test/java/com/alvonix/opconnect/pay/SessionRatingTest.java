/*
 * Robolectric tests of the rating popup that follows a finished QR session on the Charge tab.
 * setUp and tearDown carry tokens and transaction ids across tests through QrSteps, just as the QR
 * charging tests do. finishSession starts a session by scanning, stops it from the active sessions
 * list through the disconnect dialog, and returns the next dialog, which is the rating popup. The
 * tests set stars, pick a problem and type a comment, then press Submit or Not now. They check
 * what reaches the back office's ratings and that no further popup comes up.
 */
package com.alvonix.opconnect.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

// Rating a finished charging session: the popup that comes up on the Charge tab once a session has ended.
@RunWith(RobolectricTestRunner.class)
public class SessionRatingTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        // Keeps the new back office's transaction ids going on from the last test's, so the rated
        // session's id follows the app's earlier ones.
        QrSteps.continueBackOffice();
    }

    @After
    public void tearDown() {
        QrSteps.endRun();
        TestApp.stopStandIns();
    }

    @Test
    public void lowRatingSendsTheProblemAndComment() {
        MainActivity main = QrSteps.driverOnChargeTab();
        Dialog popup = finishSession(main, 5601, 1);
        List<String> texts = TestApp.visibleTexts(popup.getWindow().getDecorView());
        assertEquals("Enjoy charging with Ambu Energy?", texts.get(0));
        assertTrue(texts.get(1), texts.get(1).startsWith("Tap a star to rate OC5601 at Hebron Main Street on "));
        // The problem dropdown stays hidden until a low rating is given.
        assertFalse(texts.toString(), problems(popup).isShown());

        stars(popup, 2);
        assertTrue(problems(popup).isShown());
        // Picking the problem at position 4 shows the free-text comment field, and position 4 is
        // also the ratingIssueId that is sent.
        problems(popup).setSelection(4);
        TestApp.idle();
        EditText comment = popup.findViewById(R.id.rateChargeSessionSomethingElseEditText);
        assertTrue(comment.isShown());
        comment.setText("The cable was frayed");
        TestApp.tap(popup.findViewById(R.id.rateChargeSessionSubmitRate));
        TestApp.waitFor(() -> !popup.isShowing());

        BackOfficeState.Rating rating = TestApp.backOffice.getState().ratings.get(0);
        assertEquals(2, rating.rating);
        assertEquals(4, rating.ratingIssueId);
        assertEquals("The cable was frayed", rating.reason);
        // The rating carries the transaction id of the session just stopped, which is the newest
        // in the back office.
        assertEquals(lastSession().transactionId, rating.transactionId);
        // The checker looks every 2 seconds, so 3 seconds without a new dialog shows the rated
        // session is not asked about again.
        QrSteps.noPopupFor(3);
    }

    @Test
    public void highRatingDropsTheProblem() {
        MainActivity main = QrSteps.driverOnChargeTab();
        Dialog popup = finishSession(main, 5609, 2);
        stars(popup, 3);
        // A problem picked at 3 stars is dropped once the rating rises to 5, so the submission
        // sends issue 0 and an empty reason.
        problems(popup).setSelection(1);
        stars(popup, 5);
        assertFalse(problems(popup).isShown());
        TestApp.tap(popup.findViewById(R.id.rateChargeSessionSubmitRate));
        // Waits on the back office and not on the dialog, because the rating is sent after the
        // tap.
        TestApp.waitFor(() -> !TestApp.backOffice.getState().ratings.isEmpty());

        BackOfficeState.Rating rating = TestApp.backOffice.getState().ratings.get(0);
        assertEquals(5, rating.rating);
        assertEquals(0, rating.ratingIssueId);
        assertEquals("", rating.reason);
    }

    @Test
    public void notNowSendsNothingAndTheNextSessionIsAskedAbout() {
        MainActivity main = QrSteps.driverOnChargeTab();
        Dialog first = finishSession(main, 5601, 2);
        TestApp.tap(first.findViewById(R.id.rateChargeSessionNotNow));
        assertFalse(first.isShowing());

        // A second finished session still brings a popup, so Not now on the first does not stop
        // later ones.
        Dialog second = finishSession(main, 5609, 1);
        assertTrue(TestApp.visibleTexts(second.getWindow().getDecorView()).get(1).startsWith("Tap a star to rate OC5609 at Bismarck"));
        TestApp.tap(second.findViewById(R.id.rateChargeSessionNotNow));
        // Neither Not now sent a rating.
        assertTrue(TestApp.backOffice.getState().ratings.isEmpty());
    }

    @Test
    public void aRefusedStartIsNotRated() {
        MainActivity main = QrSteps.driverOnChargeTab();
        // Station 5603 refuses the start, so no session exists to be rated.
        QrSteps.scanStation(main, 5603, 1);
        QrSteps.accept(main, R.id.acceptButton);
        TestApp.click(main, R.id.selectAnotherButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);
        QrSteps.noPopupFor(3);
    }

    /** Starts a session at the station, stops it on the active sessions screen, and waits for the rating popup. */
    private static Dialog finishSession(MainActivity main, int radioId, int port) {
        QrSteps.startSession(main, radioId, port);
        // Fifteen virtual seconds let the success screen move to the active sessions list. The
        // "Amps" text shows that the row's live details have loaded.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ActiveSessionsFragment
                && TestApp.screenTexts().toString().contains("Amps"));
        ListView list = TestApp.view(main, R.id.activeSessionsListView);
        // The current dialog is captured before the tap, so newDialog waits for the disconnect
        // dialog and not for one shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        TestApp.tap(list.getChildAt(0).findViewById(R.id.activeSessionsStopButton));
        AlertDialog disconnect = (AlertDialog) QrSteps.newDialog(before);
        // The positive button confirms the stop, and the app then returns to station selection.
        TestApp.tap(disconnect.getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof SelectChargingStationFragment);
        // The first dialog after the disconnect dialog is the rating popup.
        return QrSteps.newDialog(disconnect);
    }

    private static void stars(Dialog popup, int stars) {
        ((RatingBar) popup.findViewById(R.id.rateChargeSessionRatingBar)).setRating(stars);
        // Idling lets the work posted by the rating bar's change run, such as showing or hiding
        // the problem dropdown.
        TestApp.idle();
    }

    private static Spinner problems(Dialog popup) {
        return popup.findViewById(R.id.rateChargeSessionBadRatingDropdownSpinner);
    }

    private static BackOfficeState.Session lastSession() {
        List<BackOfficeState.Session> sessions = TestApp.backOffice.getState().sessions;
        // Takes the last entry of the back office's session list as the session just finished.
        return sessions.get(sessions.size() - 1);
    }
}
