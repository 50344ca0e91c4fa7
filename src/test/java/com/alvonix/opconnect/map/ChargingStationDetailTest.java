/*
 * Robolectric tests of a station location's detail page, opened from its map pin, checked against
 * back-office state that the tests change through location() and station(). ports() turns each
 * adapter row into text plus a + or - per port image, judged by comparing bitmaps with the page's
 * imageAvailable view. The directions test checks the Google Maps intent built first from the
 * stored last location, then from a simulated new fix. likes() reads the Likes tab's adapter, so a
 * like can be checked from the detail page.
 */
package com.alvonix.opconnect.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;
import com.alvonix.opconnect.objectbox.LocationData;
import com.alvonix.stubs.backoffice.BackOfficeState;
import com.alvonix.stubs.maps.MapEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

// A station location's details, opened from its pin on the map: ports, rate, refresh, directions, like.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChargingStationDetailTest {
    /**
     * Once this exact rate text appears, the tests treat the details as loaded.
     */
    private static final String MAIN_STREET_RATE = "Rate: CA$0.30 per kWh plus CA$1.00 per session.\nPlus 5% tax.";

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
    public void detailsShowAddressRateAndPortsAndRefreshOnRequest() {
        MainActivity main = TestApp.start();
        MapScreen.openStation(main, MapScreen.open(main), "Hebron Main Street");
        // Details load asynchronously, so the test waits for the rate before reading other fields.
        TestApp.waitFor(() -> text(main, R.id.stationDetailRate).equals(MAIN_STREET_RATE));
        assertEquals("501 Main Street", text(main, R.id.labelAddressLine1));
        assertEquals("Hebron, ND 58638", text(main, R.id.labelAddressLine2));
        // per station: its ports by level, + available, - not (HEBRON-02's second port is out of order, HEBRON-03 offline)
        assertEquals(List.of("HEBRON-01 Level 2 + +", "HEBRON-02 Level 2 + -", "HEBRON-03 Level 1 -"), ports(main));

        // someone starts charging at HEBRON-01; Refresh shows it
        station(501).ports.get(0).status = 1;
        TestApp.click(main, R.id.refreshButton);
        TestApp.waitFor(() -> ports(main).get(0).equals("HEBRON-01 Level 2 - +"));
        // The rate must still be shown after a refresh.
        TestApp.waitFor(() -> text(main, R.id.stationDetailRate).equals(MAIN_STREET_RATE));
    }

    @Test
    public void directionsOpenGoogleMapsFromThePhoneToTheStation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationData last = new LocationData();
        last.lastLatitude = "47.1106";
        last.lastLongitude = "-101.3054";
        TestApp.store().boxFor(LocationData.class).put(last);
        MainActivity main = TestApp.start();
        MapScreen.openStation(main, MapScreen.open(main), "Hebron Grain Elevator");
        // Directions turn on only once a location is known, so the test waits before clicking.
        TestApp.waitFor(() -> TestApp.view(main, R.id.directionButton).isEnabled());

        TestApp.click(main, R.id.directionButton);
        Intent directions = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        // The start point comes from the stored strings, printed to six decimals ("47.1106" gives
        // 47.110600), and the address is added to the destination.
        assertEquals("http://maps.google.com/maps?saddr=47.110600,-101.305400(You are here)"
                + "&daddr=47.112300,-101.291800 (1 Elevator Road)&mode=driving", directions.getData().toString());

        // back from Google Maps, and the phone moves: the way starts from where it is now
        TestApp.leaveAndComeBack();
        TestApp.waitFor(() -> TestApp.view(main, R.id.directionButton).isEnabled());
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(47.1);
        moved.setLongitude(-101.31);
        // The new fix is 47.1, -101.31, which appears as 47.100000,-101.310000.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        // Idling delivers the location update before the button is clicked.
        TestApp.idle();
        TestApp.click(main, R.id.directionButton);
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString()
                .startsWith("http://maps.google.com/maps?saddr=47.100000,-101.310000(You are here)&daddr=47.112300,-101.291800"));
    }

    @Test
    public void aLikeAddsTheLocationToTheLikesTabAndAnUnlikeTakesItOff() {
        MainActivity main = TestApp.start();
        MapScreen.openStation(main, MapScreen.open(main), "Hebron Motel");
        // The button becomes clickable only after the like state is known.
        TestApp.waitFor(() -> TestApp.view(main, R.id.favoriteActionButton).isClickable());
        assertEquals("Add to Likes", text(main, R.id.favoriteActionButton));

        TestApp.click(main, R.id.favoriteActionButton);
        assertEquals("Remove from Likes", text(main, R.id.favoriteActionButton));
        // The like shows up in the Likes tab's list without leaving the detail page.
        assertTrue(likes(main).contains("Hebron Motel"));

        TestApp.click(main, R.id.favoriteActionButton);
        assertEquals("Add to Likes", text(main, R.id.favoriteActionButton));
        assertFalse(likes(main).contains("Hebron Motel"));
    }

    @Test
    public void missingRateFailedRefreshAndDirectionsWithoutLocation() {
        // no rate at the location: asked for the first station, then the second, then "not found"
        location(401).rate = null;
        MainActivity main = TestApp.start();
        MapScreen.openStation(main, MapScreen.open(main), "Hebron Main Street");
        // The rate is asked for station by station until one has a plan; with none, this sentence
        // is shown.
        TestApp.waitFor(() -> text(main, R.id.stationDetailRate).equals("No rate plan was found for this station."));

        // location not allowed: Directions stay off
        assertFalse(TestApp.view(main, R.id.directionButton).isEnabled());

        // no back office: a refresh tells of the network problem
        TestApp.backOffice.stop();
        TestApp.click(main, R.id.refreshButton);
        // The failure is shown only as a toast, so the latest toast is compared with the string
        // resource.
        TestApp.waitFor(() -> main.getString(R.string.networkProblemTryAgainSentence).equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(MainActivity main, int id) {
        return ((TextView) TestApp.view(main, id)).getText().toString();
    }

    /** The ports list as a person reads it: station, level, then + (available) or - per port. */
    static List<String> ports(MainActivity main) {
        ListView list = TestApp.view(main, R.id.listStationStatus);
        // The reference bitmap for "available" is the one in the page's imageAvailable view.
        Bitmap available = bitmap(TestApp.view(main, R.id.imageAvailable));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built with no convertView, so each row is new and rows off screen are
            // counted too.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder(String.join(" ", TestApp.visibleTexts(row)));
            // Up to four port slots are read in grid order, and an empty slot adds nothing, so
            // HEBRON-03 gets one mark.
            for (int id : new int[]{R.id.row1Col1Image, R.id.row1Col2Image, R.id.row2Col1Image, R.id.row2Col2Image}) {
                Bitmap image = bitmap(row.findViewById(id));
                if (image != null) {
                    // sameAs compares pixels, so any other image, such as the in-use one, counts
                    // as "-".
                    text.append(image.sameAs(available) ? " +" : " -");
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** The titles on the Likes tab. */
    static List<String> likes(MainActivity main) {
        ListView list = MainActivity.getFragmentTabManager().findFragment(2,
                com.alvonix.opconnect.likes.FavoriteLocationFragment.class.getName()).getView()
                .findViewById(R.id.listFavoriteStationStatus);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.FavoriteListDetailStationName)).getText().toString());
        }
        return titles;
    }

    private static Bitmap bitmap(ImageView view) {
        // A view with no drawable gives null, and the cast holds only for bitmap drawables.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static BackOfficeState.Location location(int id) {
        // get() throws if no location has the id, and the tests change the returned object
        // expecting later requests to see it.
        return TestApp.backOffice.getState().locations.stream().filter(l -> l.id == id).findFirst().get();
    }

    static BackOfficeState.Station station(int id) {
        return TestApp.backOffice.getState().stations.stream().filter(s -> s.id == id).findFirst().get();
    }
}
