/*
 * Checks Depot North's charger list against the stub back office's state, which the tests change
 * directly before or while the screen is open. Helpers find stations and sessions in that state,
 * add a driver session, read a charger row by name, and let time pass on the main looper. Reloads
 * are triggered by interrupting the list's watcher thread rather than by waiting a minute. The
 * tests cover a remote stop that shows only at a reload on the Chargers tab, the order of chargers
 * by state, a stop sent to a station listed by its charge box id, and stops that fail.
 */
package com.alvonix.opconnect.fm_chargers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.backoffice.BackOfficeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** A site's chargers: their state, reloaded every minute while the Chargers tab is on screen, and the remote stop. */
@RunWith(RobolectricTestRunner.class)
public class ChargerSiteListTest {

    private MainActivity _main;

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

    private BackOfficeState state() {
        return TestApp.backOffice.getState();
    }

    private void openDepotNorth(int chargers) {
        _main = FleetScreens.chargersTab();
        FleetScreens.openSite(_main, "Depot North");
        TestApp.waitFor(() -> FleetScreens.rows(_main, R.id.siteStationsListView).size() == chargers);
    }

    /**
     * Null once no session on the station is active; used both to fetch a session to change and as
     * a wait condition after a stop.
     */
    private BackOfficeState.Session activeSession(int stationId) {
        for (BackOfficeState.Session s : state().sessions) {
            if (s.stationId == stationId && s.isActive()) {
                return s;
            }
        }
        return null;
    }

    /** A session of the fleet's driver (106) that began ten minutes ago at the station's first connector. */
    private BackOfficeState.Session startSession(int transactionId, int stationId) {
        BackOfficeState.Session session = new BackOfficeState.Session();
        session.transactionId = transactionId;
        session.accountId = 106;
        session.stationId = stationId;
        session.connector = 1;
        // No stop time is set, so the session counts as running until stopped.
        session.start = System.currentTimeMillis() - 600000;
        state().sessions.add(session);
        return session;
    }

    private BackOfficeState.Station station(int id) {
        for (BackOfficeState.Station s : state().stations) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** Lets half a second pass with the main looper running. */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            TestApp.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on, so an interrupt only shortens one
                // sleep.
                Thread.currentThread().interrupt();
            }
        }
    }

    private List<String> charger(String name) {
        // The row's texts in order; chargerRow throws an AssertionError when no row holds the
        // name.
        return TestApp.visibleTexts(FleetScreens.chargerRow(_main, name));
    }

    @Test
    public void stoppingASessionRemotelyShowsAtTheNextReload() {
        openDepotNorth(2);
        List<String> charging = charger("5611");
        // In a charging row, index 2 is the port; an idle charger's row has just three texts:
        // Sessions, its name and its state.
        assertEquals("Port 1", charging.get(2));
        assertTrue(charging.contains("Stop charging"));
        assertEquals(List.of("Sessions", "5612", "Available"), charger("5612"));

        TestApp.tap(FleetScreens.chargerRow(_main, "5611").findViewById(R.id.stopSiteSessionButton));
        // The wait is on the back office's state, so the stop request itself must have arrived,
        // whatever the screen shows.
        TestApp.waitFor(() -> activeSession(511) == null);

        // no reload while another tab is on screen
        FleetScreens.tab(_main, 0);
        // settle gives any reload started by this trigger time to finish before the Chargers tab
        // is selected again.
        FleetScreens.aMinutePasses();
        settle();
        FleetScreens.tab(_main, 1);
        assertTrue(charger("5611").contains("Stop charging"));

        // back on the tab, the next reload shows the vehicle still plugged in on port 2, not charging
        FleetScreens.aMinutePasses();
        // The second trigger, with the Chargers tab on screen, does reload.
        TestApp.waitFor(() -> !charger("5611").contains("Stop charging"));
        assertEquals("Port 2", charger("5611").get(2));
        // The plugged-in day is computed for twenty minutes ago and compared only up to the
        // newline, so the time part need not match.
        String pluggedInDay = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() - 20 * 60000));
        assertTrue(charger("5611").get(3).startsWith(pluggedInDay + "\n"));
    }

    @Test
    public void chargersAreListedByStateChargingFirstOutOfOrderLast() {
        // Three chargers in three states: 5611 charging, 5612 offline, 514 with no ports.
        station(512).online = false;           // OC5612 off line
        BackOfficeState.Station broken = new BackOfficeState.Station();
        broken.id = 514;
        broken.radioId = 5610;
        broken.siteId = 601;
        broken.locationId = 408;
        broken.title = "DEPOT-N0";
        state().stations.add(broken);          // no working port: out of order
        openDepotNorth(3);
        // The order expected: charging 5611, then offline 5612, then out-of-order 5610.
        assertEquals(List.of("5611", "5612", "5610"), names());
        assertEquals(List.of("Sessions", "5612", "Offline"), charger("5612"));
        // The new station's row is named 5610, its radioId, not its title DEPOT-N0.
        assertEquals(List.of("Sessions", "5610", "Out of order"), charger("5610"));
    }

    private List<String> names() {
        List<String> names = new java.util.ArrayList<>();
        for (List<String> row : FleetScreens.rowTexts(_main, R.id.siteStationsListView)) {
            // Index 1 is the charger's name, after the Sessions text.
            names.add(row.get(1));
        }
        return names;
    }

    @Test
    public void theStopReachesAClientStationByItsChargeBoxId() {
        // A station with one level-2 port and a running session, listed as a third row under
        // OC-CK012 rather than its radioId 5512 or its title.
        BackOfficeState.Station client = new BackOfficeState.Station();
        client.id = 515;
        client.radioId = 5512;
        client.siteId = 601;
        client.locationId = 408;
        client.title = "DEPOT-CK";
        BackOfficeState.Port port = new BackOfficeState.Port();
        port.id = 1;
        port.level = 2;
        client.ports.add(port);
        state().stations.add(client);
        BackOfficeState.Session session = startSession(2001, 515);

        openDepotNorth(3);
        TestApp.tap(FleetScreens.chargerRow(_main, "OC-CK012").findViewById(R.id.stopSiteSessionButton));
        TestApp.waitFor(() -> !session.isActive());
        // The stop ends only station 515's session; 511's stays active.
        assertTrue(activeSession(511) != null);
    }

    @Test
    public void aStopThatFailsToastsTheProblem() {
        // a second vehicle charges at 5612
        startSession(2002, 512);
        openDepotNorth(2);

        // the session ended meanwhile: the back office knows no such session
        activeSession(511).stop = System.currentTimeMillis();
        ShadowToast.reset();
        TestApp.tap(FleetScreens.chargerRow(_main, "5611").findViewById(R.id.stopSiteSessionButton));
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("[404] Sorry, there was a network problem. Please try again.", ShadowToast.getTextOfLatestToast());

        // the back office cannot be reached (5611's stop button stays off: 5612's)
        TestApp.stopStandIns();
        ShadowToast.reset();
        TestApp.tap(FleetScreens.chargerRow(_main, "5612").findViewById(R.id.stopSiteSessionButton));
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // With all stubs down the toast has no bracketed code, and the app records the back office
        // as unreachable.
        assertEquals("Sorry, there was a network problem. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(OpConnectApplication.getBackOfficeIsReachable());
    }
}
