/*
 * Checks the refusals on the registration screen that SignUp.start opens. Weak passwords, a
 * malformed email and malformed phone numbers each raise a field error, and those errors keep the
 * Next and Create buttons disabled. The back office also refuses an email that already has an
 * account. The enter helper types, acts as the keyboard's Next and returns the field's error text.
 * tearDown does not log out, since no account gets signed in.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the registration screen and the back office refuse. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRefusalTest {

    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        _main = SignUp.start();
    }

    @After
    public void tearDown() {
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    /** Types into the field and leaves it; returns the error it shows (null for none). */
    private String enter(int id, String text) {
        TestApp.type(_main, id, text);
        EditText field = TestApp.view(_main, id);
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // A field without an error gives null rather than the text "null".
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void weakPasswordsBadEntriesAndATakenEmailAreRefused() {
        // The password is left empty here, so each weak one below is the only thing keeping Next
        // disabled.
        SignUp.fillFirstHalf(_main, "robin@ambu.example", "");
        // Each row pairs a password missing one rule with its error; e.g. "Sh#1a" has every kind
        // of character but is too short.
        String[][] passwords = {
                {"Sh#1a", "The password is too short."},
                {"ROBIN#2024GO", "The password must contain a lower-case letter."},
                {"robin#2024go", "The password must contain an upper-case letter."},
                {"Robin#rocks!", "The password must contain a number."},
                {"Robin2024goes", "The password must contain a special character."}};
        for (String[] p : passwords) {
            // The password is the assertion message, so a failure names the one that got the wrong
            // error.
            assertEquals(p[0], p[1], enter(R.id.accountCreationPasswordEditText, p[0]));
            assertFalse(TestApp.view(_main, R.id.accountCreationNextButton).isEnabled());
        }
        assertNull(enter(R.id.accountCreationPasswordEditText, SignUp.PASSWORD));
        assertEquals("Please enter a valid email address.", enter(R.id.accountCreationEmailEditText, "robin.ambu.example"));
        assertFalse(TestApp.view(_main, R.id.accountCreationNextButton).isEnabled());

        // an email address that already has an account
        enter(R.id.accountCreationEmailEditText, TestApp.DRIVER_EMAIL);
        TestApp.click(_main, R.id.accountCreationNextButton);
        SignUp.fillSecondHalf(_main, "");
        assertEquals("Invalid phone number. Expected: xxx-xxx-xxxx", enter(R.id.accountCreationPhoneEditText, "701-555-01"));
        assertEquals("Please enter the phone number without the country code.", enter(R.id.accountCreationPhoneEditText, "+1 701 555 0199"));
        assertFalse(TestApp.view(_main, R.id.accountCreationCreateButton).isEnabled());
        assertNull(enter(R.id.accountCreationPhoneEditText, SignUp.PHONE));
        TestApp.click(_main, R.id.accountCreationCreateButton);
        // Waits for any toast, then compares its text separately, so a wrong message fails with
        // both texts shown.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An account with this email address already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.topFragment() instanceof AccountCreationFragment);
        // Create is enabled again so the person can retry, and no account named Robin was stored.
        assertTrue(TestApp.view(_main, R.id.accountCreationCreateButton).isEnabled());
        assertEquals(0, TestApp.backOffice.getState().accounts.stream().filter(a -> "Robin".equals(a.firstName)).count());
    }
}
