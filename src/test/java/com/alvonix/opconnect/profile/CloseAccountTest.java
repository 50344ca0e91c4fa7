/*
 * Exercises closing an account from the profile menu against the back office. Each test signs in
 * with its own account and opens the close screen. slideAndPress then drags the slider to its end
 * and answers the confirmation dialog with OK or the neutral button. Results are checked on the
 * back-office record's closed flag, on the app's stored authorization and on the screen that ends
 * on top.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Close account: the card and balance shown, the slide to the end, OK. */
@RunWith(RobolectricTestRunner.class)
public class CloseAccountTest {

    private MainActivity _main;

    /**
     * No activity starts here; each test signs in with the account it needs.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
    }

    @After
    public void tearDown() {
        // Logging out before the activity closes keeps a stored authorization from carrying into
        // the next test.
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void slidingToTheEndAndOkClosesTheAccountAndLogsOut() throws InterruptedException {
        _main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        openCloseAccount();
        // the primary card and the balance the back office holds
        String balance = String.format(java.util.Locale.US, "CA$%.2f", TestApp.account(TestApp.DRIVER_EMAIL).balance);
        // The card and the balance formatted as CA$ with two decimals must both be on screen
        // before sliding.
        TestApp.waitFor(() -> TestApp.screenTexts().containsAll(java.util.List.of("************1111", balance)));
        slideAndPress(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitFor(() -> TestApp.account(TestApp.DRIVER_EMAIL).closed);
        // The close screen must leave first; the login screen is checked only after the pause
        // below.
        TestApp.waitFor(() -> !(TestApp.topFragment() instanceof CloseAccountFragment));
        // the profile menu's name updates, posted meanwhile, come due after the tab goes back to its login screen
        Thread.sleep(1500);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof LoginFragment);
        assertFalse(new UserAccountService().hasUserAuthorization());

        // the closed account can't sign in again
        ShadowToast.reset();
        TestApp.type(_main, R.id.loginEmailEditText, TestApp.DRIVER_EMAIL);
        TestApp.type(_main, R.id.loginPasswordEditText, TestApp.DRIVER_PASSWORD);
        TestApp.click(_main, R.id.signInButton);
        // ShadowToast was reset above, so this toast comes from this sign-in attempt.
        TestApp.waitFor(() -> "This account is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestApp.topFragment() instanceof LoginFragment);
    }

    @Test
    public void aChargingSessionInProgressKeepsTheAccountOpen() {
        // This account has a charging session in progress on the back office, which blocks
        // closing.
        _main = TestApp.startLoggedIn("owner@ambu.example", "Owner#2024go");
        openCloseAccount();
        slideAndPress(DialogInterface.BUTTON_POSITIVE);
        // The refusal comes as a second dialog, after OK on the confirmation.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                .toString().equals("A charging session is in progress, so your account cannot be closed yet."));
        assertFalse(TestApp.account("owner@ambu.example").closed);
        assertTrue(new UserAccountService().hasUserAuthorization());
    }

    @Test
    public void cancelLeavesTheAccountAsItIs() {
        _main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        openCloseAccount();
        // The neutral button cancels: the app goes back to the profile menu and the account stays
        // open.
        slideAndPress(DialogInterface.BUTTON_NEUTRAL);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ProfileMenuFragment);
        assertFalse(TestApp.account(TestApp.DRIVER_EMAIL).closed);
    }

    private void openCloseAccount() {
        TestApp.click(_main, R.id.closeAccountButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof CloseAccountFragment);
    }

    private void slideAndPress(int button) {
        // Cleared first so the dialog read below is the one the slide opened, not one left over
        // from earlier.
        ShadowAlertDialog.reset();
        SeekBar slider = TestApp.view(_main, R.id.closeAccountSeekBar);
        // Moving the slider to its maximum raises the confirmation; idle lets that happen before
        // the dialog is read.
        slider.setProgress(slider.getMax());
        TestApp.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Press OK to close your account permanently.", shadowOf(dialog).getMessage().toString());
        TestApp.tap(dialog.getButton(button));
    }
}
