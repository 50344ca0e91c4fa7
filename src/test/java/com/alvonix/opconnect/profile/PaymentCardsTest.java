/*
 * Drives the Profile tab's billing-card screens under Robolectric and checks two things: what the
 * list shows, and the Card records in the back office state TestApp keeps. Every test starts with
 * two cards, 201 ending 1111 as primary and 202 ending 0002. openCards signs the driver in and
 * opens the list. reloaded wraps any action that leads back to the list and waits until the list
 * fragment has a new adapter; that is how a test knows the cards were fetched again. row,
 * shownNumbers and checked read the visible rows, while card and cardNumbered look up the back
 * office cards by id or by full number.
 */
package com.alvonix.opconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Billing cards on the Profile tab: list, detail, make primary, edit, delete and add a card. */
@RunWith(RobolectricTestRunner.class)
public class PaymentCardsTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        main = openCards();
    }

    @After
    public void tearDown() {
        closeCards();
    }

    /**
     * Logging out comes before the activity closes and the services stop, so no session outlives
     * the test.
     */
    static void closeCards() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    /** The app from its start, the driver logged in, Profile tab, "Billing cards": the cards listed. */
    static MainActivity openCards() {
        // The back office is marked reachable before the app starts, so the login and the card
        // fetch go through.
        TestApp.backOfficeWasReachable();
        MainActivity main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        // No cards fragment exists yet, so reloaded's captured adapter is null and the wait ends
        // once the loaded list has any adapter.
        reloaded(main, () -> TestApp.click(main, R.id.billingCardManagementButton));
        return main;
    }

    static ListView cardList(MainActivity main) {
        return TestApp.view(main, R.id.billingCardList);
    }

    /** The adapter of the card list, or null while the cards screen has no view. */
    private static ListAdapter cards() {
        // Looks for the cards screen among the fragments of tab 3.
        Fragment cards = MainActivity.getFragmentTabManager().findFragment(3, BillingCardFragment.class.getName());
        return cards == null || cards.getView() == null ? null
                : ((ListView) cards.getView().findViewById(R.id.billingCardList)).getAdapter();
    }

    /** The row of the card whose shown number ends with these digits. */
    static View row(MainActivity main, String lastDigits) {
        ListView list = cardList(main);
        // Only rows currently laid out as children are searched, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.billingCardTextView);
            // Numbers are shown masked, e.g. "************1111" ends with "1111".
            if (number.getText().toString().endsWith(lastDigits)) {
                return list.getChildAt(i);
            }
        }
        // Callers that call findViewById on the result fail with a NullPointerException when no
        // row matches.
        return null;
    }

    /** Does what leads (back) to the cards and waits for their list to be loaded anew. */
    static void reloaded(MainActivity main, Runnable action) {
        // The comparison is by identity, so a list still showing the adapter it had before the
        // action does not end the wait.
        ListAdapter before = cards();
        action.run();
        // All three must hold at once: the list is on top, it has a view, and its adapter is not
        // the captured one.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof BillingCardFragment && cards() != null && cards() != before);
    }

    /** Clicks the card's radio button (make primary). */
    static void makePrimary(MainActivity main, String lastDigits) {
        reloaded(main, () -> TestApp.tap(row(main, lastDigits).findViewById(R.id.cardRadioButton)));
    }

    private List<String> shownNumbers() {
        List<String> numbers = new ArrayList<>();
        ListView list = cardList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.billingCardTextView)).getText().toString());
        }
        return numbers;
    }

    /**
     * Returns null when no card has the id, which the delete test uses to prove removal.
     */
    private static Card card(int id) {
        for (Card c : TestApp.backOffice.getState().cards) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private static Card cardNumbered(String number) {
        for (Card c : TestApp.backOffice.getState().cards) {
            if (c.number.equals(number)) {
                return c;
            }
        }
        return null;
    }

    private static boolean checked(View row) {
        return ((RadioButton) row.findViewById(R.id.cardRadioButton)).isChecked();
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = TestApp.view(main, spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals, so the spinner's items must be Strings that match
            // exactly, e.g. "03" and not "3".
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Lets the selection listener run before the next step reads the form.
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** Types into a field and presses the keyboard's Next, which shows the field's errors. */
    private EditText typeAndNext(int id, String text) {
        TestApp.type(main, id, text);
        EditText field = TestApp.view(main, id);
        // Acting as the keyboard's Next runs the field's check; idle lets it set the error before
        // the caller reads it.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        TestApp.idle();
        return field;
    }

    private String string(int id) {
        return main.getString(id);
    }

    @Test
    public void listShowsTheCardsAndTheDetailOfOne() {
        // Both cards are listed in this order, with card 201 checked as primary.
        assertEquals(List.of("************1111", "************0002"), shownNumbers());
        assertTrue(checked(row(main, "1111")));
        assertFalse(checked(row(main, "0002")));

        // Tapping the number text, not the radio button or edit button, opens the detail screen.
        TestApp.tap(row(main, "0002").findViewById(R.id.billingCardTextView));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof BillingCardDetailFragment);
        List<String> texts = TestApp.screenTexts();
        // The list of texts is the failure message, so a missing entry shows what the screen held
        // instead.
        assertTrue(texts.toString(), texts.containsAll(List.of("************0002", "Dana Prairie", "08/31",
                string(R.string.notPrimaryPaymentSentence))));
    }

    @Test
    public void radioButtonMakesTheCardPrimary() {
        makePrimary(main, "0002");

        // The back office moves the primary flag from 201 to 202, and the list reflects the same
        // change.
        assertTrue(card(202).primary);
        assertFalse(card(201).primary);
        assertTrue(checked(row(main, "0002")));
        assertFalse(checked(row(main, "1111")));
    }

    @Test
    public void editSavesNameAndExpiryButNotAShortName() {
        TestApp.tap(row(main, "1111").findViewById(R.id.editButton));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof EditBillingCardFragment);
        assertEquals("Dana Prairie", ((EditText) TestApp.view(main, R.id.cardNameEditText)).getText().toString());
        // Card 201's stored expiry fills the spinners as month "12" and year "2030".
        assertEquals("12", ((Spinner) TestApp.view(main, R.id.editExpirationMonthSpinner)).getSelectedItem());
        assertEquals("2030", ((Spinner) TestApp.view(main, R.id.editExpirationYearSpinner)).getSelectedItem());

        // too short: the field shows why and nothing is sent
        TestApp.type(main, R.id.cardNameEditText, "Di");
        // A two-letter name fails the check on the screen, so the back office card keeps "Dana
        // Prairie".
        TestApp.click(main, R.id.editCardSaveButton);
        assertEquals(string(R.string.errorInvalidCardNameSentence),
                ((EditText) TestApp.view(main, R.id.cardNameEditText)).getError().toString());
        assertTrue(TestApp.topFragment() instanceof EditBillingCardFragment);
        assertEquals("Dana Prairie", card(201).name);

        TestApp.type(main, R.id.cardNameEditText, "Dana J Prairie");
        select(R.id.editExpirationMonthSpinner, "03");
        select(R.id.editExpirationYearSpinner, "2032");
        reloaded(main, () -> TestApp.click(main, R.id.editCardSaveButton));
        assertEquals("Dana J Prairie", card(201).name);
        // Expiry is stored as month plus the year's last two digits: "03" and "2032" give "0332".
        assertEquals("0332", card(201).expiration);
        // Editing the name and expiry leaves the card primary.
        assertTrue(card(201).primary);
    }

    @Test
    public void deleteFromTheListOrTheEditScreenRemovesTheCard() {
        // The delete button on the list row removes card 202; the edit screen's delete button then
        // removes 201.
        reloaded(main, () -> TestApp.tap(row(main, "0002").findViewById(R.id.billingCardDeleteButton)));
        assertNull(card(202));
        assertEquals(List.of("************1111"), shownNumbers());

        TestApp.tap(row(main, "1111").findViewById(R.id.editButton));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof EditBillingCardFragment);
        reloaded(main, () -> TestApp.click(main, R.id.editCardDeleteButton));
        assertNull(card(201));
        assertEquals(List.of(), shownNumbers());
        // without a card there is no automatic funding to set
        assertEquals(View.GONE, TestApp.view(main, R.id.autoAddFundsButton).getVisibility());
    }

    @Test
    public void newCardIsAddedToTheAccount() {
        TestApp.click(main, R.id.addNewCardButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddBillingCardTwoFragment);
        View save = TestApp.view(main, R.id.addBillingCardSaveButton);
        // Save stays disabled until every field passes its check.
        assertFalse(save.isEnabled());

        // Two years ahead keeps the expiry in the future on any date; in 2026 this gives "2028"
        // and an expiry of "0728".
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2);
        // Typed with spaces; the back office stores the number as digits only.
        typeAndNext(R.id.addBillingCardNumberEditText, "4242 4242 4242 4242");
        select(R.id.addBillingCardExpirationMonthSpinner, "07");
        select(R.id.addBillingCardExpirationYearSpinner, year);
        typeAndNext(R.id.addBillingCardCvcEditText, "321");
        typeAndNext(R.id.addBillingCardNameEditText, "Dana Prairie");
        typeAndNext(R.id.addBillingCardPostalCodeEditText, "58638");
        assertTrue(save.isEnabled());
        reloaded(main, () -> TestApp.click(main, R.id.addBillingCardSaveButton));
        Card added = cardNumbered("4242424242424242");
        assertNotNull(added);
        assertEquals("07" + year.substring(2), added.expiration);
        assertEquals("Dana Prairie", added.name);
        assertEquals("58638", added.billingAddress.get("Zip").getAsString());
        // A new card is not made primary while the account already has one.
        assertFalse("the account has a primary card already", added.primary);
        assertTrue(shownNumbers().contains("************4242"));
    }

    @Test
    public void newCardFieldsAreCheckedBeforeAndByTheBackOffice() {
        TestApp.click(main, R.id.addNewCardButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof AddBillingCardTwoFragment);
        View save = TestApp.view(main, R.id.addBillingCardSaveButton);

        assertEquals(string(R.string.errorInvalidCardNumberSentence),
                typeAndNext(R.id.addBillingCardNumberEditText, "4242 4242").getError().toString());
        // The same length as the accepted number but a different last digit gives the second
        // number error, not the first.
        assertEquals(string(R.string.errorInvalidCardNumberSentenceTwo),
                typeAndNext(R.id.addBillingCardNumberEditText, "4242 4242 4242 4241").getError().toString());
        assertEquals(string(R.string.errorInvalidCvcSentence),
                typeAndNext(R.id.addBillingCardCvcEditText, "32").getError().toString());
        assertEquals(string(R.string.errorInvalidCardNameSentence),
                typeAndNext(R.id.addBillingCardNameEditText, "Di").getError().toString());
        // Only the start is compared, as the shown error may carry more text after the sentence.
        assertTrue(typeAndNext(R.id.addBillingCardPostalCodeEditText, "5863").getError().toString()
                .startsWith(string(R.string.errorZipCodeBadFormatSentence)));
        assertFalse(save.isEnabled());

        typeAndNext(R.id.addBillingCardNumberEditText, "4242 4242 4242 4242");
        typeAndNext(R.id.addBillingCardCvcEditText, "321");
        typeAndNext(R.id.addBillingCardNameEditText, "Dana Prairie");
        // A valid postal code clears the field's error.
        assertNull(typeAndNext(R.id.addBillingCardPostalCodeEditText, "58638").getError());
        assertTrue(save.isEnabled());

        // a month already past: the back office refuses the card (none is past in January)
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it equals the number of the month before the current
        // one: in May it is 4, formatted "04", April of this year, already past. In January it is
        // 0 and would give "00", which is no month, so the check is skipped.
        if (now.get(Calendar.MONTH) > Calendar.JANUARY) {
            select(R.id.addBillingCardExpirationMonthSpinner, String.format("%02d", now.get(Calendar.MONTH)));
            select(R.id.addBillingCardExpirationYearSpinner, String.valueOf(now.get(Calendar.YEAR)));
            TestApp.click(main, R.id.addBillingCardSaveButton);
            TestApp.waitFor(() -> string(R.string.dataNotAcceptedTryAgainSentence).equals(ShadowToast.getTextOfLatestToast()));
            // After the refusal, the form stays open with Save enabled, and no card with that
            // number was stored.
            assertTrue(TestApp.topFragment() instanceof AddBillingCardTwoFragment);
            assertTrue(save.isEnabled());
            assertNull(cardNumbered("4242424242424242"));
        }
    }
}
