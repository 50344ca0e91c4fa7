/*
 * Checks the charging schedule of WP100234 against the back office, where times are kept as
 * minutes after midnight. For example, 1:00AM is 60 and 10:00PM is 22 × 60 = 1320. The test first
 * reads the saved weekday 1:00AM–6:00AM and weekend Anytime. It then tries 8:00AM–7:00AM, cancels,
 * and reopens to see nothing changed. Next it saves an overnight weekday range and a weekend
 * range, and finally puts weekends back to Anytime. select and selected work on the spinners
 * through their string adapters. assertSchedule compares the three fields of a stored schedule.
 */
package com.alvonix.opconnect.chargers;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// A charger's schedule from My chargers: the saved times are shown; a start that is not before its stop
// (within the same half of the day) is refused; overnight times and Anytime are saved.
@RunWith(RobolectricTestRunner.class)
public class ChargingScheduleTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void savesAScheduleWhoseStartIsBeforeItsStop() {
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        // The list is filled after the screen opens, so the test waits for the charger's row
        // before clicking.
        TestApp.waitFor(() -> TestApp.screenTexts().contains("WP100234"));
        HomeChargerSteps.clickText(main.getString(R.string.chargingScheduleText));
        // The spinners get their saved values after the fragment is on top, so the wait also needs
        // the start spinner to read 1:00AM.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingScheduleFragment
                && "1:00AM".equals(selected(main, R.id.chargingScheduleWeekdayStartHourSpinner)));
        assertEquals("6:00AM", selected(main, R.id.chargingScheduleWeekdayStopHourSpinner));
        assertTrue(((RadioButton) TestApp.view(main, R.id.chargingScheduleWeekendAnytimeButton)).isChecked());

        // Weekdays from 8:00AM to 7:00AM: refused, nothing is sent; Save stays off (though the message says to press it
        // again): OK, Cancel, and the schedule opened again
        select(main, R.id.chargingScheduleWeekdayStartHourSpinner, "8:00AM");
        // 7:00AM is earlier than 8:00AM in the same morning, which is the refused case.
        select(main, R.id.chargingScheduleWeekdayStopHourSpinner, "7:00AM");
        TestApp.click(main, R.id.chargingStationScheduleSaveButton);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("is not allowed"));
        // StartTime is still 60 (1:00AM), so nothing reached the back office.
        assertEquals(60, (int) homeCharger("WP100234").weekdays.get("StartTime").getAsInt());
        // The alert is closed with OK before Cancel leaves the screen.
        TestApp.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestApp.click(main, R.id.chargingScheduleCancelButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment);
        HomeChargerSteps.clickText(main.getString(R.string.chargingScheduleText));
        // Reopened, the screen shows the stored 1:00AM again, not the refused 8:00AM.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingScheduleFragment
                && "1:00AM".equals(selected(main, R.id.chargingScheduleWeekdayStartHourSpinner)));

        // Weekdays overnight from 10:00PM to 6:00AM, weekends from 9:00AM to 5:00PM
        select(main, R.id.chargingScheduleWeekdayStartHourSpinner, "10:00PM");
        select(main, R.id.chargingScheduleWeekdayStopHourSpinner, "6:00AM");
        select(main, R.id.chargingScheduleWeekendStartHourSpinner, "9:00AM");
        select(main, R.id.chargingScheduleWeekendStopHourSpinner, "5:00PM");
        // Picking weekend times clears the Anytime radio button.
        assertFalse(((RadioButton) TestApp.view(main, R.id.chargingScheduleWeekendAnytimeButton)).isChecked());
        TestApp.click(main, R.id.chargingStationScheduleSaveButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment);
        // 10:00PM is 1320 and 6:00AM is 360: a stop earlier than the start is kept as an overnight
        // range.
        assertSchedule(homeCharger("WP100234").weekdays, false, 1320, 360);
        // 9:00AM is 9 × 60 = 540, and 5:00PM is 17 × 60 = 1020.
        assertSchedule(homeCharger("WP100234").weekends, false, 540, 1020);

        // Weekends back to Anytime
        HomeChargerSteps.clickText(main.getString(R.string.chargingScheduleText));
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingScheduleFragment
                && "9:00AM".equals(selected(main, R.id.chargingScheduleWeekendStartHourSpinner)));
        TestApp.click(main, R.id.chargingScheduleWeekendAnytimeButton);
        // Choosing Anytime makes the weekend stop spinner read "Anytime".
        assertEquals("Anytime", selected(main, R.id.chargingScheduleWeekendStopHourSpinner));
        TestApp.click(main, R.id.chargingStationScheduleSaveButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment);
        assertTrue(homeCharger("WP100234").weekends.get("Anytime").getAsBoolean());
        // Changing weekends leaves the overnight weekday range as it was.
        assertSchedule(homeCharger("WP100234").weekdays, false, 1320, 360);
    }

    /**
     * The text of the spinner's selected item; this assumes the adapter holds Strings.
     */
    private static String selected(MainActivity main, int spinnerId) {
        return (String) ((Spinner) TestApp.view(main, spinnerId)).getSelectedItem();
    }

    @SuppressWarnings("unchecked")
    private static void select(MainActivity main, int spinnerId, String time) {
        Spinner spinner = TestApp.view(main, spinnerId);
        // Finds the position by the item's text, so the test does not depend on the order of the
        // list.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(time));
        // Runs after every selection, so side effects such as clearing Anytime are in place before
        // the next assertion.
        TestApp.idle();
    }

    /**
     * Reads Anytime, StartTime and StopTime from a stored schedule object; if a key is missing,
     * Gson's get returns null and the test fails.
     */
    private static void assertSchedule(JsonObject event, boolean anytime, int start, int stop) {
        assertEquals(anytime, event.get("Anytime").getAsBoolean());
        assertEquals(start, event.get("StartTime").getAsInt());
        assertEquals(stop, event.get("StopTime").getAsInt());
    }
}
