/*
 * Checks adding funds from the billing cards screen that PaymentCardsTest.openCards opens. It
 * covers a one-time amount taken from the slider or typed, the refusals for a zero amount, Cancel
 * and a declined card, and saved automatic funding. Each test reads the driver's balance from the
 * back office first and compares the account record after the charge. Expected amounts go through
 * a BrandedApplication built for the running application type, so they match the screens. The
 * enter, text and charge helpers wrap typing, reading and the final Charge step.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Add funds now (amount from the slider or typed) and automatic funding, from the billing cards screen. */
@RunWith(RobolectricTestRunner.class)
public class AddFundsTest {

    private MainActivity main;
    private BrandedApplication brand;
    /**
     * The back-office record of the signed-in driver; its balance and funding fields change as the
     * back office handles charges.
     */
    private Account driver;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        main = PaymentCardsTest.openCards();
        // Built from the same application type as the app, so getCurrencyDisplay gives the exact
        // strings the screens show.
        brand = new BrandedApplication(OpConnectApplication.applicationType);
        driver = TestApp.account(TestApp.DRIVER_EMAIL);
    }

    @After
    public void tearDown() {
        PaymentCardsTest.closeCards();
    }

    /** Types an amount and presses the keyboard's Done, which takes it. */
    private void enter(int id, String amount) {
        TestApp.type(main, id, amount);
        ((EditText) TestApp.view(main, id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs the work the Done action posted, so the formatted value is on screen before the
        // caller reads it.
        TestApp.idle();
    }

    private String text(int id) {
        // The cast means id must name a TextView, which EditText fields are.
        return ((TextView) TestApp.view(main, id)).getText().toString();
    }

    /** Charge on the confirmation screen; returns once the status screen shows the balance. */
    private void charge() {
        TestApp.click(main, R.id.chargeCardButton);
        // Waiting for a non-empty balance as well as the fragment makes sure the charge's answer
        // has been shown.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddFundsStatusFragment && !text(R.id.newAccountBalanceAmount).isEmpty());
    }

    @Test
    public void addFundsWithTheSliderOrATypedAmount() {
        float before = driver.balance;
        SeekBar slider = TestApp.view(main, R.id.seekBarSlider);
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        TestApp.idle();
        // Two right-arrow presses leave the field at 10 in the brand's currency format.
        assertEquals(brand.getCurrencyDisplay(10f), text(R.id.addAmountText));

        enter(R.id.addAmountText, "$12.50");
        assertEquals(brand.getCurrencyDisplay(12.5f), text(R.id.addAmountText));
        // Typing 12.50 moves the slider to 12: its progress holds whole units and the fraction is
        // dropped.
        assertEquals(12, slider.getProgress());

        TestApp.click(main, R.id.addFundsButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddFundsConfirmationFragment);
        // The confirmation shows the primary card masked down to its last four digits.
        assertEquals("************1111", text(R.id.cardNumber));
        assertEquals(brand.getCurrencyDisplay(12.5f), text(R.id.chargeAmount));
        // A one-time add hides the minimum-balance line.
        assertEquals(View.GONE, TestApp.view(main, R.id.minBalanceAmount).getVisibility());

        charge();
        assertEquals(main.getString(R.string.successExclaimLabel), text(R.id.statusTitle));
        assertEquals(main.getString(R.string.newBalanceSentence), text(R.id.newAccountBalanceText));
        // The back office credited exactly the typed 12.50, within float tolerance.
        assertEquals(before + 12.5f, driver.balance, 0.001f);
        assertEquals(brand.getCurrencyDisplay(before + 12.5f), text(R.id.newAccountBalanceAmount));

        PaymentCardsTest.reloaded(main, () -> TestApp.click(main, R.id.returnToAccountButton));
    }

    @Test
    public void nothingIsChargedForNoAmountOnCancelOrByADeniedCard() {
        float before = driver.balance;
        enter(R.id.addAmountText, "0");
        // A zero amount keeps Add funds disabled, so nothing can reach the confirmation.
        assertFalse(TestApp.view(main, R.id.addFundsButton).isEnabled());

        enter(R.id.addAmountText, "5");
        TestApp.click(main, R.id.addFundsButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddFundsConfirmationFragment);
        // Cancel on the confirmation returns to the reloaded cards screen without charging.
        PaymentCardsTest.reloaded(main, () -> TestApp.click(main, R.id.cancelAddFunds));

        // the second card is declined by its bank
        PaymentCardsTest.makePrimary(main, "0002");
        enter(R.id.addAmountText, "5");
        TestApp.click(main, R.id.addFundsButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddFundsConfirmationFragment);
        assertEquals("************0002", text(R.id.cardNumber));
        charge();
        // A refusal turns the status title into the denied phrase in upper case, puts the card
        // contact text below it and shows the unchanged balance.
        assertEquals(main.getString(R.string.cardDeniedPhrase).toUpperCase(), text(R.id.statusTitle));
        assertTrue(text(R.id.newAccountBalanceText).startsWith(main.getResources().getStringArray(R.array.contactCardMerchantArray)[0]));
        assertEquals(brand.getCurrencyDisplay(before), text(R.id.newAccountBalanceAmount));
        assertEquals(before, driver.balance, 0.001f);
    }

    @Test
    public void automaticFundingIsSaved() {
        float before = driver.balance;
        // a zero amount is not taken, and the button stays off: back, and the cards opened again
        enter(R.id.whenBalanceBelowAmount, "0");
        // With a zero threshold the button does nothing and the cards screen stays on top; the
        // cards are then opened again through the profile menu.
        TestApp.click(main, R.id.autoAddFundsButton);
        assertTrue(TestApp.topFragment() instanceof BillingCardFragment);
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ProfileMenuFragment);
        PaymentCardsTest.reloaded(main, () -> TestApp.click(main, R.id.billingCardManagementButton));

        enter(R.id.whenBalanceBelowAmount, "10");
        enter(R.id.addToAccountText, "30");
        assertEquals(brand.getCurrencyDisplay(10f), text(R.id.whenBalanceBelowAmount));
        TestApp.click(main, R.id.autoAddFundsButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddFundsConfirmationFragment);
        // Automatic funding shows the fourth line with the threshold, unlike a one-time add.
        assertEquals(View.VISIBLE, TestApp.view(main, R.id.fundsConfirmationFourthLine).getVisibility());
        assertEquals(brand.getCurrencyDisplay(10f), text(R.id.minBalanceAmount));
        assertEquals(brand.getCurrencyDisplay(30f), text(R.id.chargeAmount));

        charge();
        assertEquals(main.getString(R.string.successExclaimLabel), text(R.id.statusTitle));
        assertEquals(10f, driver.minimumAccountBalance, 0.001f);
        assertEquals(30f, driver.autoAddAmount, 0.001f);
        assertEquals(201, driver.autoAddCardId);
        // The back office saved the threshold, the amount and card 201 for automatic funding, and
        // charged nothing now.
        assertEquals(before, driver.balance, 0.001f);

        // "Start charging" goes to the charge tab, the Profile tab back to the cards
        TestApp.click(main, R.id.startChargingSessionButton);
        assertEquals(1, MainActivity.getCurrentTab());
        // Tab 3 still has the cards screen on top, so going back to Profile lands there.
        TestApp.waitFor(() -> BillingCardFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
    }
}
