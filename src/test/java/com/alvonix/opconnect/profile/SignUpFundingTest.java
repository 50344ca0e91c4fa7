/*
 * Follows a sign-up whose first card is declined. OK on the declined dialog leads to the add-card
 * screen, and a second card is added and charged. The account ends funded, which is checked in the
 * back office state. Logging out then has to land on the login screen rather than any funding
 * screen.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** The funding set up at sign-up: a card, an initial amount and the automatic reload. */
@RunWith(RobolectricTestRunner.class)
public class SignUpFundingTest {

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
    public void aDeniedCardIsReplacedAndTheAccountIsFunded() {
        MainActivity main = SignUp.registerAndValidate("robin@ambu.example");
        TestApp.click(main, R.id.fundingProfileAddCreditCardButton);
        SignUp.addCard(main, "4000 0000 0000 0002");
        TestApp.click(main, R.id.fundingProfileAcceptProfileButton);
        TestApp.click(main, R.id.confirmFundingChargeCardButton);

        // the back office denies the card: OK goes back to add another one
        TestApp.tap(SignUp.dialog(SignUp.CARD_DECLINED).getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddBillingCardTwoFragment);
        SignUp.addCard(main, "4242 4242 4242 4242");
        TestApp.click(main, R.id.fundingProfileAcceptProfileButton);
        // The confirm screen shows the card masked down to its last four digits, so this proves
        // the replacement card, not the denied one, is about to be charged.
        assertTrue(TestApp.screenTexts().contains("************4242"));
        TestApp.click(main, R.id.confirmFundingChargeCardButton);

        SignUp.waitForProfileMenu();
        BackOfficeState.Account account = SignUp.account("robin@ambu.example");
        // None of these amounts is chosen in this test, so they are what the funding flow uses
        // when left as it is: 20 charged, a minimum of 5 and reloads of 20.
        assertEquals(20f, account.balance, 0.001f);
        assertEquals(5f, account.minimumAccountBalance, 0.001f);
        assertEquals(20f, account.autoAddAmount, 0.001f);
        // substring(12) of the stored number has to equal the last four digits typed. get()
        // throws, failing the test, if no card has the account's reload card id.
        assertEquals("4242", TestApp.backOffice.getState().cards.stream().filter(c -> c.id == account.autoAddCardId)
                .findFirst().get().number.substring(12));

        // logging out leaves the funding screens behind too: the login screen
        TestApp.click(main, R.id.logOutButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof LoginFragment);
    }
}
