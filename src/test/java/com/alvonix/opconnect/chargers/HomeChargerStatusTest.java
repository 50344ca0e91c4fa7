/*
 * Walks through the status screen of WP100234 as the back office's status changes. Connected, it
 * shows today's schedule and "Start charging now". Tapping that button should set the stored
 * status to 2, after which the reopened screen shows Charging, Stop charging and the energy drawn.
 * The edit icon opens the schedule for the same charger. With the status set to 7, the screen
 * shows Error with no button and no schedule line. openStatus makes each check wait for the list
 * and then for the expected status text.
 */
package com.alvonix.opconnect.chargers;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

// A charger's status from My chargers: connected with today's schedule and "Start charging now", which
// starts it; charging with the energy drawn; a fault; the edit icon opens the schedule.
@RunWith(RobolectricTestRunner.class)
public class HomeChargerStatusTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void showsTheStatusAndStartsChargingNow() {
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        // Status labels and button phrases are compared upper-cased, as the screen shows them.
        String connected = main.getString(R.string.connectedLabel).toUpperCase();
        openStatus(connected);
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        // The expected line depends on the day the test runs: on weekends the stored schedule is
        // Anytime, on weekdays it is 1:00AM to 6:00AM.
        String schedule = (today == DayOfWeek.SATURDAY || today == DayOfWeek.SUNDAY)
                ? main.getString(R.string.anytimeTodayPhrase) : "Today from 1:00AM to 6:00AM";
        assertTrue(TestApp.screenTexts().toString(), TestApp.screenTexts().containsAll(List.of("WP100234", connected, schedule,
                main.getString(R.string.startChargingNowPhrase).toUpperCase())));

        TestApp.click(main, R.id.homeChargerChargingButton);
        // Starting to charge shows up in the back office as status 2.
        TestApp.waitFor(() -> homeCharger("WP100234").status == 2);

        main.onBackPressed();
        String charging = main.getString(R.string.chargingLabel).toUpperCase();
        openStatus(charging);
        List<String> texts = TestApp.screenTexts();
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.stopChargingPhrase).toUpperCase()));
        // The number of kW changes, so only the end of the text is checked.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(main.getString(R.string.kWChargedPhrase))));

        TestApp.click(main, R.id.editScheduleImage);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingScheduleFragment
                && TestApp.screenTexts().contains("WP100234"));

        // A fault: no button, no schedule
        synchronized (TestApp.backOffice.getState()) {
            // The write is made while synchronized on the back office state, so it does not
            // interleave with other code that holds that lock.
            homeCharger("WP100234").status = 7;
        }
        // Two Backs, from the schedule to the status screen and then to My chargers, so the status
        // is loaded again.
        main.onBackPressed();
        main.onBackPressed();
        openStatus(main.getString(R.string.errorLabel).toUpperCase());
        assertEquals(View.GONE, TestApp.view(main, R.id.homeChargerChargingButton).getVisibility());
        // With a fault, today's schedule line is no longer shown.
        assertFalse(TestApp.screenTexts().contains(schedule));
    }

    /** From My chargers, the charger's name; waits for its status. */
    private static void openStatus(String status) {
        // Waiting on the status text, not only on the fragment, makes sure the screen shows the
        // status the back office holds at that moment.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment
                && TestApp.screenTexts().contains("WP100234"));
        HomeChargerSteps.clickText("WP100234");
        TestApp.waitFor(() -> TestApp.topFragment() instanceof HomeChargerStatusFragment
                && TestApp.screenTexts().contains(status));
    }
}
