/*
 * Drives the login screen's password reset through the app under Robolectric. Before each test,
 * the services TestApp runs are started, the terms are accepted and the login screen is chosen,
 * and the test waits until the back office counts as reachable. The first test follows the mail
 * the back office records, opens its link, and checks the new-password rules against the sign-in
 * button; it ends on the profile menu. The second test checks the alert shown for an email with no
 * account. tearDown logs out before closing the activity and stopping the services, so each test
 * starts signed out.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;


/** "Forgot password?" on the login screen: the reset mail, its link, a new password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        _main = TestApp.choose(TestApp.acceptTerms(), R.id.registerLoginLoginButton);
        // Clicks made before the application's reachability flag turns true could find the back
        // office counted as unreachable.
        TestApp.waitFor(OpConnectApplication::getBackOfficeIsReachable);
    }

    @After
    public void tearDown() {
        // Logging out happens while the activity and services still exist, so no signed-in state
        // carries into the next test.
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void theMailedLinkLetsANewPasswordBeSetAndSignsIn() throws Exception {
        TestApp.type(_main, R.id.loginEmailEditText, TestApp.DRIVER_EMAIL);
        TestApp.click(_main, R.id.forgotPassword);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ForgotPasswordTwoFragment);
        // The email typed on the login screen is carried into the forgot-password field.
        assertEquals(TestApp.DRIVER_EMAIL, ((EditText) TestApp.view(_main, R.id.forgotPasswordEmail)).getText().toString());
        TestApp.click(_main, R.id.forgotPasswordRightButton);
        // A message recorded for the driver proves the request reached the back office; only then
        // is the confirmation text checked.
        TestApp.waitFor(() -> !TestApp.backOffice.messagesTo(TestApp.DRIVER_EMAIL).isEmpty());
        assertTrue(TestApp.screenTexts().contains("Please check your email for a link to reset your password."));

        // the person opens the link in the mail; the screen finds out on its next poll (every 15 s)
        TestApp.openLastLink(TestApp.DRIVER_EMAIL);
        // A longer limit than the default wait gives the screen's next poll time to notice the
        // opened link.
        TestApp.waitFor(40, () -> TestApp.topFragment() instanceof EnterNewPasswordFragment);

        Button signIn = TestApp.view(_main, R.id.enterPasswordSigninButton);
        // Each pair changes one thing, so the button state shows which rule blocks it: the rules
        // first, then the match between both fields.
        TestApp.type(_main, R.id.enterPassword1EditText, "prairie#2025");          // no capital letter
        TestApp.type(_main, R.id.enterPassword2EditText, "prairie#2025");
        assertFalse(signIn.isEnabled());
        TestApp.type(_main, R.id.enterPassword1EditText, "Prairie#2025");
        TestApp.type(_main, R.id.enterPassword2EditText, "Prairie#2026");          // not the same
        assertFalse(signIn.isEnabled());
        TestApp.type(_main, R.id.enterPassword2EditText, "Prairie#2025");
        assertTrue(signIn.isEnabled());
        TestApp.click(_main, R.id.enterPasswordSigninButton);

        // Signing in with the new password ends with ProfileMenuFragment on top of tab 3.
        TestApp.waitFor(() -> ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
        // The back office account now holds the new password.
        assertEquals("Prairie#2025", TestApp.account(TestApp.DRIVER_EMAIL).password);
        // the link was used once: Back keeps the profile menu, and no second new-password screen waits under it
        _main.onBackPressed();
        TestApp.idle();
        assertEquals(ProfileMenuFragment.class.getName(), MainActivity.getFragmentTabManager().peekOnTab(3));
        assertNull(MainActivity.getFragmentTabManager().findFragment(3, EnterNewPasswordFragment.class.getName()));
    }

    @Test
    public void anUnknownEmailIsToldNoAccountWasFound() {
        TestApp.type(_main, R.id.loginEmailEditText, "nobody@ambu.example");
        TestApp.click(_main, R.id.forgotPassword);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ForgotPasswordTwoFragment);
        // Clearing earlier dialogs makes getLatestAlertDialog see only one raised by this click.
        ShadowAlertDialog.reset();
        TestApp.click(_main, R.id.forgotPasswordRightButton);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "No account was found for that email address."
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The email field is still shown, so the person stays on the forgot-password screen to
        // correct the address.
        assertTrue(((EditText) TestApp.view(_main, R.id.forgotPasswordEmail)).isShown());
    }
}
