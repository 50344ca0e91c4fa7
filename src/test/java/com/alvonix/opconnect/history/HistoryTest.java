/*
 * Logs the driver in before each test and reads the history screens from the Profile tab against
 * the stub back office. The tests add or change sessions, billing events and the balance in its
 * state, in places while holding a lock on the state object. Expected rows are rebuilt from that
 * same state with the same month bounds the screens use. showMonth opens a history or pages to
 * another month and waits for its label; rows reads list rows through the adapter. The tests cover
 * a session's detail, paging, twelve-hour start times, a night date in another time zone, a
 * running session, the balance's colour and the back office going away.
 */
package com.alvonix.opconnect.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonix.api.data.SessionData;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;
import com.alvonix.stubs.backoffice.BackOfficeState.Account;
import com.alvonix.stubs.backoffice.BackOfficeState.BillingEvent;
import com.alvonix.stubs.backoffice.BackOfficeState.Session;
import com.alvonix.stubs.backoffice.BackOfficeState.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Charging history and billing history by month, from the Profile tab. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private MainActivity main;
    private Account driver;
    /**
     * Formats expected amounts exactly as the screens show them.
     */
    private BrandedApplication brand;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        main = TestApp.startLoggedIn(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        driver = TestApp.account(TestApp.DRIVER_EMAIL);
        brand = new BrandedApplication(OpConnectApplication.applicationType);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    /** The first moment of the month monthsBack months ago (UTC, as the history screens count months). */
    private static Calendar month(int monthsBack) {
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // Clearing to day 1 at 00:00:00.000 before subtracting keeps the result on a month's
        // start; for example, monthsBack 1 on 20 March gives 1 February 00:00 UTC, and monthsBack
        // -1 gives the start of next month.
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        month.set(Calendar.MILLISECOND, 0);
        month.add(Calendar.MONTH, -monthsBack);
        return month;
    }

    private static boolean inMonth(long time, int monthsBack) {
        // Half-open range: for 0 it runs from the start of this month up to, but not including,
        // the start of next month.
        return time >= month(monthsBack).getTimeInMillis() && time < month(monthsBack - 1).getTimeInMillis();
    }

    private String monthLabel(int monthsBack) {
        Calendar month = month(monthsBack);
        // The phrase, then the month's name from monthArray indexed by Calendar.MONTH (0 for
        // January), then the year, as the label reads on screen.
        return main.getString(R.string.activityForMonthPhrase) + " "
                + main.getResources().getStringArray(R.array.monthArray)[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR);
    }

    private String text(int id) {
        return ((TextView) TestApp.view(main, id)).getText().toString();
    }

    /** Opens a history from the profile menu, or goes to another month, and waits for the answer. */
    private void showMonth(int buttonId, int labelId, int priorId, int monthsBack) {
        TestApp.click(main, buttonId);
        // Both must hold: the label of the month asked for, and the prior button enabled.
        TestApp.waitFor(() -> monthLabel(monthsBack).equals(textOrEmpty(labelId)) && TestApp.view(main, priorId).isEnabled());
    }

    private String textOrEmpty(int id) {
        // Returns empty when there is no top fragment or view yet, so a wait keeps polling instead
        // of throwing; a view that is not a TextView also reads as empty.
        View found = TestApp.topFragment() == null || TestApp.topFragment().getView() == null ? null
                : TestApp.topFragment().getView().findViewById(id);
        return found instanceof TextView ? ((TextView) found).getText().toString() : "";
    }

    /** The rows of a history list as a person sees them scrolling through it (the date column left out). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = TestApp.visibleTexts(list.getAdapter().getView(i, null, list));
            // subList(1, ...) drops the date; the rest are joined with " | ", so a title and "1.50
            // kWh" give "title | 1.50 kWh".
            rows.add(String.join(" | ", texts.subList(1, texts.size())));
        }
        return rows;
    }

    private static String title(int stationId) {
        for (Station s : TestApp.backOffice.getState().stations) {
            if (s.id == stationId) {
                return s.title;
            }
        }
        // Null when no station has the id.
        return null;
    }

    /** The driver's sessions the back office holds that began in that month, newest first, as rows. */
    private List<Session> sessions(int monthsBack) {
        List<Session> list = new ArrayList<>();
        for (Session s : TestApp.backOffice.getState().sessions) {
            if (s.accountId == driver.id && inMonth(s.start, monthsBack)) {
                // Inserting at 0 reverses the state's order, so the list is newest first when the
                // state holds sessions oldest first.
                list.add(0, s);
            }
        }
        return list;
    }

    /** A finished one-minute session of the driver's at station 509, in the back office. */
    private void addSession(long start) {
        Session session = new Session();
        // Built inside the lock, so the session goes into the list already complete.
        synchronized (TestApp.backOffice.getState()) {
            session.accountId = driver.id;
            session.stationId = 509;
            session.connector = 1;
            session.start = start;
            // A stop time is what makes it finished rather than running; see
            // aSessionStillRunningShowsNoCost.
            session.stop = start + 60000L;
            TestApp.backOffice.getState().sessions.add(session);
        }
    }

    private static String row(Session s) {
        // Locale.US keeps the decimal point; %.02f gives two places, so 7.2 reads "7.20 kWh".
        return title(s.stationId) + " | " + String.format(Locale.US, "%.02f kWh", s.energy);
    }

    private List<String> billingRows(int monthsBack) {
        List<String> rows = new ArrayList<>();
        for (BillingEvent e : TestApp.backOffice.getState().billingEvents) {
            if (e.accountId == driver.id && inMonth(e.time, monthsBack)) {
                // Type 1 reads as a charging session with its station's name; any other type reads
                // as a payment thank-you.
                String what = e.type == 1 ? main.getString(R.string.chargingSessionPhrase) + " " + e.stationName
                        : main.getString(R.string.paymentThankYouPhrase);
                // Prepended for newest first, like sessions; an amount of 10 reads $10.00.
                rows.add(0, what + " | " + String.format(Locale.US, "$%.02f", e.amount));
            }
        }
        return rows;
    }

    @Test
    public void chargingHistoryByMonthWithTheDetailOfASession() {
        showMonth(R.id.chargingHistoryButton, R.id.sessionDateRangeTextView, R.id.sessionHistoryPriorButton, 0);
        ListView list = TestApp.view(main, R.id.chargingSessionTwoList);
        List<String> expected = new ArrayList<>();
        sessions(0).forEach(s -> expected.add(row(s)));
        assertEquals(expected, rows(list));
        // The current month has no next month, so Next is off.
        assertFalse(TestApp.view(main, R.id.sessionHistoryNextButton).isEnabled());

        showMonth(R.id.sessionHistoryPriorButton, R.id.sessionDateRangeTextView, R.id.sessionHistoryPriorButton, 1);
        List<Session> prior = sessions(1);
        expected.clear();
        prior.forEach(s -> expected.add(row(s)));
        assertEquals(expected, rows(list));
        // Having paged back, Next is on.
        assertTrue(TestApp.view(main, R.id.sessionHistoryNextButton).isEnabled());

        // The first row on screen and prior.get(0) are both the newest session of last month.
        Session session = prior.get(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingSessionDetailFragment);
        // Whole minutes by integer division: 150 minutes give "02:30  hrs"; 90 give "01:30  hr",
        // since only a whole-hour count above 1 takes hrs.
        long minutes = (session.stop - session.start) / 60000;
        assertEquals(title(session.stationId), text(R.id.sessionTwoDetailStationText));
        assertEquals(String.valueOf(session.connector), text(R.id.sessionTwoDetailReceptacleText));
        assertEquals(String.format(Locale.US, "%.02f kWh", session.energy), text(R.id.sessionTwoDetailEnergyUsedText));
        assertEquals(String.format(Locale.US, "%02d:%02d  %s", minutes / 60, minutes % 60, minutes / 60 > 1 ? "hrs" : "hr"),
                text(R.id.sessionTwoDetailDurationText));
        assertEquals(brand.getCurrencyDisplay(session.cost), text(R.id.sessionTwoDetailCostText));

        TestApp.click(main, R.id.sessionTwoDetailCloseButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingSessionHistoryFragment);
    }

    @Test
    public void nextGoesBackToThisMonthsSessionsAndAStartTimeReadsOnTwelveHours() {
        Calendar evening = Calendar.getInstance(Locale.US);
        // Two weeks past the UTC start of last month, then set to 18:00 in the default zone, which
        // keeps it well inside last month.
        evening.setTimeInMillis(month(1).getTimeInMillis() + 14 * 86400000L);
        evening.set(Calendar.HOUR_OF_DAY, 18);
        evening.set(Calendar.MINUTE, 0);
        addSession(evening.getTimeInMillis());
        // A finished session two minutes ago puts one in this month as well.
        addSession(System.currentTimeMillis() - 120000L);
        showMonth(R.id.chargingHistoryButton, R.id.sessionDateRangeTextView, R.id.sessionHistoryPriorButton, 0);
        showMonth(R.id.sessionHistoryPriorButton, R.id.sessionDateRangeTextView, R.id.sessionHistoryPriorButton, 1);
        // Current month, back one, then Next to return; the list must again hold this month's
        // sessions.
        showMonth(R.id.sessionHistoryNextButton, R.id.sessionDateRangeTextView, R.id.sessionHistoryPriorButton, 0);
        ListView list = TestApp.view(main, R.id.chargingSessionTwoList);
        // Only the count is compared here.
        assertEquals(sessions(0).size(), list.getAdapter().getCount());

        showMonth(R.id.sessionHistoryPriorButton, R.id.sessionDateRangeTextView, R.id.sessionHistoryPriorButton, 1);
        List<String> rows = rows(list);
        // Index of the first row for station 509, the station addSession uses.
        int index = rows.indexOf(rows.stream().filter(r -> r.startsWith(title(509))).findFirst().get());
        list.performItemClick(list.getAdapter().getView(index, null, list), index, 0);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingSessionDetailFragment);
        // 18:00 reads "06:00 PM": twelve-hour clock with a leading zero.
        assertEquals("06:00 PM", text(R.id.sessionTwoDetailStartTimeText));
    }

    @Test
    public void aSessionAtTwoInTheNightIsDatedOnItsOwnDay() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped for this test and restored in finally, so later tests keep
        // theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar night = Calendar.getInstance(Locale.US);
            night.set(2026, Calendar.JANUARY, 16, 2, 0, 0);
            // The start is given as /Date(milliseconds)/, the form these SessionData methods take.
            String start = "/Date(" + night.getTimeInMillis() + ")/";
            // 2:00 on 16 January in New York, UTC-5 in winter, is 07:00 UTC the same day.
            assertEquals("01/16", new SessionData().getFormattedMonthDay(start));
            // Medium date format in the default zone, now New York.
            assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(night.getTime()), new SessionData().getFormattedDate(start));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSessionStillRunningShowsNoCost() {
        BackOfficeState state = TestApp.backOffice.getState();
        Session running = new Session();
        synchronized (state) {
            running.accountId = driver.id;
            running.stationId = 509;
            running.connector = 1;
            // Started twenty minutes ago with a transaction id and no stop time, so it is running.
            running.start = System.currentTimeMillis() - 20 * 60000L;
            running.transactionId = 4242;
            state.sessions.add(running);
        }
        showMonth(R.id.chargingHistoryButton, R.id.sessionDateRangeTextView, R.id.sessionHistoryPriorButton, 0);
        ListView list = TestApp.view(main, R.id.chargingSessionTwoList);
        // The newest session of the month, so it is the first row.
        assertTrue(rows(list).get(0).startsWith(title(509)));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingSessionDetailFragment);
        assertEquals("active", text(R.id.sessionTwoDetailDurationText));
        // The cost value and its label are both GONE, not merely empty.
        assertEquals(View.GONE, TestApp.view(main, R.id.sessionTwoDetailCostText).getVisibility());
        assertEquals(View.GONE, TestApp.view(main, R.id.sessionTwoDetailCostLabel).getVisibility());
    }

    @Test
    public void billingHistoryByMonthWithTheBalanceOfTheCurrentMonth() {
        BillingEvent payment = new BillingEvent();
        synchronized (TestApp.backOffice.getState()) {
            payment.accountId = driver.id;
            // One minute ago puts it in this month; type 2 reads as a payment thank-you.
            payment.time = System.currentTimeMillis() - 60000L;
            payment.amount = 10f;
            payment.type = 2;
            TestApp.backOffice.getState().billingEvents.add(payment);
        }
        showMonth(R.id.billingHistoryButton, R.id.billingDateRangeTextView, R.id.historyPriorButton, 0);
        ListView list = TestApp.view(main, R.id.billingHistoryTwoList);
        assertEquals(billingRows(0), rows(list));
        TextView balance = TestApp.view(main, R.id.billingAccountAmountTextView);
        assertEquals(View.VISIBLE, balance.getVisibility());
        // The seeded balance shows in the brand's currency format and in black.
        assertEquals(brand.getCurrencyDisplay(driver.balance), balance.getText().toString());
        assertEquals(Color.BLACK, balance.getCurrentTextColor());

        showMonth(R.id.historyPriorButton, R.id.billingDateRangeTextView, R.id.historyPriorButton, 1);
        assertEquals(billingRows(1), rows(list));
        // Another month hides the balance: anything but VISIBLE passes.
        assertNotEquals(View.VISIBLE, balance.getVisibility());

        // meanwhile a session was billed beyond the balance: back in this month it shows red
        synchronized (TestApp.backOffice.getState()) {
            // Changed under the lock while another month is shown, so coming back to this month
            // must fetch the balance again.
            driver.balance = -3.25f;
        }
        showMonth(R.id.historyNextButton, R.id.billingDateRangeTextView, R.id.historyPriorButton, 0);
        assertEquals(billingRows(0), rows(list));
        assertEquals(View.VISIBLE, balance.getVisibility());
        assertEquals(brand.getCurrencyDisplay(-3.25f), balance.getText().toString());
        // A negative balance, -3.25, shows in red.
        assertEquals(Color.RED, balance.getCurrentTextColor());
    }

    @Test
    public void withTheBackOfficeGoneTheHistoryGoesBackToTheProfileMenu() {
        // Only the back office is stopped here, not all the stubs.
        TestApp.backOffice.stop();
        TestApp.click(main, R.id.chargingHistoryButton);
        TestApp.waitFor(() -> main.getString(R.string.networkProblemTryAgainSentence).equals(ShadowToast.getTextOfLatestToast()));
        // The history fragment is left, whichever screen ends up on top.
        TestApp.waitFor(() -> !(TestApp.topFragment() instanceof ChargingSessionHistoryFragment));
        assertFalse(OpConnectApplication.getBackOfficeIsReachable());
    }
}
