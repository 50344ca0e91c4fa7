package com.alvonix.opconnect.fm_chargers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

import java.util.ArrayList;
import java.util.List;

/** The fleet manager's Chargers tab as the tests drive it. */
final class FleetScreens {

    private FleetScreens() {
    }

    /** Logs in as the fleet manager from the app's start and opens the Chargers tab (MainActivity is made anew at login). */
    static MainActivity chargersTab() {
        TestApp.startLoggedIn(TestApp.FLEET_EMAIL, TestApp.FLEET_PASSWORD);
        MainActivity main = TestApp.mainController.get();
        tab(main, 1);
        return main;
    }

    static void tab(MainActivity main, int tab) {
        // The tab is the child at that position in the strip: 0 the first, 1 Chargers.
        TestApp.tap(((ViewGroup) main.findViewById(R.id.mainTabStrip)).getChildAt(tab));
    }

    /** The rows of a list on the screen on top, as a person scrolling through it sees them. */
    static List<View> rows(MainActivity main, int listId) {
        ListView list = TestApp.view(main, listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, so rows beyond the screen are
            // included as well.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The texts of each row. */
    static List<List<String>> rowTexts(MainActivity main, int listId) {
        List<List<String>> texts = new ArrayList<>();
        for (View row : rows(main, listId)) {
            texts.add(TestApp.visibleTexts(row));
        }
        return texts;
    }

    /** Opens a site from the company's site list. */
    static void openSite(MainActivity main, String name) {
        // Waits until the site list has loaded a row with exactly that name.
        TestApp.waitFor(() -> rowTexts(main, R.id.siteItem).contains(List.of(name)));
        for (View row : rows(main, R.id.siteItem)) {
            if (TestApp.visibleTexts(row).contains(name)) {
                // The tap goes to the row's name view.
                TestApp.tap(row.findViewById(R.id.SiteDetailName));
            }
        }
        // Returns only once the site's charger list is on top of the Chargers tab.
        TestApp.waitFor(() -> ChargerSiteListFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(1)));
    }

    /** The row of a charger on the site's screen. */
    static View chargerRow(MainActivity main, String name) {
        for (View row : rows(main, R.id.siteStationsListView)) {
            if (TestApp.visibleTexts(row).contains(name)) {
                return row;
            }
        }
        // When no row shows the name, the test fails at once.
        throw new AssertionError("no charger " + name);
    }

    /** The minute the site's charger list waits between reloads is over (its watcher wakes up). */
    static void aMinutePasses() {
        // Every thread named SiteMon is interrupted; when none runs, nothing happens.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("SiteMon".equals(thread.getName())) {
                thread.interrupt();
            }
        }
    }
}
