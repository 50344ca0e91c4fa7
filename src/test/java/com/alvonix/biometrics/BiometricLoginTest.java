/*
 * Drives biometric sign-in end to end under Robolectric: each test opens MainActivity on the login
 * screen through TestApp, works the enrolment activity and the BiometricSensor prompt, then checks
 * the "ciphertext_wrapper" entry in the "biometric_prefs" shared preferences, the latest toast,
 * the profile tab and the back office's token map. setUp starts TestApp's services before any
 * screen opens, and tearDown logs out, closes the main activity and stops those services. The
 * private helpers run in a fixed order: startAtTheLoginScreen sets _main, which openEnrolment,
 * enrolAndLogOut and the tests then use.
 */
package com.alvonix.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.TextView;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.profile.LoginFragment;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.stubs.biometrics.BiometricSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

/** Biometric sign-in from the login screen: enrol, sign in with a finger, delete. */
@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {

    /**
     * Set by startAtTheLoginScreen, so each test must call that before any helper that clicks on
     * the main activity.
     */
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    private void startAtTheLoginScreen() {
        // The result of acceptTerms goes straight into choose with the login button's id; the wait
        // then holds until the application reports the back office reachable.
        _main = TestApp.choose(TestApp.acceptTerms(), R.id.registerLoginLoginButton);
        TestApp.waitFor(OpConnectApplication::getBackOfficeIsReachable);
    }

    /** "Use biometric login" with nothing stored yet: the activity that enrols, with the credentials typed in. */
    private EnableBiometricLoginActivity openEnrolment(String email, String password) {
        TestApp.click(_main, R.id.use_biometrics);
        // Takes the intent MainActivity just started; building the activity from that same intent
        // and calling setup() brings it to the resumed state, so its views can be filled in.
        Intent next = shadowOf(_main).getNextStartedActivity();
        assertEquals(EnableBiometricLoginActivity.class.getName(), next.getComponent().getClassName());
        EnableBiometricLoginActivity enrolment = Robolectric.buildActivity(EnableBiometricLoginActivity.class, next).setup().get();
        ((TextView) enrolment.findViewById(R.id.username)).setText(email);
        ((TextView) enrolment.findViewById(R.id.password)).setText(password);
        return enrolment;
    }

    private static void deviceCanAuthenticate(boolean can) {
        // Changes the shadow of the application's BiometricManager; tests that need the login
        // screen to see the value must call this before startAtTheLoginScreen.
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(can);
    }

    private static String storedWrapper() {
        // Null here means no credentials are stored; the tests use that to tell enrolment apart
        // from before and after.
        return RuntimeEnvironment.getApplication().getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE)
                .getString("ciphertext_wrapper", null);
    }

    private static boolean onTheProfileMenu() {
        // True once the fragment class name on tab index 3 is ProfileMenuFragment, i.e. the login
        // has gone through to the profile menu.
        return ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3));
    }

    /** Enrols the driver, then logs out: back on the login screen with the credentials stored. */
    private void enrolAndLogOut() {
        EnableBiometricLoginActivity enrolment = openEnrolment(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.tap(enrolment.findViewById(R.id.authorize));
        TestApp.waitFor(BiometricSensor::isShowing);
        BiometricSensor.touchEnrolledFinger();
        TestApp.waitFor(enrolment::isFinishing);
        TestApp.waitFor(BiometricLoginTest::onTheProfileMenu);
        TestApp.click(_main, R.id.logOutButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof LoginFragment);
        // a person takes a moment before signing in again; MainActivity looks at the login twice a second
        long later = System.currentTimeMillis() + 1500;
        TestApp.waitFor(() -> System.currentTimeMillis() > later);
    }

    @Test
    public void enrollingLogsInThenStoresTheCredentialsEncryptedBehindTheFinger() {
        startAtTheLoginScreen();
        EnableBiometricLoginActivity enrolment = openEnrolment(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.tap(enrolment.findViewById(R.id.authorize));
        TestApp.waitFor(BiometricSensor::isShowing);
        // The back office already holds the value 101 in its token map while nothing is stored
        // yet, so the login happens before the finger is asked for.
        assertTrue(TestApp.backOffice.getState().tokens.containsValue(101));
        assertNull(storedWrapper());

        BiometricSensor.touchEnrolledFinger();
        TestApp.waitFor(enrolment::isFinishing);
        String stored = storedWrapper();
        assertNotNull(stored);
        // The stored text must contain neither a piece of the email nor the password, only their
        // encrypted form.
        assertFalse(stored.contains("driver") || stored.contains("Driver#2024go"));
        TestApp.waitFor(BiometricLoginTest::onTheProfileMenu);
    }

    @Test
    public void aFingerSignsInWithTheStoredCredentials() {
        startAtTheLoginScreen();
        enrolAndLogOut();
        // Emptying the token map means the later containsValue check can only pass if the finger
        // sign-in logged in again.
        TestApp.backOffice.getState().tokens.clear();

        TestApp.click(_main, R.id.use_biometrics);
        TestApp.waitFor(BiometricSensor::isShowing);
        BiometricSensor.touchEnrolledFinger();
        TestApp.waitFor(BiometricLoginTest::onTheProfileMenu);
        TestApp.waitFor(() -> TestApp.screenTexts().contains("Logged in as Dana"));
        assertTrue(TestApp.backOffice.getState().tokens.containsValue(101));
    }

    @Test
    public void deletingForgetsTheStoredCredentials() {
        startAtTheLoginScreen();
        enrolAndLogOut();

        TestApp.click(_main, R.id.delete_biometrics);
        // Deleting confirms with a toast and clears the stored entry at once, with no prompt.
        assertEquals("Biometric login data deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(storedWrapper());
        // with nothing stored, "Use biometric login" enrols again
        TestApp.click(_main, R.id.use_biometrics);
        // With no wrapper stored, the same button opens the enrolment activity instead of the
        // biometric prompt.
        assertFalse(BiometricSensor.isShowing());
        assertEquals(EnableBiometricLoginActivity.class.getName(), shadowOf(_main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theButtonsShowOnlyWhenTheDeviceCanAuthenticate() {
        // Set before the login screen opens, so both buttons are laid out as invisible from the
        // start.
        deviceCanAuthenticate(false);
        startAtTheLoginScreen();
        assertEquals(View.INVISIBLE, TestApp.view(_main, R.id.use_biometrics).getVisibility());
        assertEquals(View.INVISIBLE, TestApp.view(_main, R.id.delete_biometrics).getVisibility());
    }

    @Test
    public void errorsShowTheirToastsAndStoreNothing() {
        startAtTheLoginScreen();
        EnableBiometricLoginActivity enrolment = openEnrolment(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.tap(enrolment.findViewById(R.id.authorize));
        TestApp.waitFor(BiometricSensor::isShowing);
        // an unknown finger is refused and the prompt waits on
        BiometricSensor.touchUnknownFinger();
        TestApp.idle();
        // An unrecognized finger keeps the prompt open rather than ending it, so an error can
        // still arrive afterwards.
        assertTrue(BiometricSensor.isShowing());
        // the prompt ends with an error: its message is shown
        BiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts. Try again later.");
        TestApp.waitFor(() -> "Too many attempts. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The prompt ended with an error before any finger was accepted, so nothing was written.
        assertNull(storedWrapper());

        // the device can no longer authenticate when the credentials are to be stored
        deviceCanAuthenticate(false);
        // The enrolment activity stays open after the error, so the authorize button can be tapped
        // again; this time the missing capability is reported by a toast and no prompt opens.
        TestApp.tap(enrolment.findViewById(R.id.authorize));
        TestApp.waitFor(() -> "This device has no biometric hardware.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BiometricSensor.isShowing());

        // a wrong password is refused before any prompt
        ((TextView) enrolment.findViewById(R.id.password)).setText("Wrong#2024go");
        // The refusal comes from the password check, with no prompt shown, and the stored entry
        // stays empty.
        TestApp.tap(enrolment.findViewById(R.id.authorize));
        TestApp.waitFor(() -> "The password is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(storedWrapper());
    }
}
