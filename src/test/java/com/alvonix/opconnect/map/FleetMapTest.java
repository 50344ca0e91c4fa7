/*
 * A Robolectric test of the map as a fleet manager sees it: logged in with the fleet account, it
 * shows the company's two depot locations. It then opens one from its callout and checks that the
 * detail page shows its ports, using ChargingStationDetailTest.ports(), with the rate, like and
 * reserve controls hidden. The account is logged out in tearDown before the activity closes.
 */
package com.alvonix.opconnect.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.stubs.maps.MapEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

// A fleet manager's map: the company's locations (fleetStationMapPins), and their details without rate or like.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FleetMapTest {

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

    @Test
    public void aFleetManagerSeesTheCompanysLocations() {
        MainActivity main = TestApp.startLoggedIn(TestApp.FLEET_EMAIL, TestApp.FLEET_PASSWORD);
        MapEngine engine = MapScreen.open(main);
        // Zoom 14 near the depots is close enough for each to get its own pin.
        engine.moveTo(47.101, -101.268, 14);
        MapScreen.settle(() -> MapScreen.shows(engine, "Prairie Freight Depot North")
                && MapScreen.shows(engine, "Prairie Freight Depot South"));
        // The titles are sorted, so the order the markers come back in does not matter.
        assertEquals(List.of("Prairie Freight Depot North", "Prairie Freight Depot South"),
                engine.shownMarkers().stream().map(pin -> pin.title).sorted().collect(Collectors.toList()));

        assertTrue(engine.tapMarker("Prairie Freight Depot North"));
        TestApp.click(main, R.id.StationCalloutButton);
        TestApp.waitFor(() -> TestApp.topFragment() instanceof ChargingStationDetailFragment
                && ChargingStationDetailTest.ports(main).size() == 2);
        assertEquals(List.of("DEPOT-N1 Level 2 - -", "DEPOT-N2 Level 2 + +"), ChargingStationDetailTest.ports(main));
        // For a fleet account, the rate, like and reserve controls are not shown.
        assertFalse(TestApp.view(main, R.id.stationDetailRate).isShown());
        assertFalse(TestApp.view(main, R.id.favoriteActionButton).isShown());
        assertFalse(TestApp.view(main, R.id.reserveLocationButton).isShown());
    }
}
