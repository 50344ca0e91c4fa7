/*
 * Shows charging stations as clustered pins on a Google map, and opens a station's detail screen
 * from a callout. When the map is ready, the camera is placed from the saved ObjectBox record,
 * else from the device location, else from the brand fallback. That first placement also builds
 * the cluster manager and the idle-listener fan-out. Each camera idle checks the visible area and,
 * when needed, starts a background thread that waits for an authorization and enqueues a Retrofit
 * request whose result is stored in BackEndResponseManager under this class name.
 * responseOrFailureNotification then applies that result on the UI thread, and camera moves and
 * pauses write the position back for the next start.
 */
package com.alvonix.opconnect.map;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.syrorex.TimeCounter;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.StationLocation;
import com.alvonix.api.response.ChargingStationsResponse;
import com.alvonix.manager.BackEndResponseManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.manager.interfaces.IOnBackEndResponseOrFailure;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.LocationData;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.utilities.BitmapDescriptorCache;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocateStationFragment extends Fragment
        implements OnMapReadyCallback, IOnBackOfficeIsReachableChange,
        IOnBackEndResponseOrFailure, GoogleMap.OnCameraIdleListener,
        ClusterManager.OnClusterItemClickListener<StationLocation> {
    private static final float DEFAULT_ZOOM = 14f;
    /**
     * Static, so it outlives one fragment instance; it is assigned only in
     * initializeCameraPosition and stays null until a camera placement happens with a live
     * context.
     */
    private static ClusterManager<StationLocation> _clusterManager;
    private static Box<LocationData> _locationDataBox;
    /**
     * Query over every LocationData row; the code only ever reads the first row, as the single
     * saved camera record.
     */
    private static Query<LocationData> _locationDataQuery;
    /**
     * Maps a request id from BackEndResponseManager to the bounds sent with that request, so the
     * reply handler knows which area its pins cover; company pin requests never add an entry.
     */
    private final static HashMap<Integer, LatLngBounds> _areaQueries = new HashMap<>();
    /**
     * Lets only the first initializeCameraPosition call after each loadMap place the camera and
     * build the cluster manager; loadMap resets it to false.
     */
    public static AtomicBoolean _cameraPositionInitialized = new AtomicBoolean(false);
    public static volatile boolean _locationServiceSucceeded = false;
    /**
     * Set once a successful pin reply has been applied and cleared on a transport failure;
     * onResume reloads pins while it is false.
     */
    private static volatile boolean _mapPopulatedWithPins = false;
    private BrandedApplication _brand;
    private StationLocation _currentStation;
    private volatile GoogleMap _googleMap;
    private ImageButton _infoButton = null;   //button associated with map callout
    private TextView _stationName = null;     //station information
    private TextView _stationAddress = null;  //station information
    /**
     * Stations from applied replies, keyed by their ID as a string; onClusterItemClick takes the
     * current station from here.
     */
    private HashMap<String, StationLocation> _markerStationsHashMap;
    protected boolean _locationDisplayed;
    protected boolean _routeDisplayed;
    private CameraUpdate _myCameraUpdate = null;
    private float _zoomLevel;
    private RelativeLayout _selectStation = null;    //callout container
    private UserAccountService _service;
    private ChargingStationsResponse _chargingStationsResponse = null;
    private BitmapDescriptorCache _bitmapDescriptorCache = null;
    private volatile MapView _mapView;
    private BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService = null;

    /**
     * Fills the callout with the tapped station and shows it; the leading spaces pad the name and
     * address inside the callout.
     */
    private void enableStationData(String title, String snippet) {
        String newTitle = " " + title;
        _stationName.setText(newTitle);
        _stationName.setTextColor(getResources().getColor(R.color.charcoal, requireActivity().getTheme()));
        _stationName.setTypeface(_stationName.getTypeface(), Typeface.BOLD);

        String stationAddressBlankSpace = "    " + snippet;

        _stationAddress.setText(stationAddressBlankSpace);
        _stationAddress.setTextColor(getResources().getColor(R.color.charcoal, requireActivity().getTheme()));
        _infoButton.setEnabled(true);
        _infoButton.setVisibility(View.VISIBLE);
        _selectStation.setVisibility(View.VISIBLE);
    }

    /**
     * Blanks and hides the callout and clears the current station's showingInfoWindow flag, so the
     * next tap on that station opens the callout again rather than closing it.
     */
    private void disableStationData() {
        if (_currentStation != null) _currentStation.showingInfoWindow = false;
        _stationName.setText(" ");
        _stationAddress.setText( " ");
        _infoButton.setEnabled(false);
        _infoButton.setVisibility( View.INVISIBLE);
        _selectStation.setVisibility( View.INVISIBLE);
    }

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            _googleMap = null;
            _routeDisplayed = false;
            _locationDisplayed = true;
            _myCameraUpdate = null;
            _zoomLevel = DEFAULT_ZOOM;
            _currentStation = new StationLocation();
            _markerStationsHashMap = new HashMap<>();
            _service = new UserAccountService();
            _brand = new BrandedApplication(OpConnectApplication.applicationType);
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();

            // Opens the ObjectBox box for the saved camera record. When no row exists, a blank
            // LocationData goes through persistLocationData, which stores it unless its camera
            // fields equal the brand fallback.
            _locationDataBox = ObjectBox.get().boxFor(LocationData.class);
            _locationDataQuery = _locationDataBox.query().build();

            List<LocationData> dao = _locationDataQuery.find();
            if (dao.size() == 0) {
                persistLocationData(new LocationData());
                _locationDataQuery.find();
            }
            _bitmapDescriptorCache = new BitmapDescriptorCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Checks Google Play services on each start; when they are missing or unusable, the
            // library's resolution dialog is shown with request code 10.
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int errorCode = api.isGooglePlayServicesAvailable(requireActivity().getApplicationContext());

            if (errorCode != ConnectionResult.SUCCESS) {
                api.getErrorDialog(requireActivity(), errorCode, 10).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            View view;
            view = inflater.inflate(R.layout.locate_stations_fragment, container, false);
            BrandedApplication brand = new BrandedApplication(OpConnectApplication.applicationType);
            _selectStation = (RelativeLayout) view.findViewById(R.id.stationSelection);

            _stationName = (TextView) view.findViewById(R.id.StationName);          //name of charging station
            _stationAddress = (TextView) view.findViewById(R.id.StationAddress);    //Address of the charging station

            _infoButton = (ImageButton) view.findViewById(R.id.StationCalloutButton);
            _infoButton.setImageResource(brand.getInfoImage());
            // The callout button finds the selected station in the last stored reply by a
            // case-insensitive URI match and pushes its detail fragment; it does nothing until a
            // reply has been stored.
            _infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_infoButton.isEnabled() && _chargingStationsResponse != null) {     //only available once station data is loaded
                        for (StationLocation chargingStationDTO : _chargingStationsResponse.Items) {
                            if (chargingStationDTO != null && _currentStation != null && chargingStationDTO.getURI() != null && _currentStation.getURI() != null && chargingStationDTO.getURI().equalsIgnoreCase(_currentStation.getURI())) {
                                ChargingStationDetailFragment chargingStationFragment = new ChargingStationDetailFragment();
                                chargingStationFragment.defineChargingStation(chargingStationDTO.URI);
                                chargingStationFragment.stationId = chargingStationDTO.ID;
                                MainActivity.getFragmentTabManager().pushFragment(chargingStationFragment, ChargingStationDetailFragment.class.getName());
                                break;
                            }
                        }
                    }
                }
            });

            // The callout starts hidden until a pin is tapped.
            disableStationData();

            _mapView = view.findViewById(R.id.mapView3);

            if (_mapView != null) {
                // MapView needs its lifecycle calls forwarded by hand; it gets null instead of the
                // fragment's saved state, and getMapAsync later calls onMapReady on this fragment.
                _mapView.onCreate(null);
                _mapView.getMapAsync(this);
            }

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        loadMap(googleMap);
    }

    /**
     * Runs each time a map becomes ready. Resetting the init flag and the last queried area lets
     * the camera be placed again and leaves no area counted as already queried.
     */
    protected void loadMap(GoogleMap googleMap) {
        try {
            _cameraPositionInitialized.set(false);
            MapAreas.setLastQueriedMapArea(null);
            _googleMap = googleMap;
            // Tapping empty map closes an open callout.
            _googleMap.setOnMapClickListener(point -> {
                if (_infoButton.isEnabled()) {
                    disableStationData();
                }
            });

            // Every camera move writes the position to ObjectBox, so the saved record follows the
            // camera continuously and not only on pause.
            _googleMap.setOnCameraMoveListener(() -> persistCameraPosition(_googleMap.getCameraPosition()));

            _googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            _googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            _googleMap.getUiSettings().setZoomControlsEnabled(true);    //option to render controls on the map
            // The my-location layer follows the app's location permission flag as it stands at
            // load time.
            _googleMap.setMyLocationEnabled(MainActivity._locationPermissions);
            _googleMap.setIndoorEnabled(false);

            if (_mapView != null) {
                _mapView.onResume();
            }

            // The camera source is chosen in order: the saved record, then the device location if
            // permission is granted and it is not exactly 0,0, then the brand fallback. With no
            // saved record and a location of 40.7, -74.0, the map opens there at zoom 12.
            boolean cameraInitialized = false;
            List<LocationData> dao = _locationDataQuery.find();
            LocationData locationData = null;

            if (dao.size() > 0) locationData = dao.get(0);
            if (locationData != null && locationData.cameraDataSet) {
                initializeCameraPosition(locationData.cameraLatitude, locationData.cameraLongitude, locationData.cameraZoom);
                cameraInitialized = true;
            }

            if (!cameraInitialized && MainActivity._locationPermissions) {
                LatLng latLng = MyLocationService.getLocation();

                // A location of exactly 0,0 is treated as having no fix yet.
                if (latLng.latitude != 0 || latLng.longitude != 0) {
                    initializeCameraPosition(latLng.latitude, latLng.longitude, 12);
                    cameraInitialized = true;
                }
            }

            if (!cameraInitialized) {
                initializeCameraPosition(_brand.getFallBackLatitude(), _brand.getFallBackLongitude(), _brand.getFallBackZoomLevel());
            }

            // Forces a pin query for the first visible area, whatever was queried before.
            updateMap(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call after loadMap's reset has any effect, because of compareAndSet; later
     * calls, such as the one in locationUpdated, are ignored. Without a context the flag is still
     * set, but no cluster manager is built and the camera is not moved.
     */
    protected void initializeCameraPosition(double lat, double lng, float zoom) {
        if (_googleMap == null) return;

        if (_cameraPositionInitialized.compareAndSet(false, true)) {
            CameraPosition currentPlace = new CameraPosition.Builder()
                    .target(new LatLng(lat, lng))   //sets the center of the map
                    .zoom(zoom)                     //sets the initial zoom level
                    .build();

            if (getContext() != null) {
                _clusterManager = new ClusterManager<>(getContext(), _googleMap);

                CustomIconRenderer clusterRenderer = new CustomIconRenderer(getContext(), _googleMap,
                        _clusterManager, _bitmapDescriptorCache, getResources());
                _clusterManager.setRenderer(clusterRenderer);
                _clusterManager.setOnClusterItemClickListener(LocateStationFragment.this);
                _googleMap.setOnMarkerClickListener(_clusterManager);
                // The map holds a single idle listener, so a composite forwards each idle event to
                // this fragment, which may start a pin query, and then to the cluster manager.
                CompositeCameraChangeListener compositeCameraChangeListener = new CompositeCameraChangeListener();
                compositeCameraChangeListener.addListener(this);
                compositeCameraChangeListener.addListener(_clusterManager);
                _googleMap.setOnCameraIdleListener(compositeCameraChangeListener);
                // The camera is moved only after the click and idle listeners are in place.
                _googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
            }
        }
    }

    /**
     * Toggles the callout for the tapped station. The stored copy from _markerStationsHashMap
     * becomes current, while the flag is flipped on the tapped item itself. Returning true marks
     * the click as handled.
     */
    public boolean onClusterItemClick(StationLocation station) {
        _currentStation = _markerStationsHashMap.get("" + station.getID());
        if (!station.showingInfoWindow) {
            station.showingInfoWindow = true;
            enableStationData(station.getTitle(), station.getSnippet());
        } else {
            station.showingInfoWindow = false;
            disableStationData();
        }
        return true;
    }

    /**
     * Records the visible bounds as the current area, then skips the query unless it is forced or
     * MapAreas reports that the last queried area does not contain it. The network work runs on a
     * new thread named MapMarker because reloadMapMarkers may block while it waits for
     * authorization.
     */
    private void updateMap(boolean forceUpdate) {
        final LatLngBounds newCurrentMapArea = _googleMap.getProjection().getVisibleRegion().latLngBounds;
        MapAreas.setCurrentMapArea(newCurrentMapArea);

        if (!forceUpdate && MapAreas.lastQueriedMapAreaContainsCurrentMapArea()) {
            return;
        }

        Thread reloadMapThread = new Thread(null, reloadMapMarkers, "MapMarker");
        reloadMapThread.start();
    }

    @Override
    public void onResume() {
        try {
            // The first MapView resume comes from loadMap; this repeats it on later resumes once a
            // map exists.
            if (_mapView != null && _googleMap != null) {
                _mapView.onResume();
            }

            super.onResume();

            // Registers for reachability and back-end results, then handles any result stored
            // while paused, since onPause unregisters and a reply may have arrived in between.
            _backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(this);
            BackEndResponseManager.registerListener(this.getClass().getName(), this);

            if (BackEndResponseManager.containsResponseOrFailure(this.getClass().getName())) {
                responseOrFailureNotification();
            }

            // Retries the pin load while no reply has been applied yet, for example after a
            // failure.
            if (!_mapPopulatedWithPins && _mapView != null && _googleMap != null) {
                updateMap(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the UI thread and does nothing when the back office is unreachable. It chooses the
     * request by role: fleet managers get their company's pins, while company-role and other users
     * get pins for the current area. Each branch polls every 100 ms until the authorization string
     * is non-empty, with no time limit.
     */
    private final Runnable reloadMapMarkers = new Runnable() {
        @Override
        public void run() {
            if (OpConnectApplication.getBackOfficeIsReachable()) {
                String goodAuth;
                boolean loggedOut = false;
                MainActivity spinnerActivity = null;

                if (_service.userIsFleetManagerRole()) {
                    goodAuth = _service.getUserAuthorization();

                    while (goodAuth == null || goodAuth.isEmpty()) {
                        try {
                            TimeCounter.sleepCounter(100);
                        } catch (Exception ie) {
                            ie.printStackTrace();
                        }

                        goodAuth = _service.getUserAuthorization();
                    }
                    getCompanyStationMapPins(goodAuth, _service.getCompanyId());
                } else if (_service.userIsOpConnectCompanyRole()) {
                    goodAuth = _service.getUserAuthorization();

                    while (goodAuth == null || goodAuth.isEmpty()) {
                        //if authorization not set, wait and retry
                        try {
                            TimeCounter.sleepCounter(100);
                        } catch (Exception ie) {
                            ie.printStackTrace();
                        }

                        goodAuth = _service.getUserAuthorization();
                    }
                    getStationMapPins(goodAuth);
                } else {
                    goodAuth = _service.getGenericAuthorization();

                    // For users with only the generic authorization, the activity's spinner is
                    // shown while waiting and hidden once a value arrives.
                    if (goodAuth == null || goodAuth.isEmpty()) {
                        spinnerActivity = (MainActivity) requireActivity();
                        spinnerActivity.enableSpinnerFromBackground();
                        loggedOut = true;
                    }
                    while (goodAuth == null || goodAuth.isEmpty()) {
                        //if authorization not set, wait and retry
                        try {
                            TimeCounter.sleepCounter(100);
                        } catch (Exception ie) {
                            ie.printStackTrace();
                        }

                        goodAuth = _service.getGenericAuthorization();
                    }
                    if (loggedOut) {
                        spinnerActivity.disableSpinnerFromBackground();
                    }
                    getStationMapPins(goodAuth);
                }
            }
        }
    };

    /**
     * Requests one company's fleet pins, which do not depend on the visible area, so no bounds go
     * into _areaQueries and the last queried area stays unchanged when the reply is applied. The
     * Retrofit callbacks only store the outcome under this class name and request id, for
     * responseOrFailureNotification to handle.
     */
    private void getCompanyStationMapPins(String auth, int companyID) {
        final String responseHandlerKey = this.getClass().getName();
        final int requestId = BackEndResponseManager.insertRequest(responseHandlerKey);
        Call<ChargingStationsResponse> call;

        call = OpconnectApi.getOpconnectClient().fleetStationMapPins(auth, companyID);
        call.enqueue(new Callback<ChargingStationsResponse>() {
            public void onResponse(@NonNull Call<ChargingStationsResponse> call,
                                   Response<ChargingStationsResponse> response) {
                BackEndResponseManager.insertResponse(responseHandlerKey, requestId, response);
            }

            public void onFailure(@NonNull Call<ChargingStationsResponse> call, Throwable failureReason) {
                BackEndResponseManager.insertFailure(responseHandlerKey, requestId, failureReason);
            }
        });
    }

    /**
     * Turns the bounds into a centre and half-extents in degrees. For a view from 40 to 42 north
     * and -75 to -73 east, the request is centre 41, -74 with half height 1 and half width 1.
     */
    private void getStationMapPins(String auth) {
        final LatLngBounds mapArea = MapAreas.getCurrentMapArea();
        final LatLng northeast = mapArea.northeast;
        final LatLng southwest = mapArea.southwest;
        final double northeastLatitude = northeast.latitude;
        final double northeastLongitude = northeast.longitude;
        final double southwestLatitude = southwest.latitude;
        final double southwestLongitude = southwest.longitude;
        double centerLatitudeFinal;
        double centerLongitudeFinal;
        double areaHeightFinal;
        double areaWidthFinal;
        final double areaHeight = (northeastLatitude - southwestLatitude) / 2;
        final double areaWidth = (northeastLongitude - southwestLongitude) / 2;
        final double centerLatitude = (northeastLatitude + southwestLatitude) / 2;
        final double centerLongitude = (northeastLongitude + southwestLongitude) / 2;

        // A zero or negative extent falls back to the whole world: centre 0,0, half height 90 and
        // half width 180. This covers an empty region, and also bounds that cross the 180th
        // meridian, where the east longitude is smaller than the west.
        if (areaHeight > 0 && areaWidth > 0) {
            centerLatitudeFinal = centerLatitude;
            centerLongitudeFinal = centerLongitude;
            areaHeightFinal = areaHeight;
            areaWidthFinal = areaWidth;
        } else {
            centerLatitudeFinal = 0;
            centerLongitudeFinal = 0;
            areaHeightFinal = 90;
            areaWidthFinal = 180;
        }

        final String responseHandlerKey = this.getClass().getName();
        final int requestId = BackEndResponseManager.insertRequest(responseHandlerKey);

        // The bounds are stored under the request id before the call is sent, so the reply handler
        // can mark exactly this area as queried.
        _areaQueries.put(requestId, mapArea);

        // Coordinates and extents are sent as decimal strings built by concatenation.
        Call<ChargingStationsResponse> call = OpconnectApi.getOpconnectClient().stationMapPins(auth, "" + centerLatitudeFinal,
                "" + centerLongitudeFinal, "" + areaHeightFinal, "" + areaWidthFinal);


        call.enqueue(new Callback<ChargingStationsResponse>() {
            public void onResponse(@NonNull Call<ChargingStationsResponse> call,
                                   Response<ChargingStationsResponse> response) {
                BackEndResponseManager.insertResponse(responseHandlerKey, requestId, response);
            }

            public void onFailure(@NonNull Call<ChargingStationsResponse> call, Throwable failureReason) {
                BackEndResponseManager.insertFailure(responseHandlerKey, requestId, failureReason);
            }
        });
    }

    /**
     * Overwrites the first stored row with the camera target, narrowed to float, and the zoom, and
     * marks it as set. At least one row must exist, or get(0) throws.
     */
    private void persistCameraPosition(CameraPosition cameraPosition) {
        LocationData locationData = _locationDataQuery.find().get(0);
        locationData.cameraLatitude = (float) cameraPosition.target.latitude;
        locationData.cameraLongitude = (float) cameraPosition.target.longitude;
        locationData.cameraZoom = cameraPosition.zoom;
        locationData.cameraDataSet = true;
        persistLocationData(locationData);
    }

    public void onPause() {
        try {
            super.onPause();

            // Like the other lifecycle forwards, MapView is only told once a map has loaded.
            if (_mapView != null && _googleMap != null) {
                _mapView.onPause();
            }

            // Stops reachability and result callbacks, then saves the current camera so the next
            // loadMap can restore it.
            _backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(this);
            BackEndResponseManager.unregisterListener(this.getClass().getName(), this);

            if (_googleMap != null) {
                CameraPosition cameraPosition = _googleMap.getCameraPosition();
                persistCameraPosition(cameraPosition);
                _myCameraUpdate = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();

        if(_mapView != null && _googleMap != null) {
            _mapView.onDestroy();
        }
    }

    public void onLowMemory() {
        super.onLowMemory();

        if(_mapView != null && _googleMap != null) {
            _mapView.onLowMemory();
        }
    }

    public boolean isRouteDisplayed() {
        return _routeDisplayed;
    }

    protected boolean isLocationDisplayed() {
        return _locationDisplayed;
    }

    public void onStop() {
        if(_mapView != null && _googleMap != null) {
            _mapView.onStop();
        }

        try {
            // Clears the flags reported by isRouteDisplayed and isLocationDisplayed.
            _routeDisplayed = false;
            _locationDisplayed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Records that a location fix arrived and tries to centre on it at zoom 12; this has no effect
     * once the camera was placed after the last loadMap.
     */
    public void locationUpdated() {
        _locationServiceSucceeded = true;
        initializeCameraPosition(OpConnectApplication.latitude, OpConnectApplication.longitude, 12f);
    }

    @Override
    public void responseOrFailureNotification() {
        FragmentActivity ownerActivity = getActivity();

        // While detached, nothing is read here, so a stored result waits until onResume checks for
        // it again.
        if (ownerActivity == null || !isAdded()) {
            return;
        }

        final BackEndResponseManager.BackEndQuery query = BackEndResponseManager.removeEntry(this.getClass().getName());

        if (query != null) {
            // The result is applied on the UI thread because it touches the map, the cluster
            // manager and toasts.
            ownerActivity.runOnUiThread(() -> {
                try {
                    if (query.wasResponse) {
                        final Response<?> response = query.response;
                        // Only HTTP 200 replaces the pins; any other status shows the server's
                        // message in a toast and leaves the current pins in place.
                        if (response.code() == 200) {
                            // Every old pin is cleared before adding, so pins from an earlier area
                            // disappear when a new answer arrives.
                            _clusterManager.clearItems();
                            // Replies to company requests have no stored bounds, so the last
                            // queried area only changes for area requests.
                            final LatLngBounds mapArea = _areaQueries.remove(query.requestId);

                            if (mapArea != null) {
                                MapAreas.setLastQueriedMapArea(mapArea);
                            }
                            _chargingStationsResponse = (ChargingStationsResponse) response.body();

                            for (StationLocation station : _chargingStationsResponse.Items) {
                                // Private and hidden stations are left off the map and out of the
                                // lookup map.
                                if (station.PrivateAccess || station.isHidden() || _clusterManager == null) {
                                    continue;
                                }

                                _markerStationsHashMap.put("" + station.getID(), station);
                                _clusterManager.addItem(station);
                            }

                            if (_clusterManager != null) {
                                // Reclusters once after all adds, so the renderer draws the new
                                // set.
                                _clusterManager.cluster();
                            }

                            _mapPopulatedWithPins = true;
                        } else {
                            Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                        }
                    } else if (query.wasFailure) {
                        query.failureReason.printStackTrace();
                        MainActivity.displayNetworkProblemToast(getActivity());
                        // A transport failure marks the map as unpopulated, so the next onResume
                        // sends a new request.
                        _mapPopulatedWithPins = false;
                    }
                } catch (Exception e) {
                    Log.e("ERROR", this.getClass().getName() + ", " + e);
                }
            });
        }
    }

    /**
     * Each idle event runs the non-forced check, so moves that stay inside the queried area send
     * no request.
     */
    @Override
    public void onCameraIdle() {updateMap(false);}

    @Override
    public void backOfficeIsReachableChange() {
        // When the back office becomes reachable again, pins are reloaded for the current view.
        if(OpConnectApplication.getBackOfficeIsReachable() && _mapView != null && _googleMap != null) {
            updateMap(true);
        }
    }

    /**
     * Skips storing a record whose camera latitude, longitude and zoom all exactly equal the brand
     * fallback. A camera left at the fallback centre and zoom is therefore not saved, and the
     * stored row keeps whatever it held before.
     */
    private void persistLocationData(LocationData locationData) {
        if(locationData.cameraLatitude == _brand.getFallBackLatitude() &&
                locationData.cameraLongitude == _brand.getFallBackLongitude() &&
                locationData.cameraZoom == _brand.getFallBackZoomLevel()) return;

        _locationDataBox.put(locationData);
    }
}
