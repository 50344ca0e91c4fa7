/*
 * Shows one charging-station location: its title and address, a name-sorted list of its visible
 * stations with receptacle icons grouped by charging level, the location's rate plan, and buttons
 * for refresh, directions, favorites and reservation. Each onResume calls refreshLocation, which
 * chains asynchronous Retrofit calls: a session request, then the location for stationId, then the
 * rate plan for the first visible station (falling back to the second), then a queue check that
 * may reveal the reserve button. Every callback posts its work through runOnUiThread and catches
 * its own exceptions. The callbacks share _authToken, location, the two station IDs and
 * _detailList, which is also the adapter's backing list. stationId must be set before the fragment
 * resumes, and it survives recreation through the saved instance state along with the location
 * URI.
 */
package com.alvonix.opconnect.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.ChargingStation;
import com.alvonix.api.data.StationLocation;
import com.alvonix.api.response.SessionPropsResponse;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.likes.FavoriteLocationFragment;
import com.alvonix.opconnect.pay.ReservationFragment;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.BorderTextView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargingStationDetailFragment extends Fragment {

    /**
     * Set by defineChargingStation or restored from saved state; only used to pick the favorites
     * button's first label before the location has loaded.
     */
    private String _locationUri = null;

    /**
     * Bundle key for _locationUri; onSaveInstanceState always writes it, so the read in
     * onCreateView finds a value.
     */
    private static final String URI_STRING = "LOCATION_URI";
    /**
     * Bundle key for stationId, written only when stationId is non-null.
     */
    private static final String STATION_ID_KEY = "STATION_ID";
    /**
     * Sentinel meaning no visible station has been found yet; it only works if no real station ID
     * equals -1.
     */
    private static final int EMPTY_ID = -1;

    private PrimaryButton _refreshButton = null;
    private PrimaryButton _directionButton = null;
    private SecondaryButton _favoritesActionButton = null;

    private PrimaryButton _reserveLocationButton = null;

    private TextView _title= null;
    private TextView _address1Line= null;
    private TextView _address2Line= null;

    private BorderTextView _ratePlan= null;

    /**
     * Backing list handed to the adapter in onCreateView; refreshLocation clears and refills this
     * same instance and then notifies the adapter, so replacing it with a new list would leave the
     * adapter showing stale rows.
     */
    private ArrayList<StationDetailInfo> _detailList= null;
    private BorderListView _listView;
    private StationDetailAdapter _adapter = null;
    /**
     * Token from the session response, reused for the location, rate plan and second rate plan
     * requests made during one refresh.
     */
    private String _authToken= "";
    private String _locationRatePlan= "";
    /**
     * First and second distinct IDs among the visible stations of the loaded location; the rate
     * plan is requested for the first and only retried with the second when the first answer is
     * not 200.
     */
    private int _firstStationId = EMPTY_ID;
    private int _secondStationId = EMPTY_ID;
    /**
     * Boxed and null until a location loads; the directions button only becomes clickable after
     * they are filled.
     */
    private Double _latitude;
    private Double _longitude;
    /**
     * Holds this fragment so the anonymous Retrofit callbacks can pass it to getRatePlanDisplay,
     * where a bare this would be the callback.
     */
    private final Fragment _reference;

    /**
     * Station ID passed to the location request; the caller sets it before the fragment resumes,
     * and it is restored from saved state after recreation.
     */
    public Integer stationId = null;

    /**
     * Last body of the location response; it stays null until the first load and becomes null
     * again when a later response has no body, which is why the favorites handler checks it.
     */
    private StationLocation location = null;

    UserAccountService _accountService;

    /**
     * A public no-argument constructor lets the system recreate the fragment; the detail list
     * starts empty, and clear() on a new list changes nothing.
     */
    public ChargingStationDetailFragment(){
        _detailList = new ArrayList<>();
        _detailList.clear();
        _accountService = new UserAccountService();
        _reference = this;
    }

    /**
     * A null argument is ignored, so any URI set earlier stays in place.
     */
    public void defineChargingStation(String uriString){
        if(uriString!=null)
            _locationUri = uriString;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A single space stands in for a missing URI because onCreateView calls trim() on the
        // restored string; the space keeps that value non-null and the trim turns it back into
        // null.
        if(_locationUri==null)
            outState.putString(URI_STRING," ");
        else
            outState.putString(URI_STRING,_locationUri);
        if(stationId!=null)
            outState.putInt(STATION_ID_KEY, stationId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView= null;
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            if(savedInstanceState != null){
                // With no saved state, the fields keep whatever defineChargingStation and the
                // caller set before the view was built.
                _locationUri = savedInstanceState.getString(URI_STRING, null);
                if(_locationUri.trim().isEmpty())
                    _locationUri = null;
                if(savedInstanceState.containsKey(STATION_ID_KEY))
                    stationId = savedInstanceState.getInt(STATION_ID_KEY);
            }

            // All view setup sits inside one try block: any exception is printed and the current
            // rootView is returned, which is null if the failure came before inflation.
            rootView = inflater.inflate(R.layout.charging_station_detail_fragment, container, false);
            _ratePlan= rootView.findViewById(R.id.stationDetailRate);

            _listView= rootView.findViewById(R.id.listStationStatus);
            // The adapter wraps _detailList itself, so later changes to that list show up after
            // notifyDataSetChanged.
            _adapter = new StationDetailAdapter(requireActivity().getApplicationContext(), _detailList);
            _listView.setAdapter(_adapter);

            _refreshButton = rootView.findViewById(R.id.refreshButton);
            // Buttons start non-clickable; a location response in refreshLocation re-enables them,
            // and onResume disables them again before every reload.
            _refreshButton.setClickable(false);
            _refreshButton.setOnClickListener(v -> {
                _refreshButton.onButtonClicked();
                // The refresh only runs while the button is clickable; that flag is restored when
                // a location response arrives.
                if(_refreshButton.isClickable())
                    refreshLocation();
            });

            _directionButton = rootView.findViewById(R.id.directionButton);
            _directionButton.setClickable(false);

            _reserveLocationButton = rootView.findViewById(R.id.reserveLocationButton);
            // Hidden until checkReservation receives the value 3 from the queue check.
            _reserveLocationButton.setVisibility(View.GONE);
            _reserveLocationButton.setClickable(false);
            // Uses location.ID and location.Title without a null check; refreshLocation hides and
            // disables this button before each reload and only checkReservation shows it, so
            // location has been set from a 200 response by the time it can be tapped.
            _reserveLocationButton.setOnClickListener(view -> requireActivity().runOnUiThread(() -> {
                _reserveLocationButton.onButtonClicked();

                //opening reservation fragment
                ReservationFragment reservationFragment = new ReservationFragment();
                Bundle args = new Bundle();
                args.putInt("StationLocationId", location.ID);
                args.putString("StationLocationTitle",location.Title);
                reservationFragment.setArguments(args);
                MainActivity.getFragmentTabManager().pushFragment(reservationFragment, ReservationFragment.class.getName());
            }));

            // Without location permission the directions button is put in its false state; the
            // location callback only sets it true when the permission flag is set.
            if(!MainActivity._locationPermissions)
                _directionButton.setState(false);

            _directionButton.setOnClickListener(v -> {
                _directionButton.onButtonClicked();
                if(_directionButton.isClickable()){
                    LatLng loc = MyLocationService.getLocation();
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f (%s)&mode=driving",
                            loc.latitude, loc.longitude,getString(R.string.youAreHerePhrase),
                            _latitude, _longitude, _address1Line.getText().toString());

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(uri));
                    // The intent names the Google Maps app's activity explicitly, so the URL opens
                    // in that app rather than in whatever app handles VIEW intents.
                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
            });

            _favoritesActionButton = rootView.findViewById(R.id.favoriteActionButton);
            // Fleet-manager accounts get no favorites button at all, and its click listener is
            // never attached.
            if(_accountService.userIsFleetManagerRole())
                _favoritesActionButton.setVisibility(View.GONE);
            else{
                // The first label is based on the URI set before the view was built, because
                // location has not loaded yet.
                if(MainActivity.getFavoriteList().isAFavorite(_locationUri))
                    _favoritesActionButton.setText(R.string.deleteFromLikesTabPhrase);
                else
                    _favoritesActionButton.setText(R.string.addToLikesTabPhrase);

                _favoritesActionButton.setTextSize(12);
                _favoritesActionButton.setClickable(false);
                _favoritesActionButton.setOnClickListener(v -> {
                    // Once clicked, the button works from the loaded location's URI and title. It
                    // adds the location to the favorites list if it is absent and removes it
                    // otherwise, and the label is flipped to match.
                    if(_favoritesActionButton.isClickable() && location != null) {
                        String uri = location.URI;
                        if(!MainActivity.getFavoriteList().isAFavorite(uri)) {
                            MainActivity.getFavoriteList().append(uri, location.Title);
                            _favoritesActionButton.setText(R.string.deleteFromLikesTabPhrase);
                        } else {
                            MainActivity.getFavoriteList().remove(uri);
                            _favoritesActionButton.setText(R.string.addToLikesTabPhrase);
                        }
                        _favoritesActionButton.setTextSize(12);

                        // Looks up the favorites fragment through the tab manager and calls
                        // touchData on it, so the favorites tab sees the change. The cast assumes
                        // the lookup returns that fragment type.
                        FavoriteLocationFragment fl = (FavoriteLocationFragment) MainActivity.getFragmentTabManager().findFragment(2,FavoriteLocationFragment.class.getName());
                        fl.touchData();
                    }
                });
            }

            _title = rootView.findViewById(R.id.labelTitle);
            // Debug logging is skipped in release builds; the same guard appears before every
            // Log.d below.
            if(!OpConnectApplication.isRelease)
                Log.d("@@@", "SET _title -->"+_title);

            // A single space is shown in the title and address fields until the location response
            // fills them in.
            _title.setText(" ");
            _address1Line = rootView.findViewById(R.id.labelAddressLine1);
            _address1Line.setText(" ");

            _address2Line = rootView.findViewById(R.id.labelAddressLine2);
            _address2Line.setText(" ");

            // The legend icons use the same asset files that StationDetailInfo assigns to
            // receptacle slots.
            ImageView imgView = rootView.findViewById(R.id.imageAvailable);
            imgView.setImageDrawable(getImage("greenPlus.png"));

            imgView = rootView.findViewById(R.id.imageUnavailable);
            imgView.setImageDrawable(getImage("redMinus.png"));

        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    /**
     * Loads a drawable from the app's assets by file name. It returns null for an empty name or an
     * IOException, and an empty name is what unused receptacle slots hold, so their ImageViews end
     * up cleared.
     */
    private Drawable getImage(String fileName) {
        AssetManager assetManager = requireActivity().getAssets();
        Drawable myDrawable= null;
        try {
            if (!fileName.isEmpty())
                myDrawable = Drawable.createFromStream(assetManager.open(fileName), fileName);
        } catch (IOException ignored) {}
        return myDrawable;
    }


    @Override
    public void onResume() {
        // Every return to the fragment disables all four action buttons and starts a fresh load.
        // An exception here, such as one caused by views left null after a failed onCreateView, is
        // only printed.
        try {
            super.onResume();
            _refreshButton.setClickable(false);
            _directionButton.setClickable(false);
            _favoritesActionButton.setClickable(false);
            _reserveLocationButton.setClickable(false);

            refreshLocation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns on the activity spinner, clears the rate text, hides the reserve button and enqueues
     * the session request; each later step is started from inside the previous step's callback, so
     * the steps always run in the order session, location, rate plan, queue check.
     */
    public void refreshLocation() {
        if(getActivity()!=null)
            ((MainActivity) getActivity()).enableSpinner();

        // Clearing the rate first means a failed or skipped rate request never leaves the previous
        // location's rate on screen.
        _ratePlan.setText("");

        _reserveLocationButton.setVisibility(View.GONE);
        _reserveLocationButton.setClickable(false);

        Callback<SessionResponse> callback = new Callback<SessionResponse>() {
            @Override
            public void onResponse(@NonNull Call<SessionResponse> call, @NonNull final Response<SessionResponse> response) {
                try {
                    // requireActivity throws once the fragment is detached from its activity; the
                    // outer catch logs that under "detached" so a late network answer is dropped
                    // instead of crashing. The same pattern wraps every callback below.
                    ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                        try {
                            int statusCode = response.code();
                            if(!OpConnectApplication.isRelease)
                                Log.d("@@@", "1 status -->" + statusCode);

                            // Only a 200 session response moves on to the next step; its token is
                            // stored for the rest of this refresh.
                            if (statusCode == 200) {
                                SessionResponse session = response.body();
                                _authToken= session.authToken;

                                retrofit2.Call<StationLocation> call2 = OpconnectApi.getOpconnectClient().StationLocationForWeb(stationId, _authToken);

                                Callback<StationLocation> callback2 = new Callback<StationLocation>() {
                                    @Override
                                    public void onResponse(@NonNull Call<StationLocation> call, @NonNull final Response<StationLocation> response) {
                                        try {
                                            ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                                                try {
                                                    int statusCode = response.code();
                                                    if (!OpConnectApplication.isRelease)
                                                        Log.d("@@@", "2 status -->" + statusCode);

                                                    // Assigned before the status check; Retrofit returns
                                                    // a null body for a non-2xx response, so an error
                                                    // leaves location null.
                                                    location = response.body();

                                                    if (statusCode == 200 && location != null) {
                                                        if(!OpConnectApplication.isRelease)
                                                            Log.d("@@@", "location -->" + location);
                                                        _latitude = location.Latitude;
                                                        _longitude = location.Longitude;
                                                        if(!OpConnectApplication.isRelease)
                                                            Log.d("@@@", "_title -->" + _title);
                                                        _title.setText(location.Title);
                                                        _address1Line.setText(location.Address);
                                                        // The leading empty string forces string
                                                        // concatenation; for City "A", State "B" and Zip
                                                        // "123" the second line reads "A, B 123".
                                                        String addr2 = "" + location.City + ", "
                                                                + location.State + " " + location.Zip;
                                                        _address2Line.setText(addr2);

                                                        // The list and both station IDs are reset, so
                                                        // nothing from an earlier load survives into this
                                                        // one.
                                                        _detailList.clear();
                                                        _firstStationId = EMPTY_ID;
                                                        _secondStationId = EMPTY_ID;
                                                        // Hidden stations are skipped for both the list and
                                                        // the IDs. With visible IDs 7, 7, 9 in that order,
                                                        // the first ID is 7 and the second is 9, because the
                                                        // second only takes an ID different from the first
                                                        // and is never overwritten.
                                                        for (ChargingStation station : location.ChargingStations) {
                                                            if (!station.isHidden()) {
                                                                StationDetailInfo detailInfo= new StationDetailInfo(station);
                                                                if(_firstStationId == EMPTY_ID)
                                                                    _firstStationId = station.ID;
                                                                if(_firstStationId != EMPTY_ID && _firstStationId != station.ID && _secondStationId == EMPTY_ID)
                                                                    _secondStationId = station.ID;
                                                                _detailList.add(detailInfo);
                                                            }
                                                        }
                                                        // Sorted by trimmed title in String natural order,
                                                        // which is case-sensitive, so "B" comes before "a".
                                                        Collections.sort(_detailList, Comparator.comparing(StationDetailInfo::getName));
                                                        _adapter.notifyDataSetChanged();
                                                        _listView.setVerticalScrollBarEnabled(true);

                                                        // Fleet-manager accounts hide the rate line and make
                                                        // no rate plan request.
                                                        if (_accountService.userIsFleetManagerRole())
                                                            _ratePlan.setVisibility(View.GONE);
                                                        else {
                                                            // No visible station means no rate request, and the
                                                            // rate text stays empty.
                                                            if (_firstStationId != EMPTY_ID) {
                                                                Callback<SessionPropsResponse> callbackGetRatePlan = new Callback<SessionPropsResponse>() {
                                                                    @Override
                                                                    public void onResponse(@NonNull Call<SessionPropsResponse> call, @NonNull final Response<SessionPropsResponse> response) {
                                                                        try {
                                                                            ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                                                                                try {
                                                                                    int statusCode = response.code();
                                                                                    if (statusCode == 200) {
                                                                                        SessionPropsResponse props = response.body();
                                                                                        // The display text comes from getRatePlanDisplay
                                                                                        // with this fragment passed in; it is trimmed and
                                                                                        // shown after the rate label.
                                                                                        _locationRatePlan = props.getRatePlanDisplay(_reference).trim();
                                                                                        String text = getString(R.string.rateColonLabel)
                                                                                                + " " + _locationRatePlan.trim();
                                                                                        _ratePlan.setText(text);
                                                                                    } else if (_secondStationId != EMPTY_ID) {
                                                                                        Callback<SessionPropsResponse> callbackGetRatePlan2 = new Callback<SessionPropsResponse>() {
                                                                                            @Override
                                                                                            public void onResponse(@NonNull retrofit2.Call<SessionPropsResponse> call, @NonNull final Response<SessionPropsResponse> response) {
                                                                                                try {
                                                                                                    ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                                                                                                        try {
                                                                                                            int statusCode = response.code();
                                                                                                            // The fallback request handles its answer the same
                                                                                                            // way as the first, except that it has no further
                                                                                                            // station to try.
                                                                                                            if (statusCode == 200) {
                                                                                                                SessionPropsResponse props = response.body();
                                                                                                                _locationRatePlan = props.getRatePlanDisplay(_reference).trim();
                                                                                                                String text = getString(R.string.rateColonLabel)
                                                                                                                        + " " + _locationRatePlan.trim();
                                                                                                                _ratePlan.setText(text);
                                                                                                            } else {
                                                                                                                _ratePlan.setText(getString(R.string.stationRatePlanNotFoundSentence));

                                                                                                                if (!OpConnectApplication.isRelease)
                                                                                                                    Log.d("@@@", "Unexpected GetRatePlan status -->" + statusCode);
                                                                                                            }
                                                                                                        } catch (Exception e) {
                                                                                                            Log.e("detached", e.toString());
                                                                                                        }
                                                                                                    });
                                                                                                } catch (Exception e) {
                                                                                                    Log.e("detached", e.toString());
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailure(@NonNull retrofit2.Call<SessionPropsResponse> call, @NonNull Throwable t) {
                                                                                                try {
                                                                                                    ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                                                                                                        try {
                                                                                                            _ratePlan.setText(getString(R.string.stationRatePlanNotFoundSentence));
                                                                                                        } catch (Exception e) {
                                                                                                            Log.e("detached", e.toString());
                                                                                                        }
                                                                                                    });
                                                                                                } catch (Exception e) {
                                                                                                    Log.e("detached", e.toString());
                                                                                                }
                                                                                            }
                                                                                        };
                                                                                        // Reuses the session token from this refresh, with
                                                                                        // the second station ID.
                                                                                        Call<SessionPropsResponse> call2 = OpconnectApi.getOpconnectClient().SessionPropertyForStationLocationDetails(_authToken, _secondStationId);
                                                                                        call2.enqueue(callbackGetRatePlan2);
                                                                                    } else {
                                                                                        _ratePlan.setText(getString(R.string.stationRatePlanNotFoundSentence));
                                                                                        if (!OpConnectApplication.isRelease)
                                                                                            Log.d("@@@", "Unexpected GetRatePlan status -->" + statusCode);
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    Log.e("detached", e.toString());
                                                                                }
                                                                            });
                                                                        } catch (Exception e) {
                                                                            Log.e("detached", e.toString());
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(@NonNull retrofit2.Call<SessionPropsResponse> call, @NonNull Throwable t) {
                                                                        try {
                                                                            ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                                                                                try {
                                                                                    _ratePlan.setText(getString(R.string.stationRatePlanNotFoundSentence));
                                                                                    // An EOFException still shows the not-found sentence
                                                                                    // but suppresses the network-problem toast; any
                                                                                    // other failure shows both.
                                                                                    if (!(t instanceof java.io.EOFException))
                                                                                        MainActivity.displayNetworkProblemToast(getActivity());
                                                                                } catch (Exception e) {
                                                                                    Log.e("detached", e.toString());
                                                                                }
                                                                            });
                                                                        } catch (Exception e) {
                                                                            Log.e("detached", e.toString());
                                                                        }
                                                                    }
                                                                };
                                                                // The first rate plan request; it is enqueued after
                                                                // the list is built, so its answer always arrives
                                                                // after the stations are shown.
                                                                Call<SessionPropsResponse> ratePlanCall = OpconnectApi.getOpconnectClient().SessionPropertyForStationLocationDetails(_authToken, _firstStationId);
                                                                ratePlanCall.enqueue(callbackGetRatePlan);
                                                            }
                                                        }
                                                        // Favorites and directions become usable only after
                                                        // a successful location load; the directions
                                                        // button's state turns true only when location
                                                        // permission is held.
                                                        _favoritesActionButton.setClickable(true);
                                                        _directionButton.setClickable(true);
                                                        if(MainActivity._locationPermissions)
                                                            _directionButton.setState(true);
                                                        // The reservation check needs a stored email and
                                                        // password, and it runs last, after location has
                                                        // been set.
                                                        if (!_accountService.getEmail().isEmpty() && !_accountService.getPassword().isEmpty())
                                                            checkReservation();

                                                    } else {
                                                        // A non-200 status or an empty body shows the HTTP
                                                        // reason message as a toast and leaves the previous
                                                        // title, address and list on screen.
                                                        Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                                                    }
                                                    // Runs for both outcomes of the location response,
                                                    // so refresh becomes usable again and the spinner
                                                    // stops here, even though rate plan and queue
                                                    // requests may still be in flight.
                                                    _refreshButton.setClickable(true);
                                                    _refreshButton.setState(true);
                                                    if(getActivity()!=null)
                                                        ((MainActivity) getActivity()).disableSpinner();

                                                } catch (Exception e) {
                                                    Log.e("detached", e.toString());
                                                }
                                            });
                                        } catch (Exception e) {
                                            Log.e("detached", e.toString());
                                        }
                                    }
                                    @Override
                                    public void onFailure(@NonNull Call<StationLocation> call, @NonNull Throwable t) {
                                        try {
                                            ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                                                try {
                                                    // A failed location request restores the refresh
                                                    // button's state and stops the spinner but does not
                                                    // change its clickable flag, then shows the
                                                    // network-problem toast.
                                                    _refreshButton.setState(true);
                                                    if (getActivity() != null)
                                                        ((MainActivity) getActivity()).disableSpinner();
                                                    MainActivity.displayNetworkProblemToast(getActivity());
                                                } catch (Exception e) {
                                                    Log.e("detached", e.toString());
                                                }
                                            });
                                        } catch (Exception e) {
                                            Log.e("detached", e.toString());
                                        }
                                    }
                                };
                                call2.enqueue(callback2);
                            } else {
                                // A non-200 session response ends the chain: the refresh button's
                                // state is restored, the spinner stops and the reason message is
                                // toasted.
                                _refreshButton.setState(true);
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).disableSpinner();
                                Toast.makeText(getActivity(), response.message(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception e) {
                    Log.e("detached", e.toString());
                }
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<SessionResponse> call, @NonNull Throwable t){
                try {
                    ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                        try {
                            // A session request that fails outright ends the chain the same way,
                            // but with the network-problem toast.
                            _refreshButton.setState(true);
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();
                            MainActivity.displayNetworkProblemToast(getActivity());
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception e) {
                    Log.e("detached", e.toString());
                }
            }
        };

        Call<SessionResponse> call = OpconnectApi.getOpconnectClient().session();
        call.enqueue(callback);
    }

    /**
     * Asks the server whether a queue exists for the loaded location and shows the reserve button
     * depending on the answer. It reads location.ID, so it must only run after a successful
     * location load, as refreshLocation does. Fleet-manager accounts skip it entirely.
     */
    private void checkReservation(){
        if(!_accountService.userIsFleetManagerRole()) {

            String userauth = _accountService.getUserAuthorization();

            Callback<Integer> callbackQueueExists = new Callback<Integer>() {
                @Override
                public void onResponse(@NonNull Call<Integer> call, @NonNull final Response<Integer> response) {
                    try {
                        ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                            try {
                                int statusCode = response.code();
                                if (!OpConnectApplication.isRelease)
                                    Log.d("@@@", "1 status -->" + statusCode);
                                if (statusCode == 200) {
                                    // Only a body equal to 3 reveals and enables the button;
                                    // comparing the Integer with an int literal unboxes it, so
                                    // this compares values. Any other answer leaves the button
                                    // hidden as refreshLocation left it.
                                    if (response.body()!=null && response.body() == 3) {
                                        _reserveLocationButton.setVisibility(View.VISIBLE);
                                        _reserveLocationButton.setClickable(true);
                                        _reserveLocationButton.setState(true);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("detached", e.toString());
                            }
                        });
                    } catch (Exception e) {
                        Log.e("detached", e.toString());
                    }
                }

                @Override
                public void onFailure(@NonNull retrofit2.Call<Integer> call, @NonNull Throwable t) {
                    try {
                        ChargingStationDetailFragment.this.requireActivity().runOnUiThread(() -> {
                            try {
                                // A failed queue check shows the network-problem toast and stops
                                // the spinner, which the location callback has already turned off.
                                MainActivity.displayNetworkProblemToast(getActivity());
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).disableSpinner();
                            } catch (Exception e) {
                                Log.e("detached", e.toString());
                            }
                        });
                    } catch (Exception e) {
                        Log.e("detached", e.toString());
                    }
                }
            };

            Call<Integer> call = OpconnectApi.getOpconnectClient().QueueExists(location.ID,userauth);
            call.enqueue(callbackQueueExists);
        }
    }

    /**
     * Holds the display data for one station. It has up to MAX_ROW level rows, each with a label
     * and up to MAX_ROW_RECEPTACLE icon slots storing asset file names. It is an inner class so it
     * can use the fragment's getString and getImage.
     */
    private class StationDetailInfo {
        private static final int MAX_ROW= 2;
        private static final int MAX_ROW_RECEPTACLE= 2;

        private final String[] _rowLabel;
        private final String[][] _imageName;
        private String _name;

        protected StationDetailInfo(ChargingStation station) {
            _name = station.Title.trim();
            if(_name.isEmpty()  || _name.length()<2)
                _name = station.Title.trim();
            // Every label and slot starts as an empty string, so unused rows show blank text and
            // unused slots load no image.
            _rowLabel = new String[MAX_ROW];
            _imageName = new String[MAX_ROW][MAX_ROW_RECEPTACLE];
            for(int i=0; i<MAX_ROW; i++) {
                _rowLabel[i]= "";
                for(int j=0; j<MAX_ROW_RECEPTACLE; j++) {
                    _imageName[i][j]= "";
                }
            }

            // Declared outside the loop, so when a receptacle matches no row it reuses the column
            // left by the previous receptacle.
            int colReceptacle= 0;
            for(int ri= 0; ri<station.getReceptaclesCount(); ri++){
                String labelStr;

                // Level 3 gets the dcfcLabel string followed by a space; any other level gets
                // levelLabel, a space and the number, so each distinct level gets its own row
                // label.
                if(station.getLevel(ri) == 3)
                    labelStr= getString(R.string.dcfcLabel)+" ";
                else
                    labelStr= getString(R.string.levelLabel)+" "+ station.getLevel(ri);

                // find the row already labelled with this level, or take the first empty row
                int rowIdx= 0;
                boolean found= false;
                // Walks the rows: an empty label (or one under two characters) is claimed for this
                // level at column 0, and a label equal to this level ignoring case puts the
                // receptacle at column 1. For levels 2, 2, 3 that gives row 0 col 0, row 0 col 1,
                // then row 1 col 0.
                do{
                    if( _rowLabel[rowIdx].isEmpty() || _rowLabel[rowIdx].length()<2 ) {
                        _rowLabel[rowIdx]= labelStr;
                        colReceptacle= 0;
                        found= true;
                    }else{
                        if( _rowLabel[rowIdx].equalsIgnoreCase(labelStr) ){
                            colReceptacle= 1;
                            found= true;
                        }
                    }

                    if(!found)
                        rowIdx++;
                }while(!found && rowIdx<MAX_ROW);

                // When both rows already hold other levels, the loop exits with rowIdx equal to
                // MAX_ROW; it is clamped to the last row, whose label stays as it was.
                if(rowIdx==MAX_ROW)
                    rowIdx= 1;

                // Status 0 gives the green plus icon and any other status the red minus; a later
                // receptacle put in the same slot, such as a third one of one level at column 1,
                // replaces the earlier icon.
                if(station.getStatus(ri) == 0){
                    //receptacle is available for charging:
                    _imageName[rowIdx][colReceptacle]= "greenPlus.png";
                }else{
                    _imageName[rowIdx][colReceptacle]= "redMinus.png";
                }
            }
        }

        protected String getName(){
            return _name;
        }

        protected String getRowLabel(int row){
            return _rowLabel[row];
        }

        /**
         * Loads the drawable from assets on every call, with no caching; an empty slot name
         * returns null.
         */
        protected Drawable getReceptacleImage(int row, int column){
            return getImage(_imageName[row][column]);
        }

    }

    /**
     * Binds StationDetailInfo items to the station_detail row layout, showing the name, two row
     * labels and four receptacle icons per station.
     */
    private class StationDetailAdapter extends ArrayAdapter<StationDetailInfo> {

        public StationDetailAdapter(final Context context, final List<StationDetailInfo> items) {
            super(context, R.layout.station_detail, items);
        }

        @Override
        public View getView(final int positionIdx, final View convertView, final ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder;
            // A new row is inflated and its views are cached in a ViewHolder tag only when no
            // recycled view is passed in; otherwise the cached holder is reused.
            if (rowView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.station_detail, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.nameTextView = rowView.findViewById(R.id.StationDetailName);
                viewHolder.row1TextView = rowView.findViewById(R.id.row1Label);
                viewHolder.row1Col1ImageView = rowView.findViewById(R.id.row1Col1Image);
                viewHolder.row1Col2ImageView = rowView.findViewById(R.id.row1Col2Image);
                viewHolder.row2TextView = rowView.findViewById(R.id.row2Label);
                viewHolder.row2Col1ImageView = rowView.findViewById(R.id.row2Col1Image);
                viewHolder.row2Col2ImageView = rowView.findViewById(R.id.row2Col2Image);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            final StationDetailInfo item = getItem(positionIdx);
            // All seven views are set on every bind, so a recycled row never keeps labels or icons
            // from another station; a null item leaves the row as it was.
            if (item != null) {
                String name= item.getName();
                viewHolder.nameTextView.setText(name);
                viewHolder.nameTextView.setTextColor(Color.BLACK);

                String text= item.getRowLabel(0);
                viewHolder.row1TextView.setText(text);
                viewHolder.row1TextView.setTextColor(Color.BLACK);
                text= item.getRowLabel(1);
                viewHolder.row2TextView.setText(text);
                viewHolder.row2TextView.setTextColor(Color.BLACK);

                Drawable image= item.getReceptacleImage(0,0);
                viewHolder.row1Col1ImageView.setImageDrawable(image);
                image= item.getReceptacleImage(0,1);
                viewHolder.row1Col2ImageView.setImageDrawable(image);
                image= item.getReceptacleImage(1,0);
                viewHolder.row2Col1ImageView.setImageDrawable(image);
                image= item.getReceptacleImage(1,1);
                viewHolder.row2Col2ImageView.setImageDrawable(image);
            }

            return rowView;
        }

        /**
         * Caches the row's view lookups so findViewById runs once per inflated row rather than on
         * every bind.
         */
        private class ViewHolder {
            TextView nameTextView;
            TextView row1TextView;
            ImageView row1Col1ImageView;
            ImageView row1Col2ImageView;
            TextView row2TextView;
            ImageView row2Col1ImageView;
            ImageView row2Col2ImageView;
        }
    }
}
