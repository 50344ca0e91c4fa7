/*
 * Adds KIM as a requester next to MORGAN, whom the seeded state already has asking for access. The
 * owner ticks each one in the requesting list, blocks one and authorises the other; nothing
 * reaches the back office until Done. Afterwards the charger's owner is cleared in the back office
 * state. Leaving the user list then leads to the screen that sends a non-owner back to My
 * chargers.
 */
package com.alvonix.opconnect.users;

import static com.alvonix.opconnect.chargers.HomeChargerSteps.homeCharger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.chargers.HomeChargerSteps;
import com.alvonix.opconnect.chargers.MyChargingStationsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

// Several users ask for access: the owner reviews them in a list, authorises one and blocks the other
// (sent on Done). A user who no longer owns a charger is told that only an owner manages its users.
@RunWith(RobolectricTestRunner.class)
public class RequestingUsersTest {
    private static final String MORGAN = "morgan@ambu.example";
    private static final String KIM = "kim@ambu.example";

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        synchronized (TestApp.backOffice.getState()) {
            homeCharger("WP100234").requesting.add(KIM);
        }
    }

    @After
    public void tearDown() {
        TestApp.stopStandIns();
    }

    @Test
    public void authorisesOneRequesterAndBlocksTheOther() {
        MainActivity main = HomeChargerSteps.openMyChargers(TestApp.DRIVER_EMAIL, TestApp.DRIVER_PASSWORD);
        TestApp.waitFor(() -> TestApp.screenTexts().contains("WP100234"));
        TestApp.click(main, R.id.manageUserAccessButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyUserManagementFragment && TestApp.screenTexts()
                .contains(main.getString(R.string.clickHereToAuthorizeOtherUsersListSentence)));
        TestApp.click(main, R.id.requestingUserButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof RequestingUserListFragment
                && TestApp.screenTexts().containsAll(List.of(MORGAN, KIM)));
        // With nobody ticked yet, Authorize starts disabled.
        assertFalse(TestApp.view(main, R.id.requestingUserAuthorizeButton).isEnabled());

        // Each tick is followed by its action, so Block and Authorize each act on one user.
        choose(main, KIM);
        TestApp.click(main, R.id.requestingUserBlockButton);
        choose(main, MORGAN);
        TestApp.click(main, R.id.requestingUserAuthorizeButton);
        // Both users leave the list as soon as they are handled, before Done is pressed.
        assertFalse(TestApp.screenTexts().contains(MORGAN) || TestApp.screenTexts().contains(KIM));
        TestApp.click(main, R.id.requestingUserDoneButton);
        // Done sends the choices. allowed keeps the owner first and appends MORGAN, and KIM is the
        // only blocked user.
        TestApp.waitFor(() -> homeCharger("WP100234").requesting.isEmpty());
        assertEquals(List.of("owner@ambu.example", MORGAN), homeCharger("WP100234").allowed);
        assertEquals(List.of(KIM), homeCharger("WP100234").blocked);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyUserManagementFragment);

        // The charger is decommissioned meanwhile: back on this screen, only an owner may manage users
        synchronized (TestApp.backOffice.getState()) {
            // Clearing ownerAccountId takes the charger away from the signed-in driver.
            homeCharger("WP100234").ownerAccountId = 0;
        }
        TestApp.click(main, R.id.userAuthButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ManageUserListFragment);
        // The user list still opens; NoneOwnerFragment only appears on going back from it.
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.topFragment() instanceof NoneOwnerFragment);
        TestApp.click(main, R.id.noneOwnerOkButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof MyChargingStationsFragment);
    }

    /** Ticks the user in the list of requesters. */
    private static void choose(MainActivity main, String user) {
        ListView list = TestApp.view(main, R.id.requestingUserList);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the adapter item but clicks the child at the same index, which lines up
            // only while the list has not been scrolled.
            if (user.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Lets the tick update the screen and its buttons.
        TestApp.idle();
    }
}
