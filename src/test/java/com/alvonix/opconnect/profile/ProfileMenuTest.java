/*
 * Signs the driver in through TestApp before each test and keeps _driver, the back office account
 * record. After each save, the tests read its fields to see what reached the back office. The
 * tests cover three screens. Logging out clears the session and the stored logins. User settings
 * saves the notification switches, the pay preference and the language. The membership profile
 * toggles between a read-only view and editing with one button. tearDown logs out, closes the
 * activity and stops the services.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.UserLogin;
import com.alvonix.opconnect.ui_extension.CustomizedSwitch;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The signed-in driver's profile menu: log out, user settings, membership profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMenuTest {

    private MainActivity _main;
    private BackOfficeState.Account _driver;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        _main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        _driver = TestApp.account(TestApp.DRIVER_EMAIL);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void logOutReturnsToTheLoginScreenAndForgetsTheCredentials() {
        TestApp.click(_main, R.id.logOutButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof LoginFragment);
        assertFalse(new UserAccountService().hasUserAuthorization());
        // Every stored UserLogin must have an empty email and password; with no rows at all the
        // loop checks nothing.
        for (UserLogin login : ObjectBox.get().boxFor(UserLogin.class).query().build().find()) {
            assertEquals("", login.loginEmail);
            assertEquals("", login.loginPassword);
        }
        // The login screen shown after logging out does not prefill the email.
        assertEquals("", ((EditText) TestApp.view(_main, R.id.loginEmailEditText)).getText().toString());
    }

    @Test
    public void userSettingsShowTheBackOfficesAndSaveTheChanges() {
        TestApp.click(_main, R.id.userSettingsButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof UserSettingsFragment);
        CustomizedSwitch email = TestApp.view(_main, R.id.emailSwitch);
        CustomizedSwitch sms = TestApp.view(_main, R.id.smsSwitch);
        // The switches reflect the account only once its settings load, so the test waits for
        // email to turn on before asserting that SMS is off.
        TestApp.waitFor(email::isChecked);
        assertFalse(sms.isChecked());

        email.setChecked(false);
        sms.setChecked(true);
        // This click is what sets payPreference, checked in the stored InitialStartUp below.
        TestApp.click(_main, R.id.preferencePay);
        ((Spinner) TestApp.view(_main, R.id.languageSpinner)).setSelection(1);
        TestApp.idle();
        // Clearing earlier toasts makes the wait match only the toast from this save.
        ShadowToast.reset();
        TestApp.click(_main, R.id.userSettingsSaveButton);
        TestApp.waitFor(() -> "Your settings have been saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(_driver.chargingCompleteEmail);
        assertTrue(_driver.chargingCompleteSMS);
        // The first InitialStartUp row holds the pay preference.
        assertTrue(ObjectBox.get().boxFor(InitialStartUp.class).query().build().find().get(0).payPreference);
        assertEquals(UserAccountService.DISPLAY_FRENCH, new UserAccountService().getUserSelectedLanguage());
    }

    @Test
    public void theMembershipProfileIsShownAndItsValidEditsSaved() {
        TestApp.click(_main, R.id.memberProfileButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MembershipProfileFragment);
        EditText firstName = TestApp.view(_main, R.id.membershipProfileFirstNameEditText);
        EditText email = TestApp.view(_main, R.id.membershipProfileEmailEditText);
        Spinner carriers = TestApp.view(_main, R.id.membershipProfileCarrierSpinner);
        // Waits for both the member's data and the carrier list to load, so later reads do not see
        // an empty form.
        TestApp.waitFor(() -> "Dana".equals(firstName.getText().toString()) && carriers.getCount() > 0);
        assertEquals("Hebron", ((EditText) TestApp.view(_main, R.id.membershipProfileCityEditText)).getText().toString());
        // In view mode the fields are disabled; the right button switches to editing and, pressed
        // again, saves.
        assertFalse(firstName.isEnabled());

        // edit: a bad email and a one-letter last name stop the save
        TestApp.click(_main, R.id.membershipProfileRightButton);
        assertTrue(firstName.isEnabled());
        TestApp.type(_main, R.id.membershipProfileCityEditText, "Mandan");
        TestApp.type(_main, R.id.membershipProfileEmailEditText, "dana@");
        TestApp.type(_main, R.id.membershipProfileLastNameEditText, "P");
        TestApp.click(_main, R.id.membershipProfileRightButton);
        assertNotNull(email.getError());
        assertNotNull(((EditText) TestApp.view(_main, R.id.membershipProfileLastNameEditText)).getError());
        TestApp.idle();
        // After the refused save and an idle, the back office still has the old city.
        assertEquals("Hebron", _driver.city);

        // edit again: valid changes are saved; an emptied field is left as it was
        TestApp.click(_main, R.id.membershipProfileRightButton);
        TestApp.type(_main, R.id.membershipProfileEmailEditText, TestApp.DRIVER_EMAIL);
        TestApp.type(_main, R.id.membershipProfileLastNameEditText, "Prairie-Lee");
        // Emptying the first name is allowed, but the back office keeps "Dana".
        TestApp.type(_main, R.id.membershipProfileFirstNameEditText, "");
        TestApp.click(_main, R.id.membershipProfileRightButton);
        TestApp.waitFor(() -> "Mandan".equals(_driver.city));
        assertEquals("Prairie-Lee", _driver.lastName);
        assertEquals("Dana", _driver.firstName);
        assertEquals(TestApp.DRIVER_EMAIL, _driver.email);
        // After a successful save, the screen goes back to view mode.
        assertFalse(firstName.isEnabled());
    }
}
