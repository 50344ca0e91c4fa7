/*
 * Validates a new account, presses Skip on the funding screen and checks in the back office state
 * that the account is signed in with a zero balance and owns no card.
 */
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

/** Signing up without funding the account. */
@RunWith(RobolectricTestRunner.class)
public class SignUpSkipFundingTest {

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
    public void skippingSignsInWithoutACard() {
        MainActivity main = SignUp.registerAndValidate("robin@ambu.example");
        TestApp.click(main, R.id.fundingProfileSkipButton);
        SignUp.waitForProfileMenu();
        BackOfficeState.Account account = SignUp.account("robin@ambu.example");
        assertEquals(0f, account.balance, 0.001f);
        // noneMatch filters on accountId, so cards that other accounts have in the back office
        // state do not affect the result.
        assertTrue(TestApp.backOffice.getState().cards.stream().noneMatch(c -> c.accountId == account.id));
    }
}
