package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals("Robin Fields " + SignUp.PASSWORD + " US " + SignUp.BACK_OFFICE_PHONE + " 90",
                account.firstName + " " + account.lastName + " " + account.password + " " + account.countryCode + " "
                        + account.contactPhone + " " + account.companyId);
        assertEquals(1, TestApp.backOffice.messagesTo("robin@ambu.example").size());
        assertEquals(1, TestApp.backOffice.messagesTo(SignUp.BACK_OFFICE_PHONE).size());
    }
}
