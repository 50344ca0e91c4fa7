/*
 * Drives registration from the terms screen's Register choice against the back office, then checks
 * the account validation screen that follows. setUp must end with the back office reachable before
 * any test types, and tearDown logs out before closing the activity so the next test starts signed
 * out. The register helper fills the creation screen and returns the back-office account record.
 * The tests use that record to open the mailed and texted links, count messages and check the
 * saved email.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new account's validation screen: its status as the mailed and texted links are opened, Resend and Change. */
@RunWith(RobolectricTestRunner.class)
public class AccountValidationTest {

    /**
     * The activity opened by the Register choice; every view lookup and click in these tests goes
     * through it.
     */
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        _main = TestApp.choose(TestApp.acceptTerms(), R.id.registerLoginRegisterButton);
        // Blocks until the app's own reachability flag is set, so each test begins with the back
        // office reachable.
        TestApp.waitFor(OpConnectApplication::getBackOfficeIsReachable);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void theStatusFollowsTheOpenedLinksThenProceedSignsIn() throws Exception {
        BackOfficeState.Account account = register("robin@ambu.example");
        TestApp.waitFor(() -> TestApp.screenTexts().contains("A validation request has been sent to your email and phone."));
        Button proceed = TestApp.view(_main, R.id.accountValidationProceedButton);
        // Proceed stays disabled while neither link has been opened.
        assertFalse(proceed.isEnabled());

        TestApp.openLastLink(account.email);
        TestApp.openLastLink(account.contactPhone);
        // The screen learns of the opened links only on a later status check, so this wait gets a
        // larger bound than the default one.
        TestApp.waitFor(40, () -> TestApp.screenTexts().contains("Your account has been validated!"));
        assertTrue(proceed.isEnabled());
        TestApp.click(_main, R.id.accountValidationProceedButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof BiometricDataSignInFragment
                && new UserAccountService().hasUserAuthorization());
        // The back office's token map holding this account's id shows that Proceed produced a
        // sign-in token for the new account.
        assertTrue(TestApp.backOffice.getState().tokens.containsValue(account.id));
    }

    @Test
    public void afterAWhileResendAndChangeSendNewLinks() throws Exception {
        BackOfficeState.Account account = register("robin@ambu.example");
        Button resend = TestApp.view(_main, R.id.accountValidationResendButton);
        assertFalse(resend.isEnabled());
        // Resend and Change come up after four polls without an answer (15 s apart)
        TestApp.waitFor(100, resend::isEnabled);
        assertTrue(TestApp.screenTexts().contains(account.email));
        // The count is taken before Resend so that the next wait can require exactly one new
        // message.
        int mails = TestApp.backOffice.messagesTo(account.email).size();
        TestApp.click(_main, R.id.accountValidationResendButton);
        TestApp.waitFor(() -> TestApp.backOffice.messagesTo(account.email).size() == mails + 1);
        Button change = TestApp.view(_main, R.id.accountValidationChangeButton);
        // Both buttons go off right after a resend.
        assertFalse(resend.isEnabled() || change.isEnabled());

        // the wait starts over before Change comes up again
        TestApp.waitFor(100, change::isEnabled);
        TestApp.click(_main, R.id.accountValidationChangeButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChangeContactInformationFragment);
        Button send = TestApp.view(_main, R.id.changeContactInfoResendButton);
        // An address with no dot after the @ keeps Send disabled.
        TestApp.type(_main, R.id.changeContactInfoEmailAddressEditText, "robin@ambu");
        assertFalse(send.isEnabled());
        TestApp.type(_main, R.id.changeContactInfoEmailAddressEditText, "robin.prairie@ambu.example");
        assertTrue(send.isEnabled());
        TestApp.click(_main, R.id.changeContactInfoResendButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AccountValidationFragment
                && !TestApp.backOffice.messagesTo("robin.prairie@ambu.example").isEmpty());
        // The record that register returned now holds the new address, so Change updated the
        // back-office account itself and not only where the link went.
        assertEquals("robin.prairie@ambu.example", account.email);
    }

    /** Registers through the account creation screen the Register choice opened; returns the new back-office account. */
    private BackOfficeState.Account register(String email) {
        // register expects the Register choice to have opened account creation, and waits for that
        // screen before typing.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AccountCreationFragment);
        TestApp.type(_main, R.id.accountCreationFirstNameEditText, "Robin");
        TestApp.type(_main, R.id.accountCreationLastNameEditText, "Prairie");
        TestApp.type(_main, R.id.accountCreationEmailEditText, email);
        TestApp.type(_main, R.id.accountCreationPasswordEditText, "Robin#2024go");
        // The phone is typed only after Next, on the creation screen's following step.
        TestApp.click(_main, R.id.accountCreationNextButton);
        TestApp.type(_main, R.id.accountCreationPhoneEditText, "7015550199");
        ((CheckBox) TestApp.view(_main, R.id.accountCreationTermsCheckBox)).setChecked(true);
        ((CheckBox) TestApp.view(_main, R.id.accountCreationNotARobotCheckBox)).setChecked(true);
        TestApp.click(_main, R.id.accountCreationCreateButton);
        // Waits for both the validation screen and the back office to hold the account, so the
        // lookup below does not return null.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AccountValidationFragment && TestApp.account(email) != null);
        return TestApp.account(email);
    }
}
