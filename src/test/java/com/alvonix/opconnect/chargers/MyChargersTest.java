package com.alvonix.opconnect.chargers;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static com.alvonix.opconnect.chargers.HomeChargerSteps.popup;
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

import java.util.List;

// My chargers (pushed on tab 3): the chargers the user owns and those the user may use; removing one
// decommissions an owned charger and gives up the access to another's.
@RunWith(RobolectricTestRunner.class)
public class MyChargersTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void listsMyChargersThenDecommissionsMineAndGivesUpAnothers() {
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.waitFor(() -> TestApp.screenTexts().contains("OC5801"));
        List<String> texts = TestApp.screenTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("WP100234", "OC5801", "Manage user access")));

        // Row 1 is OC5801, owned by another account. Removing it first keeps WP100234 in row 0 for
        // the second removal.
        removeRow(1);
        TestApp.waitFor(() -> !homeCharger("OC5801").allowed.contains(TestApp.DRIVER_EMAIL));
        // Giving up access leaves the other owner, account 105, in place.
        assertEquals(105, homeCharger("OC5801").ownerAccountId);
        // a person takes a moment before the next Remove: the list reloaded after the first is back by then
        long later = System.currentTimeMillis() + 1500;
        TestApp.waitFor(() -> System.currentTimeMillis() > later);

        removeRow(0);
        // Removing an owned charger decommissions it: the owner becomes 0 and no one stays
        // allowed.
        TestApp.waitFor(() -> homeCharger("WP100234").ownerAccountId == 0);
        assertFalse(TestApp.screenTexts().contains("WP100234"));
        assertTrue(homeCharger("WP100234").allowed.isEmpty());
    }

    /** Remove on the row, then Remove in the confirmation. */
    private static void removeRow(int row) {
        View list = TestApp.view(TestApp.topFragment().getActivity(), R.id.myChargingStationList);
        // The row index counts the list's child views, so it only reaches rows that are on screen.
        View rowView = ((android.view.ViewGroup) list).getChildAt(row);
        TestApp.tap(rowView.findViewById(R.id.removeChargerListButton));
        TestApp.tap(popup().findViewById(R.id.removeChargerRemoveButton));
    }
}
