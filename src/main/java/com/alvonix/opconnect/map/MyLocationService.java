/*
 * Tracks the device position in static state for the map screens. The first call to createInstance
 * seeds a stored location record if none exists. When fine-location permission is granted, it also
 * registers for location updates. It then restores the last saved coordinates. Each update
 * replaces the current position and, when it differs from the coordinates cached on the
 * application, tells the station-locating fragment to refresh. saveLastLocation writes the
 * position back to the stored record and shutdown stops updates; both use fields that only
 * createInstance sets, so it must run first.
 */
package com.alvonix.opconnect.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.LocationData;
import com.alvonix.opconnect.objectbox.ObjectBox;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.List;

public class MyLocationService {
    private static MyLocationService _instance = null;

    private static LocationManager _locationManager;
    /**
     * Written by the listener, by readLastLocation and by setCurrentLocationForNoPermissions;
     * getLocation returns it.
     */
    private static LatLng _currentLocation;
    /**
     * Registered only below Android R, where the older GPS status API is used; it ignores every
     * event.
     */
    private final static GpsStatus.Listener _gpsStatusListener = event -> {
        // Received status updates about locating satellites
    };
    private static Box<LocationData> _locationDataBox;
    private static Query<LocationData> _locationDataQuery;

    private final static LocationListener _listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (!OpConnectApplication.isRelease) {
                    Log.i("LocateService", "onLocationChanged() received lat=" +
                        location.getLatitude() + ", lon=" +
                        location.getLongitude());
                }
                // Saved before the fragment check, so getLocation sees every update even when no
                // fragment is found.
                _currentLocation = new LatLng(location.getLatitude(),
                    location.getLongitude());

                // When the tab manager returns no fragment, the cached application coordinates are
                // left unchanged, so the next update will compare against the older values.
                LocateStationFragment fragment = (LocateStationFragment) MainActivity.getFragmentTabManager().
                    findFragment(0, LocateStationFragment.class.getName());
                // The fragment is told only when a cached coordinate is null or differs from the
                // new fix. A repeat of the same position causes no refresh; the comparison unboxes
                // the cached Double values.
                if (fragment != null &&
                    (OpConnectApplication.latitude == null || OpConnectApplication.latitude != location.getLatitude() ||
                    OpConnectApplication.longitude == null || OpConnectApplication.longitude != location.getLongitude())) {
                    OpConnectApplication.latitude = location.getLatitude();
                    OpConnectApplication.longitude = location.getLongitude();

                    fragment.locationUpdated();
                }
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onStatusChanged(String providerName, int status, Bundle extra) {
            }
        };

    /**
     * All setup runs only on the first call; later calls return the same instance and ignore the
     * activity passed in.
     */
    public static synchronized MyLocationService createInstance(Activity activity) {
        if (_instance == null) {
            // Establish location query
            _instance = new MyLocationService();

            _locationDataBox = ObjectBox.get().boxFor(LocationData.class);
            _locationDataQuery = _locationDataBox.query().build();

            List<LocationData> locationRecords = _locationDataQuery.find();
            // Seeds one empty record when the box is empty, so saveLastLocation finds a record at
            // index 0.
            if (locationRecords.size() == 0) {
                LocationData locData = new LocationData();
                _locationDataBox.put(locData);
            }

            // Set up for finding current location
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // This call replaces the coarse setting just above, so the criteria ask for fine
            // accuracy.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setBearingRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAltitudeRequired(false);
            _locationManager = (LocationManager)
                activity.getSystemService(
                    Context.LOCATION_SERVICE);

            // Without fine-location permission no updates are requested, and the position stays
            // the restored one unless setCurrentLocationForNoPermissions sets it.
            if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Register for satellite status updates
                    GnssStatus.Callback gnssStatus = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                        }
                    };
                    _locationManager.registerGnssStatusCallback(
                        activity.getApplication().getApplicationContext().getMainExecutor(), gnssStatus);
                } else {
                    _locationManager.addGpsStatusListener(_gpsStatusListener);
                }
                // With enabledOnly true, getBestProvider returns null when no enabled provider
                // meets the criteria, and then no updates are requested.
                String toUseProvider = _locationManager.getBestProvider(criteria, true);
                if (toUseProvider != null) {
                    // Asks for a minimum interval of 10000 ms and a minimum move of 10 metres
                    // between updates.
                    _locationManager.requestLocationUpdates(
                        toUseProvider, 10000, 10, _listener);
                }
            }

            // Keep the CPU awake for 10 minutes
            PowerManager.WakeLock wl = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "opConnect:No sleep");
            // The timed form releases the lock by itself after 600000 ms; the lock is not kept in
            // a field.
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);

            _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Runs last, so a position is restored even when permission or a provider was missing.
            readLastLocation();
        }
        return _instance;
    }

    /**
     * Uses the first stored record, and an empty or null latitude or longitude falls back to
     * (0,0). Example: stored "45.5" and "-122.6" give LatLng(45.5, -122.6). A stored string that
     * is not a number makes parseDouble throw NumberFormatException.
     */
    private static void readLastLocation() {
        String lastLat = "";
        String lastLong = "";
        List<LocationData> locationRecords = _locationDataQuery.find();
        if (locationRecords.size() > 0) {
            LocationData locData = locationRecords.get(0);
            if (locData != null) {
                lastLat = locationRecords.get(0).lastLatitude != null ? locationRecords.get(0).lastLatitude : "";
                lastLong = locationRecords.get(0).lastLongitude != null ? locationRecords.get(0).lastLongitude : "";
            }
        }
        if (!lastLat.isEmpty() && !lastLong.isEmpty()) {
            _currentLocation = new LatLng(Double.parseDouble(lastLat), Double.parseDouble(lastLong));
        } else {
            _currentLocation = new LatLng(0, 0);
        }
    }

    /**
     * Overwrites the first record in place, so the box keeps a single record. String.valueOf(45.5)
     * stores "45.5", which readLastLocation parses back. Nothing is saved while the position is
     * null.
     */
    public static void saveLastLocation() {
        if (_currentLocation != null) {
            LocationData locData = _locationDataQuery.find().get(0);
            locData.lastLatitude = String.valueOf(_currentLocation.latitude);
            locData.lastLongitude = String.valueOf(_currentLocation.longitude);
            _locationDataBox.put(locData);
        }
    }

    public static void setCurrentLocationForNoPermissions(LatLng currentLocation) {
        _currentLocation = currentLocation;
    }

    protected static LatLng getLocation() {
        return _currentLocation;
    }

    /**
     * Removes only the location listener; it needs createInstance to have set the location
     * manager.
     */
    public static void shutdown() {
        _locationManager.removeUpdates(_listener);
    }
}
