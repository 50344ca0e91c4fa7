/*
 * Registers new accounts through SignUp's helpers and checks the back office record and messages
 * they produce. The first test fills both halves of the account-creation form. It checks the
 * stored fields, plus one validation message to the email and one to the phone. The second test
 * uses registerAndValidate and skips the funding profile, then saves a state and a carrier in the
 * membership profile. It reopens the profile to see the saved choices shown. Nothing logs in
 * during setUp; tearDown logs out, closes the activity and stops the services.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.alvonix.api.data.CellProvider;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registering a new account from the terms screen's "Register". */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void registeringCreatesTheAccountAndSendsTheValidationLinks() {
        MainActivity main = SignUp.start();
        assertTrue(TestApp.topFragment() instanceof AccountCreationFragment);
        SignUp.fillFirstHalf(main, "robin@ambu.example", SignUp.PASSWORD);
        TestApp.click(main, R.id.accountCreationNextButton);
        SignUp.fillSecondHalf(main, SignUp.PHONE);
        TestApp.click(main, R.id.accountCreationCreateButton);

        TestApp.waitFor(() -> TestApp.topFragment() instanceof AccountValidationFragment
                && TestApp.screenTexts().contains("A validation request has been sent to your email and phone."));
        BackOfficeState.Account account = SignUp.account("robin@ambu.example");
        // One joined string compares every field in one assertion and shows them all on failure:
        // names, password, country "US", phone and company id 90.
        assertEquals("Robin Fields " + SignUp.PASSWORD + " US " + SignUp.BACK_OFFICE_PHONE + " 90",
                account.firstName + " " + account.lastName + " " + account.password + " " + account.countryCode + " "
                        + account.contactPhone + " " + account.companyId);
        assertEquals(1, TestApp.backOffice.messagesTo("robin@ambu.example").size());
        // Phone messages are looked up by BACK_OFFICE_PHONE, the number as the back office stores
        // it, not SignUp.PHONE as typed.
        assertEquals(1, TestApp.backOffice.messagesTo(SignUp.BACK_OFFICE_PHONE).size());
    }

    @Test
    public void aNewAccountSavesAStateAndACarrierInItsMembershipProfile() {
        MainActivity main = SignUp.registerAndValidate("robin@ambu.example");
        TestApp.click(main, R.id.fundingProfileSkipButton);
        SignUp.waitForProfileMenu();
        openMembershipProfile(main);
        TestApp.click(main, R.id.membershipProfileRightButton);
        ((Spinner) TestApp.view(main, R.id.membershipProfileSelectSubdivisionSpinner)).setSelection(5);
        ((Spinner) TestApp.view(main, R.id.membershipProfileCarrierSpinner)).setSelection(1);
        TestApp.idle();
        TestApp.click(main, R.id.membershipProfileRightButton);
        BackOfficeState.Account account = SignUp.account("robin@ambu.example");
        // The save finishes later, so the test waits for the carrier id before checking the state.
        TestApp.waitFor(() -> account.cellProviderId == 2);
        assertEquals("CA", account.st);

        // Going back and reopening loads the profile anew, so the spinners show what was saved.
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ProfileMenuFragment);
        openMembershipProfile(main);
        assertEquals("CA - California", ((Spinner) TestApp.view(main, R.id.membershipProfileSelectSubdivisionSpinner)).getSelectedItem());
        assertEquals("AT&T", ((CellProvider) ((Spinner) TestApp.view(main, R.id.membershipProfileCarrierSpinner)).getSelectedItem()).Title);
    }

    /** From the profile menu: the membership profile, once it shows the member and the carriers. */
    private static void openMembershipProfile(MainActivity main) {
        TestApp.click(main, R.id.memberProfileButton);
        // Also waits for the new account's email and for the carriers, so spinner selections are
        // not read from a half-loaded form.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MembershipProfileFragment
                && "robin@ambu.example".equals(((EditText) TestApp.view(main, R.id.membershipProfileEmailEditText)).getText().toString())
                && ((Spinner) TestApp.view(main, R.id.membershipProfileCarrierSpinner)).getCount() > 0);
    }
}
