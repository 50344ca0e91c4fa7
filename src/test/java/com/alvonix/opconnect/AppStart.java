/*
 * Walks the app by hand from the terms screen to every main tab and prints each screen's texts to
 * standard output. It asserts nothing itself; only the waits and taps in TestApp fail the run. The
 * login goes through the Login popup button and the login form on MainActivity. Sign-in is
 * complete once tab 3 no longer shows the login screen, and then each tab is shown in turn.
 */
package com.alvonix.opconnect;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (./start.sh): the app under Robolectric, with the stand-ins serving on this
 * machine, from TermsOfUse to MainActivity's tabs, printing what each screen shows. Not run with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        System.out.println("back office stand-in: " + TestApp.backOffice.getUrl());
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void start() {
        TermsOfUse terms = TestApp.acceptTerms();
        show("TermsOfUse, terms accepted, the popup asks", shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView());
        MainActivity main = TestApp.choose(terms, R.id.registerLoginLoginButton);
        show("MainActivity, tabs", main.findViewById(R.id.mainTabStrip));
        System.out.println("[tab " + MainActivity.getCurrentTab() + "] " + TestApp.screenTexts());
        // The email and password system properties replace the built-in driver account when they
        // are set.
        String email = System.getProperty("email", TestApp.DRIVER_EMAIL);
        String password = System.getProperty("password", TestApp.DRIVER_PASSWORD);
        System.out.println("signing in as " + email);
        // As in TestApp.startLoggedIn, typing starts only once the app reports the back office
        // reachable.
        TestApp.waitFor(OpConnectApplication::getBackOfficeIsReachable);
        TestApp.type(main, R.id.loginEmailEditText, email);
        TestApp.type(main, R.id.loginPasswordEditText, password);
        TestApp.click(main, R.id.signInButton);
        // Tab 3 leaves the login screen only after a successful sign-in, so a wrong password ends
        // in a timeout here.
        TestApp.waitFor(() -> !MainActivity.getFragmentTabManager().peekOnTab(3).endsWith("LoginFragment"));
        // Tabs 0 to 3 are switched to in turn, and each is idled so its top screen is in place
        // before its texts are read.
        for (int tab = 0; tab < 4; tab++) {
            main.switchTab(tab);
            TestApp.idle();
            System.out.println("[tab " + tab + " " + MainActivity.getFragmentTabManager().peekOnTab(tab) + "] "
                    + TestApp.screenTexts());
        }
    }

    private static void show(String title, View view) {
        System.out.println("[" + title + "] " + TestApp.visibleTexts(view));
    }
}
