/*
 * Drives one sign-up through registration, both validation links and the funding screen with a
 * card the back office refuses. On the declined dialog it presses the neutral button, not OK. The
 * outcome is checked in the back office's account record rather than on screen: the person ends
 * signed in with a zero balance and no reload card.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A card the back office denies at sign-up, and the person gives up the funding. */
@RunWith(RobolectricTestRunner.class)
public class SignUpDeniedCardTest {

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
    public void cancellingTheDeniedCardSignsInWithoutFunds() {
        MainActivity main = SignUp.registerAndValidate("robin@ambu.example");
        TestApp.click(main, R.id.fundingProfileAddCreditCardButton);
        SignUp.addCard(main, "4000 0000 0000 0002");
        TestApp.click(main, R.id.fundingProfileAcceptProfileButton);
        TestApp.click(main, R.id.confirmFundingChargeCardButton);
        // The neutral button gives up funding, while the positive one (see SignUpFundingTest) goes
        // back to the add-card screen.
        TestApp.tap(SignUp.dialog(SignUp.CARD_DECLINED).getButton(DialogInterface.BUTTON_NEUTRAL));

        SignUp.waitForProfileMenu();
        BackOfficeState.Account account = SignUp.account("robin@ambu.example");
        assertEquals(0f, account.balance, 0.001f);
        assertEquals(0, account.autoAddCardId);
    }
}
