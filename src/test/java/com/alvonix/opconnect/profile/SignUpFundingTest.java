package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState.Account;
import com.alvonix.stubs.backoffice.BackOfficeState.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Funding set up at sign-up: a card added on the new card screen, the initial amount and automatic funding. */
@RunWith(RobolectricTestRunner.class)
public class SignUpFundingTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        main = TestApp.choose(TestApp.acceptTerms(), R.id.registerLoginRegisterButton);
        TestApp.waitFor(OpConnectApplication::getBackOfficeIsReachable);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    /** Registers, opens the validation links, Proceed and Next: the funding screen of the new account. */
    private Account registered(String email) throws Exception {
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AccountCreationFragment);
        TestApp.type(main, R.id.accountCreationFirstNameEditText, "Sky");
        TestApp.type(main, R.id.accountCreationLastNameEditText, "Prairie");
        TestApp.type(main, R.id.accountCreationEmailEditText, email);
        TestApp.type(main, R.id.accountCreationPasswordEditText, "Skyway#2024go");
        TestApp.click(main, R.id.accountCreationNextButton);
        TestApp.type(main, R.id.accountCreationPhoneEditText, "7015550177");
        ((CheckBox) TestApp.view(main, R.id.accountCreationTermsCheckBox)).setChecked(true);
        ((CheckBox) TestApp.view(main, R.id.accountCreationNotARobotCheckBox)).setChecked(true);
        TestApp.click(main, R.id.accountCreationCreateButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AccountValidationFragment && TestApp.account(email) != null);
        Account account = TestApp.account(email);
        TestApp.openLastLink(account.email);
        TestApp.openLastLink(account.contactPhone);
        TestApp.waitFor(40, () -> TestApp.screenTexts().contains("Your account has been validated!"));
        TestApp.click(main, R.id.accountValidationProceedButton);
        try {
        TestApp.waitFor(() -> TestApp.topFragment() instanceof BiometricDataSignInFragment);
        } catch (AssertionError e) { System.out.println("DIAG tab " + MainActivity.getCurrentTab() + " top " + TestApp.topFragment() + " t3 " + MainActivity.getFragmentTabManager().peekOnTab(3) + " stage " + new AccountCreationData().getStage() + TestApp.screenTexts()); throw e; }
        TestApp.click(main, R.id.biometricDataSignInNextButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof FundingProfileFragment);
        return account;
    }

    /** Fills the new card screen and saves; it goes back to the funding screen. */
    private void addCard(String number) {
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddBillingCardTwoFragment);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 3);
        Spinner years = TestApp.view(main, R.id.addBillingCardExpirationYearSpinner);
        for (int i = 0; i < years.getCount(); i++) {
            if (year.equals(years.getItemAtPosition(i))) {
                years.setSelection(i);
            }
        }
        typeAndNext(R.id.addBillingCardNumberEditText, number);
        typeAndNext(R.id.addBillingCardCvcEditText, "777");
        typeAndNext(R.id.addBillingCardNameEditText, "Sky Prairie");
        typeAndNext(R.id.addBillingCardPostalCodeEditText, "58638");
        TestApp.click(main, R.id.addBillingCardSaveButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof FundingProfileFragment
                && TestApp.view(main, R.id.fundingProfileAcceptProfileButton).isEnabled());
    }

    private void typeAndNext(int id, String text) {
        TestApp.type(main, id, text);
        ((EditText) TestApp.view(main, id)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    private static List<Card> cardsOf(Account account) {
        List<Card> cards = new ArrayList<>();
        for (Card c : TestApp.backOffice.getState().cards) {
            if (c.accountId == account.id) {
                cards.add(c);
            }
        }
        return cards;
    }

    @Test
    public void aDeniedCardIsReplacedThenTheFundingIsCharged() throws Exception {
        Account account = registered("sky@ambu.example");
        TestApp.click(main, R.id.fundingProfileAddCreditCardButton);
        addCard("4000 0000 0000 0002");
        TestApp.click(main, R.id.fundingProfileAcceptProfileButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ConfirmFundingFragment);
        assertTrue(TestApp.screenTexts().contains("************0002"));

        // the bank declines it: OK goes back to add another card
        TestApp.click(main, R.id.confirmFundingChargeCardButton);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0f, account.balance, 0.001f);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addCard("4242 4242 4242 4242");

        TestApp.click(main, R.id.fundingProfileAcceptProfileButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ConfirmFundingFragment);
        assertTrue(TestApp.screenTexts().contains("************4242"));
        TestApp.click(main, R.id.confirmFundingChargeCardButton);
        TestApp.waitFor(() -> ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));

        Card good = cardsOf(account).get(1);
        assertEquals("4242424242424242", good.number);
        assertTrue(good.primary);
        assertEquals(20f, account.balance, 0.001f);
        assertEquals(5f, account.minimumAccountBalance, 0.001f);
        assertEquals(20f, account.autoAddAmount, 0.001f);
        assertEquals(good.id, account.autoAddCardId);
    }
}
