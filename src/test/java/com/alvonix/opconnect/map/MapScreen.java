package com.alvonix.opconnect.map;

import static org.junit.Assert.assertTrue;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.maps.MapEngine;

import java.util.function.BooleanSupplier;

/** The Map tab driven as a person would, with the map engine that Play services would bring. */
public final class MapScreen {
    public static final double HEBRON_LATITUDE = 47.1150;
    public static final double HEBRON_LONGITUDE = -101.3000;

    private MapScreen() {
    }

    /** The Map tab's screen. */
    public static LocateStationFragment fragment() {
        return (LocateStationFragment) MainActivity.getFragmentTabManager()
                .findFragment(0, LocateStationFragment.class.getName());
    }

    /** Shows the Map tab once the back office is reachable and hands its screen the engine's map. */
    public static MapEngine open(MainActivity main) {
        main.switchTab(0);
        // Waits for the back office first, so the map's first area query has somewhere to go.
        TestApp.waitFor(OpConnectApplication::getBackOfficeIsReachable);
        MapEngine engine = new MapEngine(main.getResources().getDisplayMetrics());
        // This stands in for Play services handing over the map; without it the screen has no map
        // to put pins on.
        engine.mapReady(fragment());
        return engine;
    }

    /** Runs the main looper, with the clock going on (the renderer animates its markers), until the condition holds. */
    public static void settle(BooleanSupplier condition) {
        TestApp.waitFor(15, condition);
    }

    /**
     * Exact title match; a null title matches only markers that have no title.
     */
    public static boolean shows(MapEngine engine, String title) {
        return engine.shownMarkers().stream().anyMatch(pin -> java.util.Objects.equals(title, pin.title));
    }

    /** Zooms in on Hebron, taps the station's pin and its callout's info button: the station's details. */
    public static ChargingStationDetailFragment openStation(MainActivity main, MapEngine engine, String title) {
        engine.moveTo(HEBRON_LATITUDE, HEBRON_LONGITUDE, 15);
        // The pin may appear only after the renderer has settled at the new position, hence the
        // wait before tapping.
        settle(() -> shows(engine, title));
        // The callout's button exists only once a pin is tapped, so a missing marker fails here
        // rather than at the click.
        assertTrue(engine.tapMarker(title));
        TestApp.click(main, R.id.StationCalloutButton);
        // Checks the title too, so a detail screen for another station does not pass.
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingStationDetailFragment
                && TestApp.screenTexts().contains(title));
        return (ChargingStationDetailFragment) TestApp.topFragment();
    }
}
