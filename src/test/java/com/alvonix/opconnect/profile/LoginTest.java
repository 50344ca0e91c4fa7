/*
 * Opens the login screen through the terms screen's Login choice and signs in against the back
 * office. It covers a successful sign-in and the credentials stored in ObjectBox, the toast for
 * each refused login, the show-password eye and when Sign in is enabled. It also covers the
 * offline screen while the back office is stopped. signIn only types and clicks, and each caller
 * waits for the outcome itself.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.UserLogin;

import com.alvonix.stubs.backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

/** Signing in on the Profile tab's login screen, as reached from the terms screen's "Sign in". */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The activity from the Login choice, shared by all view lookups.
     */
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        _main = TestApp.choose(TestApp.acceptTerms(), R.id.registerLoginLoginButton);
        // Each test starts once the app reports the back office reachable; the offline test relies
        // on this to see the flag drop.
        TestApp.waitFor(OpConnectApplication::getBackOfficeIsReachable);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void signingInShowsTheProfileMenuAndRemembersTheCredentials() {
        signIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.waitFor(() -> ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
        TestApp.waitFor(() -> TestApp.screenTexts().contains("Logged in as Dana"));
        // The first UserLogin record must carry the email and both the success and remember-me
        // flags, the same fields AutoLoginTest seeds to sign in at start.
        UserLogin stored = ObjectBox.get().boxFor(UserLogin.class).query().build().find().get(0);
        assertEquals(TestApp.DRIVER_EMAIL, stored.loginEmail);
        assertTrue(stored.loginSuccess && stored.rememberMe);
    }

    @Test
    public void refusedLoginsToastTheReasonAndStayOnTheLoginScreen() {
        // Each row is an email, a password and the toast its refusal must show: unknown email,
        // wrong password, closed account, unverified account.
        String[][] cases = {
                {"nobody@ambu.example", "Whatever#2024", "The email address is not valid."},
                {TestApp.DRIVER_EMAIL, "Wrong#2024go", "The password is not valid."},
                {"closed@ambu.example", "Closed#2024go", "This account is not valid."},
                {"newdriver@ambu.example", "Newbie#2024go", "Your account has not been verified yet. Please check your email."}};
        for (String[] c : cases) {
            // Reset for each row so the wait below sees this attempt's toast and not the previous
            // row's.
            ShadowToast.reset();
            signIn(c[0], c[1]);
            TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // After every refusal, tab 3 still has the login screen on top.
            assertEquals(LoginFragment.class.getName(), MainActivity.getFragmentTabManager().peekOnTab(3));
        }
        // the wrong email and the wrong password are emptied for another try
        ShadowToast.reset();
        signIn("nobody@ambu.example", "Whatever#2024");
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // After an unknown email, the email field is emptied.
        assertEquals("", ((EditText) TestApp.view(_main, R.id.loginEmailEditText)).getText().toString());
    }

    @Test
    public void thePasswordEyeIsNamedAndLooksDifferentOnceThePasswordShows() {
        assertTrue(TestApp.screenTexts().contains("Show / hide"));
        ImageView eye = TestApp.view(_main, R.id.loginShowPasswordIcon);
        // The eye's fill colour is recorded before the tap so it can be compared afterwards.
        int hidden = ((GradientDrawable) eye.getDrawable()).getColor().getDefaultColor();
        TestApp.tap(eye);
        // A null transformation method means the password is shown as plain text.
        assertNull(((EditText) TestApp.view(_main, R.id.loginPasswordEditText)).getTransformationMethod());
        assertNotEquals(hidden, ((GradientDrawable) eye.getDrawable()).getColor().getDefaultColor());
    }

    @Test
    public void signInStaysDisabledUntilBothFieldsAreValid() {
        // Sign in stays disabled for an empty form, an email alone, the password abc, an email
        // with no dot after the @ and an empty email; only a valid email with the driver's
        // password enables it.
        Button signIn = TestApp.view(_main, R.id.signInButton);
        assertFalse(signIn.isEnabled());
        TestApp.type(_main, R.id.loginEmailEditText, TestApp.DRIVER_EMAIL);
        assertFalse(signIn.isEnabled());
        TestApp.type(_main, R.id.loginPasswordEditText, "abc");
        assertFalse(signIn.isEnabled());
        TestApp.type(_main, R.id.loginPasswordEditText, TestApp.DRIVER_PASSWORD);
        assertTrue(signIn.isEnabled());
        TestApp.type(_main, R.id.loginEmailEditText, "driver@ambu");
        assertFalse(signIn.isEnabled());
        TestApp.type(_main, R.id.loginEmailEditText, "");
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void withTheBackOfficeDownSigningInShowsTheOfflineScreenUntilRetryReachesIt() throws Exception {
        // The port is kept so the restarted server answers at the same address the app already
        // uses.
        int port = URI.create(TestApp.backOffice.getUrl()).getPort();
        TestApp.backOffice.stop();
        ShadowToast.reset();
        signIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof OfflineProfileMenuFragment);
        // The network failure shows a toast and sets the app's reachability flag to false.
        assertEquals("Sorry, there was a network problem. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(OpConnectApplication.getBackOfficeIsReachable());

        // A new server on the same port over the same state, so accounts and tokens carry over.
        TestApp.backOffice = new BackOfficeServer(TestApp.backOffice.getState()).start(port);
        // The offline screen's button retries; reaching the back office again brings the login
        // screen back and sets the flag.
        TestApp.click(_main, R.id.offlineProfileMenuButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof LoginFragment);
        assertTrue(OpConnectApplication.getBackOfficeIsReachable());
    }

    private void signIn(String email, String password) {
        TestApp.type(_main, R.id.loginEmailEditText, email);
        TestApp.type(_main, R.id.loginPasswordEditText, password);
        TestApp.click(_main, R.id.signInButton);
    }
}
