/*
 * Checks that a fleet manager's sign-in swaps the driver tabs for the fleet tabs, and that logging
 * out swaps them back. It reads the tab strip's visible texts and the class name on top of each
 * tab's stack. The Settings screen's texts are checked only after the company name has loaded.
 * Logging out goes through the same screen's button.
 */
package com.alvonix.opconnect;

import static org.junit.Assert.assertEquals;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.fm_chargers.CompanySiteListFragment;
import com.alvonix.opconnect.fm_vehicles.EmptyFragment;
import com.alvonix.opconnect.likes.FavoriteLocationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A fleet manager's login turns the four tabs into Map, Chargers, Vehicles and Settings; logging out turns them back. */
@RunWith(RobolectricTestRunner.class)
public class FleetTabsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    /**
     * Reads the texts of the tab strip of the last MainActivity started, in strip order.
     */
    private static List<String> tabs() {
        return TestApp.visibleTexts(TestApp.mainController.get().findViewById(R.id.mainTabStrip));
    }

    @Test
    public void aFleetManagerHasTheFleetTabsUntilLoggingOut() {
        TestApp.startLoggedIn(TestApp.FLEET_EMAIL, TestApp.FLEET_PASSWORD);
        assertEquals(List.of("Map", "Chargers", "Vehicles", "Settings"), tabs());
        IFragmentManagement tabManager = MainActivity.getFragmentTabManager();
        // Tab 1 opens on the company site list and tab 2 on an empty screen.
        assertEquals(CompanySiteListFragment.class.getName(), tabManager.peekOnTab(1));
        assertEquals(EmptyFragment.class.getName(), tabManager.peekOnTab(2));

        // Settings: only the settings, closing the account and logging out
        TestApp.waitFor(() -> TestApp.screenTexts().get(0).contains("Prairie Freight"));
        // These are the Settings texts in the order they appear on screen, with the company name
        // and role on the first line.
        assertEquals(List.of("Logged in as Prairie Freight Ltd. (Fleet Manager)", "Log out", "My Ambu Energy", "Settings", "Close account"),
                TestApp.screenTexts());

        MainActivity main = TestApp.mainController.get();
        TestApp.click(main, R.id.logOutButton);
        // The tabs change only after the logout has been handled, so this waits instead of
        // asserting at once.
        TestApp.waitFor(() -> tabs().equals(List.of("Map", "Charge", "Likes", "Profile")));
        // Tab 2 is back to the driver's favourites screen.
        assertEquals(FavoriteLocationFragment.class.getName(), MainActivity.getFragmentTabManager().peekOnTab(2));
    }
}
