/*
 * Checks the containment rule that decides whether the map queries again, using static setters on
 * shared state, so each assertion depends on what the earlier setters left behind.
 */
package com.alvonix.opconnect.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The map re-queries the back office only when the visible area leaves the area it last asked for.
@RunWith(RobolectricTestRunner.class)
public class MapAreasTest {

    @Test
    public void requeriesOnlyWhenTheVisibleAreaLeavesTheQueriedOne() {
        // A null last queried area counts as not containing the visible one.
        MapAreas.setLastQueriedMapArea(null);
        MapAreas.setCurrentMapArea(new LatLngBounds(new LatLng(47, -102), new LatLng(48, -101)));
        assertFalse(MapAreas.lastQueriedMapAreaContainsCurrentMapArea());

        // Latitudes 46 to 49 and longitudes -103 to -100 enclose the visible box (47 to 48, -102
        // to -101) on every side, so it is contained.
        MapAreas.setLastQueriedMapArea(new LatLngBounds(new LatLng(46, -103), new LatLng(49, -100)));
        assertTrue(MapAreas.lastQueriedMapAreaContainsCurrentMapArea());

        // The new visible box reaches latitude 50 and longitude -99, past the queried 49 and -100,
        // so containment fails even though the two boxes overlap.
        MapAreas.setCurrentMapArea(new LatLngBounds(new LatLng(48, -101), new LatLng(50, -99)));
        assertFalse(MapAreas.lastQueriedMapAreaContainsCurrentMapArea());
    }
}
