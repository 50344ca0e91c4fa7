/*
 * Seeds the local ObjectBox store with what an earlier run would leave: accepted terms, a
 * reachable back office and a remembered successful sign-in. It then starts the terms activity and
 * main, and checks that the Profile tab signs in on its own with the stored credentials.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.TermsOfUse;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.UserLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started again after a remembered sign-in: it signs in with the stored credentials by itself. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void storedCredentialsSignInAtTheStart() {
        // what the last run left: terms accepted, the back office reachable, a remembered successful sign-in
        ObjectBox.init(RuntimeEnvironment.getApplication());
        InitialStartUp startUp = new InitialStartUp();
        startUp.termsOfUse = true;
        startUp.isBackOfficeReachable = true;
        // Both records are stored before the terms activity is built, so they are present from the
        // app's first start-up step.
        ObjectBox.get().boxFor(InitialStartUp.class).put(startUp);
        UserLogin login = new UserLogin();
        login.loginEmail = TestApp.DRIVER_EMAIL;
        login.loginPassword = TestApp.DRIVER_PASSWORD;
        login.rememberMe = true;
        login.loginSuccess = true;
        ObjectBox.get().boxFor(UserLogin.class).put(login);

        TermsOfUse terms = Robolectric.buildActivity(TermsOfUse.class).setup().get();
        TestApp.startMain(terms);
        TestApp.waitFor(() -> ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
        // A token for account 101 in the back office shows the app signed in without any typing.
        assertTrue(TestApp.backOffice.getState().tokens.containsValue(101));
        // No offline profile menu on tab 3 means the sign-in reached the back office rather than
        // ending on the offline screen.
        assertNull(MainActivity.getFragmentTabManager().findFragment(3, OfflineProfileMenuFragment.class.getName()));
        // Switching to tab 3 makes its texts visible, so screenTexts can find the greeting.
        TestApp.mainController.get().switchTab(3);
        TestApp.waitFor(() -> TestApp.screenTexts().contains("Logged in as Dana"));
    }
}
