package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertFalse;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The new account's email and phone validated through the links the back office sent. */
@RunWith(RobolectricTestRunner.class)
public class AccountValidationTest {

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
    public void theAccountIsValidatedOnceBothLinksAreOpened() {
        MainActivity main = SignUp.register("robin@ambu.example");

        SignUp.openLinksSentTo("robin@ambu.example");
        TestApp.leaveAndComeBack();
        TestApp.waitFor(() -> TestApp.screenTexts().contains("Waiting for phone validation…"));
        assertFalse(TestApp.view(main, R.id.accountValidationProceedButton).isEnabled());

        SignUp.openLinksSentTo(SignUp.BACK_OFFICE_PHONE);
        TestApp.leaveAndComeBack();
        TestApp.waitFor(() -> TestApp.screenTexts().contains("Your account has been validated!"));
        TestApp.click(main, R.id.accountValidationProceedButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof BiometricDataSignInFragment);
    }
}
