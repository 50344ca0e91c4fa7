/*
 * Opens the owner's user access screen with the seeded back office, where the owner is the only
 * allowed user and MORGAN is asking for access, and taps the requesting button once. Afterwards
 * the back office's requesting list is empty, MORGAN is appended to allowed, and the button is
 * hidden. users() reads the list's adapter rather than its rows, and ManageUsersTest reuses it.
 */
package com.alvonix.opconnect.users;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.chargers.HomeChargerSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// The owner's user access (My chargers, "Manage user access"): the users who may use the charger and the
// one asking for access, who is authorised with one tap.
@RunWith(RobolectricTestRunner.class)
public class UserAccessTest {
    private static final String MORGAN = "morgan@ambu.example";
    private static final String OWEN = "owner@ambu.example";

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void authorisesTheUserAskingForAccess() {
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.waitFor(() -> TestApp.screenTexts().contains("WP100234"));
        TestApp.click(main, R.id.manageUserAccessButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyUserManagementFragment
                && users(main).equals(List.of(OWEN)) && TestApp.screenTexts().contains(MORGAN));

        TestApp.click(main, R.id.requestingUserButton);
        TestApp.waitFor(() -> homeCharger("WP100234").requesting.isEmpty());
        assertEquals(List.of(OWEN, MORGAN), homeCharger("WP100234").allowed);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        assertEquals(View.INVISIBLE, TestApp.view(main, R.id.requestingUserButton).getVisibility());
        TestApp.waitFor(() -> users(main).equals(List.of(OWEN, MORGAN)));
    }

    /** The users listed (the list is one row high: the others are scrolled to). */
    static List<String> users(MainActivity main) {
        // Reads the adapter, not the laid-out children, so every user counts even though only one
        // row shows. The items are cast to String, the addresses the adapter holds.
        ListAdapter adapter = ((ListView) TestApp.view(main, R.id.my_user_list)).getAdapter();
        List<String> users = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            users.add((String) adapter.getItem(i));
        }
        return users;
    }
}
