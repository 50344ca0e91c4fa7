/*
 * Keeps two map rectangles in static fields shared across the app: the area of the latest query
 * and the area now shown. Every method locks on the class, so the two fields are read and written
 * consistently.
 */
package com.alvonix.opconnect.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

//Keep tracks of the area we last queried for the map and then set the map area when retrieved
public class MapAreas {
    private static LatLngBounds _lastQueriedMapArea;
    private static LatLngBounds _currentMapArea = new LatLngBounds(
        new LatLng(0, 0), new LatLng(0, 0));

    public static synchronized void setLastQueriedMapArea(LatLngBounds rect) {
        _lastQueriedMapArea = rect;
    }

    public static synchronized void setCurrentMapArea(LatLngBounds rect) {
        _currentMapArea = rect;
    }

    public static synchronized LatLngBounds getCurrentMapArea() {
        return _currentMapArea;
    }

    public static synchronized boolean lastQueriedMapAreaContainsCurrentMapArea() {
        if (_lastQueriedMapArea == null) {
            return false;
        }
        // Both corners of the current area must lie inside the last queried area, and before any
        // query has been recorded the answer is false. Example: a last query from (0,0) to (10,10)
        // and a current area from (2,2) to (5,5) gives true, while a current area from (2,2) to
        // (12,5) gives false.
        boolean containNortheast = _lastQueriedMapArea.contains(_currentMapArea.northeast);
        boolean containSouthwest = _lastQueriedMapArea.contains(_currentMapArea.southwest);
        return containNortheast && containSouthwest;
    }
}
