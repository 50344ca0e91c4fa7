package com.alvonix.opconnect.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.alvonix.api.OpconnectApi;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.LocationData;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.stubs.backoffice.BackOfficeServer;
import com.alvonix.stubs.maps.MapEngine;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// The Map tab: pins from the back office (stationMapPins, through BackEndResponseManager), clustered by the
// ClusterManager and drawn by CustomIconRenderer with BitmapDescriptorCache; the camera kept in LocationData,
// the brand's fallback position; the callout and its info button.
@RunWith(RobolectricTestRunner.class)
public class LocateStationMapTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startStandIns();
        TestApp.backOfficeWasReachable();
        TestApp.keepGenericToken();
    }

    @After
    public void tearDown() {
        TestApp.closeMain();
        TestApp.stopStandIns();
    }

    @Test
    public void pinsFromTheBackOfficeAreClusteredThenShownOneByOne() {
        MainActivity main = TestApp.start();
        MapEngine engine = MapScreen.open(main);

        // no saved camera, no location: the brand's fallback position (Ambu Energy: Canada)
        CameraPosition camera = engine.camera();
        // The fallback is checked to 1e-5 degrees, which is tighter than the 1e-4 used for stored
        // cameras.
        assertEquals(56.130366, camera.target.latitude, 1e-5);
        assertEquals(-106.346771, camera.target.longitude, 1e-5);
        assertEquals(3f, camera.zoom, 0f);

        // from that far the stations near Hebron make one cluster
        MapScreen.settle(() -> engine.shownMarkers().size() == 1);
        // A cluster marker has no title. That is how it is told apart from a location's pin.
        assertNull(engine.shownMarkers().get(0).title);

        // closer in, each public location has its own pin; private ones are left out
        engine.moveTo(MapScreen.HEBRON_LATITUDE, MapScreen.HEBRON_LONGITUDE, 15);
        // Waiting for no untitled marker means waiting until every cluster near Hebron has split
        // into single pins.
        MapScreen.settle(() -> MapScreen.shows(engine, "Hebron Motel") && !MapScreen.shows(engine, null));
        for (String title : List.of("Hebron Main Street", "Glen Ullin Travel Center", "Hebron Grain Elevator",
                "Highway 94 Fast Charge", "Hebron Motel")) {
            assertTrue(title, MapScreen.shows(engine, title));
        }
        assertFalse(MapScreen.shows(engine, "Prairie Co-op Members Lot"));

        // a pin's icon is drawn once per colour and port count: two free one-port locations share it,
        // the one whose only port is in use is red
        assertSame(pin(engine, "Hebron Motel").icon, pin(engine, "Highway 94 Fast Charge").icon);
        assertNotSame(pin(engine, "Hebron Motel").icon, pin(engine, "Glen Ullin Travel Center").icon);

        // the camera is kept for the next start
        LocationData saved = ObjectBox.get().boxFor(LocationData.class).query().build().find().get(0);
        assertTrue(saved.cameraDataSet);
        // The camera is kept as a float, so the latitude is compared to 1e-4 rather than exactly.
        assertEquals(MapScreen.HEBRON_LATITUDE, saved.cameraLatitude, 1e-4);
        assertEquals(15f, saved.cameraZoom, 0f);

        // a tap on a pin shows its callout, a tap on the map hides it
        assertTrue(engine.tapMarker("Hebron Motel"));
        View callout = main.findViewById(R.id.stationSelection);
        assertEquals(View.VISIBLE, callout.getVisibility());
        assertEquals(List.of("Hebron Motel", "45 Motel Lane", "Details"), TestApp.visibleTexts(callout));
        engine.tapMap(new LatLng(MapScreen.HEBRON_LATITUDE, MapScreen.HEBRON_LONGITUDE));
        assertEquals(View.INVISIBLE, callout.getVisibility());
        // the same pin again shows it again; a second tap on it hides it
        engine.tapMarker("Hebron Motel");
        assertEquals(View.VISIBLE, callout.getVisibility());
        engine.tapMarker("Hebron Motel");
        assertEquals(View.INVISIBLE, callout.getVisibility());
    }

    @Test
    public void theMapOpensWhereItWasLeftAndAsksForTheAreaOnScreen() {
        LocationData left = new LocationData();
        left.cameraLatitude = 46.8083f;
        left.cameraLongitude = -100.7837f;
        left.cameraZoom = 13;
        left.cameraDataSet = true;
        TestApp.store().boxFor(LocationData.class).put(left);

        MainActivity main = TestApp.start();
        MapEngine engine = MapScreen.open(main);
        assertEquals(46.8083, engine.camera().target.latitude, 1e-4);
        assertEquals(13f, engine.camera().zoom, 0f);
        MapScreen.settle(() -> MapScreen.shows(engine, "Bismarck Civic Center"));
        // Only one location lies in the area asked for around this camera.
        assertEquals(1, engine.shownMarkers().size());

        // moved out of the area asked for: the back office is asked for the new one
        engine.moveTo(MapScreen.HEBRON_LATITUDE, MapScreen.HEBRON_LONGITUDE, 15);
        MapScreen.settle(() -> MapScreen.shows(engine, "Hebron Motel") && !MapScreen.shows(engine, "Bismarck Civic Center"));
    }

    @Test
    public void withLocationAllowedTheMapOpensWhereThePhoneWasLastKnown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationData last = new LocationData();
        last.lastLatitude = "47.1106";
        last.lastLongitude = "-101.3054";
        TestApp.store().boxFor(LocationData.class).put(last);

        MainActivity main = TestApp.start();
        MapEngine engine = MapScreen.open(main);
        assertEquals(47.1106, engine.camera().target.latitude, 1e-4);
        assertEquals(-101.3054, engine.camera().target.longitude, 1e-4);
        // A start at the last known position uses zoom 12, whatever zoom was used before.
        assertEquals(12f, engine.camera().zoom, 0f);
    }

    @Test
    public void aPinQueryThatFailsOrIsRefusedIsToldOnScreen() throws Exception {
        MainActivity main = TestApp.start();
        MapEngine engine = MapScreen.open(main);
        MapScreen.settle(() -> !engine.shownMarkers().isEmpty());

        // the back office forgot the app's token: its refusal is shown
        TestApp.backOffice.stop();
        // The property is pointed at the new server, so later requests go to it and not to the
        // stopped one.
        TestApp.backOffice = new BackOfficeServer().start(0);
        System.setProperty(OpconnectApi.BACK_OFFICE_URL_PROPERTY, TestApp.backOffice.getUrl());
        // (out of the area first asked for: the map asks again)
        engine.moveTo(48.85, 2.35, 10);
        MapScreen.settle(() -> "Unauthorized".equals(ShadowToast.getTextOfLatestToast()));

        // no back office: the network problem is shown
        TestApp.backOffice.stop();
        // This is yet another new area, so the failure must come from a fresh request and not from
        // pins already held.
        engine.moveTo(-33.87, 151.21, 10);
        TestApp.waitFor(() -> main.getString(R.string.networkProblemTryAgainSentence).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static MapEngine.Pin pin(MapEngine engine, String title) {
        // get() throws when no shown pin has this title.
        return engine.shownMarkers().stream().filter(p -> title.equals(p.title)).findFirst().get();
    }
}
