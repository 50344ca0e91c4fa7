/*
 * Opens Depot North on the fleet manager's Chargers tab before each test; each test then opens a
 * charger's sessions by tapping its image in its row. The switch of screen is watched on tab 1's
 * back stack in the tab manager, and session rows are read through the list adapter. One test
 * checks the order and format of finished and running sessions. The other checks that a back
 * office that has gone away leaves an empty list and a network toast.
 */
package com.alvonix.opconnect.fm_chargers;

import static org.junit.Assert.assertEquals;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A charger's last sessions, opened from its image on the site's charger list. */
@RunWith(RobolectricTestRunner.class)
public class ChargerSessionListTest {

    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        _main = FleetScreens.chargersTab();
        FleetScreens.openSite(_main, "Depot North");
        // Depot North has two chargers, 5611 and 5612, the two the tests open.
        TestApp.waitFor(() -> FleetScreens.rows(_main, R.id.siteStationsListView).size() == 2);
    }

    @After
    public void tearDown() {
        new UserAccountService().logOut();
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    private void openSessionsOf(String charger) {
        // Waits for the named row to appear before tapping it.
        TestApp.waitFor(() -> FleetScreens.rows(_main, R.id.siteStationsListView).stream()
                .anyMatch(row -> TestApp.visibleTexts(row).contains(charger)));
        TestApp.tap(FleetScreens.chargerRow(_main, charger).findViewById(R.id.siteChargingStation));
        // Only the class name on top of tab 1's stack is checked, so the wait can end before the
        // sessions load; callers then wait for the rows.
        TestApp.waitFor(() -> ChargerSessionListFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(1)));
    }

    @Test
    public void aChargersLastSessionsNewestFirst() {
        openSessionsOf("5612");
        TestApp.waitFor(() -> FleetScreens.rows(_main, R.id.selectedSiteStationSessionsListView).size() == 2);
        // The first text on screen is the charger's name, as the title.
        assertEquals("5612", TestApp.screenTexts().get(0));
        List<List<String>> rows = FleetScreens.rowTexts(_main, R.id.selectedSiteStationSessionsListView);
        // port, start, energy, duration
        assertEquals(List.of("2", "21.60 kWh", "03:00  hrs"), List.of(rows.get(0).get(0), rows.get(0).get(2), rows.get(0).get(3)));
        assertEquals(List.of("1", "28.80 kWh", "04:00  hrs"), List.of(rows.get(1).get(0), rows.get(1).get(2), rows.get(1).get(3)));

        // a session still going on has no duration yet
        TestApp.click(_main, R.id.selectedSiteStationBackButton);
        openSessionsOf("5611");
        TestApp.waitFor(() -> FleetScreens.rows(_main, R.id.selectedSiteStationSessionsListView).size() == 1);
        // The fourth column holds active where a duration would be.
        assertEquals("active", FleetScreens.rowTexts(_main, R.id.selectedSiteStationSessionsListView).get(0).get(3));
    }

    @Test
    public void sessionsThatCannotBeLoadedToastANetworkProblem() {
        // Stopping the stubs after setUp leaves the site list loaded, so only the sessions call
        // fails.
        TestApp.stopStandIns();
        ShadowToast.reset();
        openSessionsOf("5612");
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, there was a network problem. Please try again.", ShadowToast.getTextOfLatestToast());
        // The list stays empty instead of keeping rows from elsewhere.
        assertEquals(0, FleetScreens.rows(_main, R.id.selectedSiteStationSessionsListView).size());
    }
}
