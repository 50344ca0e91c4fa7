/*
 * Lists nearby idle charging stations two per row and sends the user on to QR scanning, the
 * active-sessions screen, a contact-site-admin screen or the start-charging screen. onCreate
 * builds the services and seeds the excluded-station set from the saved list. onCreateView
 * inflates the layout and binds an adapter directly to _detailList. onResume registers listeners
 * and onPause/onStop remove them. Station data flows from NearbyChargingStationService through
 * filterStations and makePairs into _detailList under its lock, then notifyDataSetChanged runs on
 * the UI thread. A station tap checks access and then calls the ChargingStation API off the UI
 * thread; network failures mark the back office unreachable and store that in the InitialStartUp
 * row.
 */
package com.alvonix.opconnect.pay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.ChargingSessionData;
import com.alvonix.api.data.ChargingStation;
import com.alvonix.manager.HomeChargerManager;
import com.alvonix.manager.RatingSubscriptionManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.manager.interfaces.IOnChargerAccessListChange;
import com.alvonix.manager.interfaces.IOnRatingTriggered;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.ICameraScan;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own listener for access-list changes, nearby-station changes, active-session
 * refreshes and rating triggers. It registers itself with each source through the self-reference
 * fields below.
 */
public class SelectChargingStationFragment extends Fragment implements IOnChargerAccessListChange, IOnSuppliedLoginCredentials,
        IOnNearbyStationChange, IOnActiveSessionsRefresh, IOnRatingTriggered {

    /**
     * Static, so the value outlives any one instance. onResume sets it from the
     * "StopChargingAddNewSession" argument and the active-sessions button clears it. While it is
     * true, nearbyStationListChanged does not open the active-sessions screen on its own.
     */
    public static boolean _stopChargingAddNewSession = false;
    /**
     * Reassigned on every onCreate together with the query below. NoBackOfficeHandler reads the
     * first stored row through this query and writes it back through this box.
     */
    private static Box<InitialStartUp> _initialStartUpBox;
    private static Query<InitialStartUp> _initialStartUpQuery;

    /**
     * Station names the user has access to, taken from HomeChargerManager or from the saved list.
     * Its monitor also guards _recentlyExcludedStationSet, so every read or write of either set
     * locks this object.
     */
    private static final Set<String> _excludedStationSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * Names added and removed through the static helpers at the end of the class; this set lives
     * only in memory and is never persisted.
     */
    private static final Set<String> _recentlyExcludedStationSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * Becomes true once _excludedStationSet has been filled from the saved list or from an
     * access-list callback. filterStations uses it to tell an empty set from one that was never
     * loaded.
     */
    private final static AtomicBoolean _excludedStationSetPopulated = new AtomicBoolean(false);


    private IOnActiveSessionsRefresh _activeSessionsRefresh;
    private IOnChargerAccessListChange _accessListChange;
    private HomeChargerManager _homeMgr;
    private IOnRatingTriggered _ratingTrigger;
    private BrandedApplication _brand;
    UserAccountService _accountService;
    /**
     * Backing list of the adapter, which holds this same list. Each Pair is one row of two
     * stations, and only the second slot can be null. Writers clear and refill it under its lock,
     * then call notifyDataSetChanged on the UI thread.
     */
    private final List<Pair<UserChargingStation, UserChargingStation>> _detailList = Collections.synchronizedList(new ArrayList<>());
    private ChargingStationDetailAdapter _adapter = null;
    /**
     * Filled from the successful ChargingStation response and passed on to
     * StartChargingSessionFragment together with the title below.
     */
    private int _stationLocationId;
    private String _stationLocationTitle;
    private NearbyChargingStationService _nearbyStationService = null;
    private ActiveSessionsService _activeSessionsService = null;
    ChargingSessionService _service = null;

    TextView _qrCodeLabel = null;
    PrimaryButton _qrCodeAuthButton = null;
    ListView _chargingStationListView = null;
    SecondaryButton _activeChargingSessionsButton = null;
    SecondaryButton _helpVideoButton = null;
    private TextView _chargingStationTitleLabel;
    private TextView _bluetoothSearchingText;
    private RelativeLayout _bluetoothSearchingLayout = null;
    private SwipeRefreshLayout _swipeRefreshLayout = null;
    /**
     * Kept as a field so the same reference is passed to registerForStationChanges and to
     * unregisterForStationChanges.
     */
    private final IOnNearbyStationChange _stationChanges = this;
    private View _rootView;


    /**
     * Creates the services and makes sure one InitialStartUp record exists. If the user's home
     * stations were saved earlier, it loads them into the excluded set so filtering works before
     * any callback arrives. Any exception is only printed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            _service = new ChargingSessionService();
            _accountService = new UserAccountService();
            _nearbyStationService = new NearbyChargingStationService();
            _activeSessionsService = new ActiveSessionsService();

            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();

            // NoBackOfficeHandler reads element 0 of this query's result, so at least one row must
            // exist before any network failure is handled.
            if (_initialStartUpQuery.find().size() == 0) {
                InitialStartUp initialStartUp = new InitialStartUp();
                _initialStartUpBox.put(initialStartUp);
            }

            _accessListChange = this;
            _homeMgr = new HomeChargerManager();
            if (_accountService.isOwnerWiFiStationsListSet()) {
                // Move saved home stations into the excluded set.
                List<String> savedStationsList = _accountService.getOwnerWiFiStationList();

                // The set is refilled and the populated flag is set inside one lock.
                // filterStations therefore never sees the flag set while the set is still only
                // partly filled.
                synchronized (_excludedStationSet) {
                    _excludedStationSet.clear();
                    _excludedStationSet.addAll(savedStationsList);
                    _excludedStationSetPopulated.set(true);
                }
            }

            //this listener needs to be registered with push updates onResume and unregistered on onPause or onStop
            _activeSessionsRefresh = this;
            //this listener allows us to trigger the session rating popup
            _ratingTrigger = this;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout, hides parts for some brand values, and fills the list from the current
     * idle stations. It then wires the refresh, QR, active-sessions and help buttons. It returns
     * null if any step throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            _brand = new BrandedApplication(OpConnectApplication.applicationType);
            // Resets the static cancel flag so the BLE scan can run again; the QR and
            // active-sessions buttons set it back to true before leaving this screen.
            MainActivity._cancelBLEScan = false;



            View rootView = inflater.inflate(R.layout.select_charging_station_fragment, container, false);

            _qrCodeLabel = rootView.findViewById(R.id.qrCodeSelectLabel);
            _chargingStationTitleLabel = rootView.findViewById(R.id.chargingStationSelectionLabel);
            _bluetoothSearchingText = rootView.findViewById(R.id.searchingBluetoothLabel);

            // QR-code-only brands hide the Bluetooth station list.
            if (_brand.isApplication(90) || _brand.isApplication(181) ||
                    _brand.isApplication(202)) {
                _chargingStationTitleLabel.setVisibility(View.GONE);
                rootView.findViewById(R.id.chargingStationListLayout).setVisibility(View.GONE);

                String qrCodePrompt = getResources().getString(R.string.selectChargerViaQRCodeOnlySentence);
                _qrCodeLabel.setText(qrCodePrompt);

                LinearLayout customLayout = rootView.findViewById(R.id.select_station_btnBar);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) customLayout.getLayoutParams();

                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                customLayout.setLayoutParams(layoutParams);
            }

            _chargingStationListView = rootView.findViewById(R.id.chargingStationList);

            // Filling the list right away shows stations already found, so it does not start empty
            // until the next change callback.
            List<Pair<UserChargingStation, UserChargingStation>> curList =
                    filterStations(_nearbyStationService.getIdleStationList());

            synchronized (_detailList) {
                _detailList.clear();
                _detailList.addAll(curList);
            }

            // ArrayAdapter keeps this exact list, so later clear/addAll calls on _detailList
            // change what is shown once notifyDataSetChanged runs.
            _adapter = new ChargingStationDetailAdapter(getContext(), _detailList);
            _chargingStationListView.setAdapter(_adapter);
            _swipeRefreshLayout = rootView.findViewById(R.id.stationListSwipeRefresh);
            // Pull-to-refresh empties the list, shows the searching layout and asks the service to
            // flush its advertisement data. New rows come back through nearbyStationListChanged.
            // The swipe spinner is stopped at once, and the searching layout shows progress
            // instead.
            _swipeRefreshLayout.setOnRefreshListener(
                    () -> {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                synchronized (_detailList) {
                                    _detailList.clear();
                                }

                                _adapter.notifyDataSetChanged();
                                // _bluetoothSearchingLayout is assigned further down in this
                                // method, but this lambda only runs after the view exists, so the
                                // field is set by then.
                                _bluetoothSearchingLayout.setVisibility(View.VISIBLE);
                                _nearbyStationService.flushAdData();

                                if (_swipeRefreshLayout != null)
                                    _swipeRefreshLayout.setRefreshing(false);
                            });
                        }
                    }
            );

            _qrCodeAuthButton = rootView.findViewById(R.id.qrCodeAuthButton);
            // Stops BLE scanning before the camera opens. If the user is not logged in the click
            // only disables scanning and does nothing else.
            _qrCodeAuthButton.setOnClickListener(v -> {
                _qrCodeAuthButton.onButtonClicked();

                MainActivity._cancelBLEScan = true;
                MainActivity.checkToDisableBleScan();
                if (_accountService.isLoggedIn()) {
                    launchUserOption(_accountService.getUserAuthorization());
                }
            });

            _activeChargingSessionsButton = rootView.findViewById(R.id.activeChargingSessionsButton);
            // Starts inactive; onResume sets the real state from the active-session list.
            _activeChargingSessionsButton.setState(false);

            _activeChargingSessionsButton.setOnClickListener(
                    v -> {
                        _activeChargingSessionsButton.onButtonClicked();

                        MainActivity._cancelBLEScan = true;
                        MainActivity.checkToDisableBleScan();
                        // Clearing the flag lets later nearby-station changes open the
                        // active-sessions screen automatically again.
                        _stopChargingAddNewSession = false;
                        ActiveSessionsFragment fragment = new ActiveSessionsFragment();
                        MainActivity.getFragmentTabManager().pushFragment(1, fragment, ActiveSessionsFragment.class.getName());
                    }
            );

            _helpVideoButton = rootView.findViewById(R.id.helpVideoButton);

            // Only brand value 3 shows the help button. The intent is started only if some
            // activity resolves it, which avoids ActivityNotFoundException when no viewer is
            // installed.
            if (_brand.isApplication(3)) {
                _helpVideoButton.setOnClickListener(
                        v -> {
                            _helpVideoButton.onButtonClicked();

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/RTU3GqB6BSU"));
                            if (getActivity() != null) {
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                                    startActivity(intent);
                            }
                        }
                );
            } else {
                _helpVideoButton.setEnabled(false);
                _helpVideoButton.setVisibility(View.GONE);
            }

            _bluetoothSearchingLayout = rootView.findViewById(R.id.bluetooth_search_layout);

            // Register for updates about which stations the user has access to.
            if (_brand.isApplication(3) && OpConnectApplication.getBackOfficeIsReachable()) {
                _homeMgr.registerForUpdates(_accessListChange);
            }

            _rootView = rootView;

            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
            // A null view means this fragment shows nothing when inflation or binding fails.
            return null;
        }
    }

    /**
     * Reads the stop-charging flag from the arguments and registers for access-list,
     * nearby-station, active-session and rating events. It also restarts BLE scanning and sets the
     * button states.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            Bundle fragmentBundle = getArguments();

            if(fragmentBundle != null){
                // The static flag is overwritten only when the key is present; otherwise it keeps
                // its value from an earlier screen.
                if (fragmentBundle.containsKey("StopChargingAddNewSession")) {
                    _stopChargingAddNewSession = fragmentBundle.getBoolean("StopChargingAddNewSession");
                }
            }

            // See comment In onCreateView
            if (_brand.isApplication(3) && OpConnectApplication.getBackOfficeIsReachable()) {
                _homeMgr.registerForUpdates(_accessListChange);
            }

            // The searching layout is shown exactly when no rows are listed; the same rule is used
            // in enableScanningAnimation and nearbyStationListChanged.
            synchronized (_detailList) {
                if (_detailList.size() == 0) {
                    _bluetoothSearchingLayout.setVisibility(View.VISIBLE);
                } else {
                    _bluetoothSearchingLayout.setVisibility(View.GONE);
                }

            }

            MainActivity.checkToEnableBleScan();
            // Paired with the unregister calls in onPause and onStop, so change callbacks are only
            // received while this fragment is resumed.
            _nearbyStationService.registerForStationChanges(_stationChanges);

            _qrCodeAuthButton.setState(true);
            _helpVideoButton.setState(true);

            // determine active button state using the list of still-active ChargingSessionData
            _activeChargingSessionsButton.testForActiveState(_activeSessionsService.haveActiveSessionList());
            // this can get updated whenever there's "news"
            _activeSessionsService.registerForActiveSessionsRefreshes(_activeSessionsRefresh);
            // The value 13 given here is the one raiseTrigger checks before it shows the rating
            // dialog.
            RatingSubscriptionManager mgr = new RatingSubscriptionManager();
            mgr.addSubscription(13,
                    1,
                    SelectChargingStationFragment.class.getName(),
                    _ratingTrigger);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes the onResume registrations and stops BLE scanning. onStop repeats the same calls, so
     * both paths leave the listeners removed.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.checkToDisableBleScan();
        _nearbyStationService.unregisterForStationChanges(_stationChanges);
        _activeSessionsService.unregisterForStationChanges(_activeSessionsRefresh);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity.checkToDisableBleScan();
        _nearbyStationService.unregisterForStationChanges(_stationChanges);
        _activeSessionsService.unregisterForStationChanges(_activeSessionsRefresh);
    }

    /**
     * Can be called from any thread; the visibility change is posted to the UI thread. It does
     * nothing before the view is created or while the fragment is detached.
     */
    public void enableScanningAnimation() {
        if (_bluetoothSearchingLayout != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                synchronized (_detailList) {
                    if (_detailList.size() == 0) {
                        _bluetoothSearchingLayout.setVisibility(View.VISIBLE);
                    } else {
                        _bluetoothSearchingLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Reloads each label from resources after a locale change. It must run after onCreateView,
     * since the view fields are null before that.
     */
    public void updateLanguageUI() {

        //Applies new language locales to the text elements on the fragment
        _qrCodeLabel.setText(getResources().getString(R.string.selectChargerViaQRCodeSentence));
        _qrCodeAuthButton.setText(getResources().getString(R.string.scanQRCodeSentence));
        _chargingStationTitleLabel.setText(getResources().getString(R.string.availableChargersNearYouSentence));
        _bluetoothSearchingText.setText(getResources().getString(R.string.searchBluetoothStationsSentence));
        _activeChargingSessionsButton.setText(getResources().getString(R.string.activeChargingSessionsLabel));
        _helpVideoButton.setText(getResources().getString(R.string.helpLabel));
    }

    /**
     * Resets the session authorization status to EMPTY, then prepares and opens the camera
     * scanner. It passes 1, the same value used as the tab index in the pushFragment calls, and
     * this class's name.
     */
    @Override
    public void launchUserOption(String optionSelection) {

        _accountService.setSessionAuthorizationStatus(UserAccountService.SessionStatus.EMPTY);
        ICameraScan scanner = MainActivity.getCameraScanner();
        scanner.prepCameraScanner(1, SelectChargingStationFragment.class.getName(), null);
        scanner.openCameraWrapper();
    }

    /**
     * Callback from the NearbyChargingStationService
     */
    @Override
    public void nearbyStationListChanged() {
        boolean haveActiveSession = _nearbyStationService.getChargingStationSize() > 0;
        IFragmentManagement tabManager = MainActivity.getFragmentTabManager();
        String top = tabManager.peekOnTab(1);

        if(top.equalsIgnoreCase(RateChargingSessionFragment.class.getName()))
            return;


        //if we have an active session, show the active sessions screen
        if (haveActiveSession && _nearbyStationService.getChargingStationSize() > 0 &&
                !_stopChargingAddNewSession) {

            if (!top.equalsIgnoreCase(ActiveSessionsFragment.class.getName())) {
                ActiveSessionsFragment fragment = new ActiveSessionsFragment();
                MainActivity._cancelBLEScan = true;
                MainActivity.checkToDisableBleScan();
                tabManager.pushFragment(1, fragment, ActiveSessionsFragment.class.getName());
            }

        } else {

            if (haveActiveSession)
                _activeChargingSessionsButton.setVisibility(View.VISIBLE);

            // if there's an adapter, then stations probably changed since last visit.
            if (_adapter == null)
                return;

            // Filtering and pairing happen on the calling thread, and only the copy into
            // _detailList is posted. For example, idle stations A, B, C with B excluded become the
            // single row (A, C).
            List<Pair<UserChargingStation, UserChargingStation>>
                    curList = filterStations(_nearbyStationService.getIdleStationList());

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    synchronized (_detailList) {
                        _detailList.clear();
                        _detailList.addAll(curList);

                        if (_detailList.size() > 0) {
                            _bluetoothSearchingLayout.setVisibility(View.GONE);
                        } else {
                            _bluetoothSearchingLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    _adapter.notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Replaces the whole excluded set with the latest access list and saves it through the account
     * service so onCreate can load it again later. It then sets the populated flag and reruns
     * nearbyStationListChanged, so the visible rows are filtered with the new set.
     */
    @Override
    public void stationAccessListChanged() {
        // Update set of excluded stations with latest from HomeManager.
        Collection<String> listWeJustGot = _homeMgr.stationsUserHasAccessTo();

        synchronized (_excludedStationSet) {
            _excludedStationSet.clear();
            _excludedStationSet.addAll(listWeJustGot);  // This is the full collection.
        }

        // Persist this in case we lose connectivity.
        _accountService.saveOwnerWiFiStationsList(listWeJustGot);
        _excludedStationSetPopulated.set(true);

        // Cascade the change out so that new list will be applied.
        this.nearbyStationListChanged();
    }

    /**
     * A null or empty list counts as no active sessions. The button update is posted to the UI
     * thread, and only an error is logged when the fragment has no activity.
     */
    @Override
    public void activeSessionsRefreshed(List<ChargingSessionData> sessionList) {
        FragmentActivity fa = this.getActivity();
        if (fa != null) {
            fa.runOnUiThread(() -> {
                boolean haveActiveSessionList = sessionList != null && sessionList.size() > 0;
                _activeChargingSessionsButton.testForActiveState(haveActiveSessionList);
            });
        } else {
            Log.e("ERROR", "getActivity() returned null for SelectChargingStationFragment");
        }
    }

    /**
     * Only trigger value 13 shows the dialog, matching the subscription made in onResume.
     * requireContext is called inside the posted block, after the activity was checked.
     */
    @Override
    public void raiseTrigger(int triggerValue) {
        if (triggerValue == 13) {
            FragmentActivity fa = this.getActivity();
            if (fa != null) {
                fa.runOnUiThread(() -> {
                    SessionRatingDialog ratingDialog = new SessionRatingDialog(requireContext());
                    ratingDialog.displayPopup(this);
                });
            }
        }
    }


    // **********
    // **********
    // **********
    // **********
    // **********
    // !!!!! - Helper methods  below
    // **********
    // **********
    // **********
    // **********
    // **********

    private class ChargingStationDetailAdapter extends ArrayAdapter<Pair<UserChargingStation, UserChargingStation>> {

        /**
         * The layout id passed to super is not used for drawing, because getView below inflates
         * the row itself.
         */
        ChargingStationDetailAdapter(Context context, List<Pair<UserChargingStation, UserChargingStation>> stationList) {
            super(context, R.layout.select_station_detail, stationList);
        }

        /**
         * Uses a ViewHolder kept in the row's tag: a new row is inflated and its four views cached
         * once, and a recycled row reuses them. Each column gets the station name and location.
         * Accessible stations get the primary background with white text, and others get the
         * private background with gray text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            final View result;

            if (convertView == null) {

                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_station_detail, parent, false);

                holder.stationNameButton = convertView.findViewById(R.id.StationDetailName);
                holder.stationDescriptionTextView = convertView.findViewById(R.id.stationLocationTextView);
                holder.stationNameButton2 = convertView.findViewById(R.id.StationDetailName2);
                holder.stationDescriptionTextView2 = convertView.findViewById(R.id.stationLocationTextView2);

                convertView.setTag(holder);
                result = convertView;

            } else {
                holder = (ViewHolder) convertView.getTag();
                result = convertView;
            }

            Pair<UserChargingStation, UserChargingStation> curPair = getItem(position);

            // makePairs only ever leaves the second slot null, so the first column is filled
            // whenever the input list holds no null entries.
            UserChargingStation station1 = curPair.first;
            UserChargingStation station2 = curPair.second;

            if (station1 != null) {
                boolean haveAccessToStation = _accountService.hasAccessToStation(station1.isPrivateAccessStation(), station1.getStationId());

                holder.stationNameButton.setText(station1.getStationName());

                if (haveAccessToStation) {
                    holder.stationNameButton.setBackgroundResource(R.drawable.charli_primary_button);
                    holder.stationNameButton.setTextColor(Color.WHITE);
                } else {
                    holder.stationNameButton.setBackgroundResource(R.drawable.ble_private_station_button);
                    holder.stationNameButton.setTextColor(Color.GRAY);
                }

                // setOnClickListener below makes the button clickable again, so taps still reach
                // SelectStationListener. Stations without access are clickable too, and onClick
                // routes them to the contact screen.
                holder.stationNameButton.setClickable(false);

                holder.stationDescriptionTextView.setText(station1.getStationLocation());
                holder.stationDescriptionTextView.setTextColor(Color.BLACK);
                holder.stationDescriptionTextView.setClickable(false);

                SelectStationListener listener = new SelectStationListener(station1);
                holder.stationNameButton.setOnClickListener(listener);
            }

            if (station2 != null) {
                // A recycled row may have had its second column hidden, so visibility is reset to
                // VISIBLE whenever a second station exists.
                holder.stationNameButton2.setVisibility(View.VISIBLE);
                holder.stationDescriptionTextView2.setVisibility(View.VISIBLE);

                boolean haveAccessToStation = _accountService.hasAccessToStation(station2.isPrivateAccessStation(), station2.getStationId());

                holder.stationNameButton2.setText(station2.getStationName());

                if (haveAccessToStation) {
                    holder.stationNameButton2.setBackgroundResource(R.drawable.charli_primary_button);
                    holder.stationNameButton2.setTextColor(Color.WHITE);
                } else {
                    holder.stationNameButton2.setBackgroundResource(R.drawable.ble_private_station_button);
                    holder.stationNameButton2.setTextColor(Color.GRAY);
                }

                holder.stationNameButton2.setClickable(false);

                holder.stationDescriptionTextView2.setText(station2.getStationLocation());
                holder.stationDescriptionTextView2.setTextColor(Color.BLACK);
                holder.stationDescriptionTextView2.setClickable(false);

                SelectStationListener listener = new SelectStationListener(station2);
                holder.stationNameButton2.setOnClickListener(listener);
            } else {
                // INVISIBLE instead of GONE keeps the column's space, so the single station in the
                // last row of an odd list stays where the first column sits.
                holder.stationNameButton2.setVisibility(View.INVISIBLE);
                holder.stationDescriptionTextView2.setVisibility(View.INVISIBLE);
            }

            return result;
        }

        /**
         * Caches the row's two name buttons and two location views so findViewById runs only when
         * a row is inflated.
         */
        private class ViewHolder {

            Button stationNameButton;
            TextView stationDescriptionTextView;
            Button stationNameButton2;
            TextView stationDescriptionTextView2;
        }

        // inner class to handle the onClick event
        private class SelectStationListener implements View.OnClickListener {

            private final UserChargingStation selectedStation;
            NoBackOfficeHandler noBackOfficeHandler = new NoBackOfficeHandler();

            SelectStationListener(UserChargingStation station) {
                selectedStation = station;
            }

            @Override
            public void onClick(View view) {

                // Access is checked again at tap time, so the route follows the account's current
                // state even if the row was drawn earlier.
                boolean authorizedToStation = _accountService.hasAccessToStation(selectedStation.isPrivateAccessStation(), selectedStation.getStationId());

                if (getActivity() != null) {
                    // Shows the spinner, greys the tapped button and disables the whole root view,
                    // so no second station can be tapped while the request runs.
                    getActivity().runOnUiThread(
                            () -> {
                                ((MainActivity) getActivity()).enableSpinner();
                                view.setBackgroundResource(_brand.getInactiveButtonResource());
                                MainActivity.enableDisableView(_rootView, false);

                            }
                    );
                }

                Thread stationSelectedThread = new Thread(() -> {

                    SessionRatingModel obdafenSessionModel = new SessionRatingModel();
                    // Users without access go to ContactSiteAdminFragment, which receives the
                    // station under the "_station" key.
                    if (!authorizedToStation) {
                        MainActivity.checkToDisableBleScan();
                        ContactSiteAdminFragment fragment = new ContactSiteAdminFragment();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("_station", selectedStation);
                        fragment.setSelectedStation(bundle);

                        MainActivity.getFragmentTabManager().pushFragment(1, fragment, ContactSiteAdminFragment.class.getName());

                    } else {

                        // Synchronize sessions for this station IF there are sessions to restore and this is not already happening.
                        boolean synchronizing = ChargingSessionCommunication.isCommActive();

                        // Sync starts only when the station has unacknowledged sessions and
                        // ChargingSessionCommunication reports no exchange already active.
                        if (selectedStation.hasUnacknowledgedSessions() && !synchronizing) {
                            new ChargingSessionCommunication(selectedStation, 0, null).startSynchronizeSessions(selectedStation);
                        }

                        if (!OpConnectApplication.getBackOfficeIsReachable()) {

                            if (!OpConnectApplication.isRelease) {
                                Log.d("BackEnd", "stationSelectedThread found that Back End is not reachable. ChargingStation API call will not be made.");
                            }

                            // Offline, the selection is recorded with an empty location title
                            // because no station details were fetched.
                            obdafenSessionModel.sessionSelected("", selectedStation.getStationName(), selectedStation.getStationId(), 0);

                            // A new ConnectException is passed on purpose so
                            // handleNoBackOfficeCase takes its network-failure branch, which opens
                            // StartChargingSessionFragment without location data.
                            noBackOfficeHandler.handleNoBackOfficeCase(view, new ConnectException("No connection to Back Office."), selectedStation);

                        } else {

                            if (!OpConnectApplication.isRelease) {
                                Log.d("BackEnd", "stationSelectedThread found that Back End is reachable. ChargingStation API call will be made.");
                            }

                            int radioMeshId = selectedStation.getRadioMeshIdForBLE();

                            String myAuthorization = _accountService.getGenericAuthorization();

                            // A radio mesh id of zero or less cannot be sent in the API call, so
                            // the user gets a toast and the button and root view are restored.
                            if (radioMeshId <= 0) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(() -> {
                                        ((MainActivity) activity).disableSpinner();
                                        Toast.makeText(activity, activity.getString(R.string.illegalStationIdBLESelectSentence), Toast.LENGTH_LONG).show();
                                        view.setBackgroundResource(R.drawable.charli_primary_button);
                                        MainActivity.enableDisableView(_rootView, true);
                                    });
                                }

                            } else {
                                // The same radio mesh id fills both of its parameter positions,
                                // followed by the station id. enqueue runs the request
                                // asynchronously and delivers to the callback below.
                                Call<ChargingStation> call = OpconnectApi.getOpconnectClient().ChargingStation(myAuthorization, radioMeshId, radioMeshId, selectedStation.getStationId());
                                call.enqueue(new Callback<ChargingStation>() {
                                    @Override
                                    public void onResponse(Call<ChargingStation> call, Response<ChargingStation> response) {

                                        try {
                                            // requireActivity throws IllegalStateException if the
                                            // fragment has detached by the time the response
                                            // arrives; the outer catch only logs that case.
                                            requireActivity().runOnUiThread(() -> {
                                                try {

                                                    if (!OpConnectApplication.isRelease) {
                                                        Log.d("BackEnd", "stationSelectedThread. ChargingStation API call was made and succeeded. ");
                                                    }

                                                    int httpCode = response.code();
                                                    if (httpCode == HttpURLConnection.HTTP_OK) {

                                                        ChargingStation station = response.body();
                                                        // Part 1 of the location URI split on "/" is parsed
                                                        // as the location id. For a value shaped like "p/42"
                                                        // the parts are ["p","42"] and the id is 42; a
                                                        // leading slash would make part 1 the first path
                                                        // segment instead. A parse failure lands in the
                                                        // inner catch and is only logged.
                                                        String[] locationParts = station.StationLocation.URI.split("/");
                                                        _stationLocationId = Integer.parseInt(locationParts[1]);
                                                        _stationLocationTitle = station.StationLocation.Title;

                                                        MainActivity._cancelBLEScan = true;
                                                        MainActivity.checkToDisableBleScan();

                                                        // Unlike the offline path, this bundle also carries
                                                        // the location id and title taken from the response.
                                                        StartChargingSessionFragment fragment = new StartChargingSessionFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putInt("_connectorId", 0);
                                                        bundle.putSerializable("_station", selectedStation);
                                                        bundle.putInt("_userSelection", 102);
                                                        bundle.putInt("StationLocationId", _stationLocationId);
                                                        bundle.putString("StationLocationTitle", _stationLocationTitle);

                                                        obdafenSessionModel.sessionSelected(_stationLocationTitle, station.Name, selectedStation.getStationId(), 0);

                                                        fragment.setSelectedStation(bundle);
                                                        MainActivity.getFragmentTabManager().pushFragment(1, fragment, StartChargingSessionFragment.class.getName());

                                                    } else {

                                                        // Any non-200 code turns the spinner off. A 404 gets
                                                        // the station-not-found toast and any other code
                                                        // gets the generic network toast. The tapped button
                                                        // and the root view are then restored.
                                                        if(getActivity() != null){
                                                            ((MainActivity) getActivity()).disableSpinner();
                                                        }

                                                        if(httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                                            Toast.makeText(getActivity(), getString(R.string.stationNotFoundPhrase), Toast.LENGTH_LONG).show();
                                                        }else{
                                                            MainActivity.displayNetworkProblemToast(getActivity());
                                                        }
                                                        view.setBackgroundResource(R.drawable.charli_primary_button);
                                                        MainActivity.enableDisableView(_rootView, true);

                                                    }
                                                } catch (Exception inner) {
                                                    Log.e("detached", inner.toString());
                                                }
                                            });

                                        } catch (Exception outer) {
                                            Log.e("detached", outer.toString());
                                        }
                                    }

                                    @Override
                                    public void onFailure(final Call<ChargingStation> call, final Throwable t) {

                                        try {
                                            requireActivity().runOnUiThread(() -> {
                                                try{

                                                    if (!OpConnectApplication.isRelease) {
                                                        Log.d("BackEnd", "stationSelectedThread. ChargingStation API call was made but failed. " + t);
                                                    }

                                                    // The Throwable decides the path: ConnectException
                                                    // or UnknownHostException lead to the offline start
                                                    // screen, and anything else leads to a network
                                                    // toast.
                                                    noBackOfficeHandler.handleNoBackOfficeCase(view, t, selectedStation);

                                                } catch (Exception inner) {
                                                    Log.e("detached", inner.toString());
                                                }
                                            });

                                        } catch (Exception outer) {
                                            Log.e("detached", outer.toString());
                                        }
                                    }
                                });
                            }
                        }

                    }
                });

                stationSelectedThread.start();
            }
        }
    }

    /**
     * Shared by the offline branch and the API failure callback. It always re-enables the root
     * view and restores the tapped button before choosing a path by exception type. Nothing
     * happens if the fragment has no activity.
     */
    private class NoBackOfficeHandler {

        private void handleNoBackOfficeCase(View view, Throwable t, UserChargingStation station) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(
                        () -> {
                            MainActivity.enableDisableView(_rootView, true);
                            view.setBackgroundResource(R.drawable.charli_primary_button);

                            // Connection and host-lookup failures count as losing the back office,
                            // and the user still goes on to StartChargingSessionFragment with no
                            // location id or title.
                            if (t instanceof ConnectException || t instanceof UnknownHostException) {

                                // If we have a network failure in any of the API calls, set the reachable flag to false.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    // Write this to default InitialStartup in DB.
                                    List<InitialStartUp> list = _initialStartUpQuery.find();
                                    InitialStartUp startUp = list.get(0);
                                    startUp.isBackOfficeReachable = false;
                                    _initialStartUpBox.put(startUp);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }

                                MainActivity._cancelBLEScan = true;
                                MainActivity.checkToDisableBleScan();

                                StartChargingSessionFragment fragment = new StartChargingSessionFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("_connectorId", 0);
                                bundle.putSerializable("_station", station);
                                bundle.putInt("_userSelection", 102);

                                fragment.setSelectedStation(bundle);
                                MainActivity.getFragmentTabManager().pushFragment(1, fragment, StartChargingSessionFragment.class.getName());

                                if(getActivity() != null){
                                    ((MainActivity) getActivity()).disableSpinner();
                                }

                            } else {
                                // Any other failure just stops the spinner and shows the generic
                                // network toast, leaving the user on this screen.
                                if(getActivity() != null){
                                    ((MainActivity) getActivity()).disableSpinner();
                                }
                                MainActivity.displayNetworkProblemToast(getActivity());
                            }
                        }
                );
            }
        }
    }

    /**
     * Only brand value 3 filters. Other brands, and brand value 3 when the excluded set was never
     * loaded and the back office is unreachable, get every station back. Otherwise a station is
     * dropped when its name, not its id, is in either excluded set. If the flag is still unset
     * while the back office is reachable, the recently excluded names are still removed.
     */
    private List<Pair<UserChargingStation, UserChargingStation>> filterStations(List<UserChargingStation> baseList) {

        // Other brands get the input back with no changes.
        if (!_brand.isApplication(3))
            return makePairs(baseList);

        // Lost connectivity since startup AND we don't have a saved baseline? Same behavior.
        if(!_excludedStationSetPopulated.get() && !OpConnectApplication.getBackOfficeIsReachable()) {
            return makePairs(baseList);
        }

        List<UserChargingStation> curList = Collections.synchronizedList(new ArrayList<>());

        // Strip out Stations that are in either excluded set.
        synchronized (_excludedStationSet) {
            for (UserChargingStation cur : baseList) {
                if (_excludedStationSet.contains(cur.getStationName()) ||
                    _recentlyExcludedStationSet.contains(cur.getStationName())) {
                    continue;
                }

                curList.add(cur);
            }
        }

        return makePairs(curList);
    }

    /**
     * Groups stations two per row in input order. For A, B, C, index 1 holds A, index 2 emits (A,
     * B), index 3 holds C, and the tail adds (C, null). An empty input gives an empty list.
     */
    private List<Pair<UserChargingStation, UserChargingStation>> makePairs(List<UserChargingStation> inputList) {

        List<Pair<UserChargingStation, UserChargingStation>> outputList =
                Collections.synchronizedList(new ArrayList<>());

        UserChargingStation lastCur = null;

        // Reorganize the list into rows of two, which is what it looks like to the layout
        Iterator<UserChargingStation> browseStations = inputList.iterator();
        int stationIndex = 0;

        while (browseStations.hasNext()) {
            UserChargingStation cur = browseStations.next();
            ++stationIndex;

            if ((stationIndex % 2) == 1)
                lastCur = cur;
            else {
                outputList.add(new Pair<>(lastCur, cur));
                lastCur = null;
            }
        }

        // Account for an odd station count and wrap it up.
        if (lastCur != null)
            outputList.add(new Pair<>(lastCur, null));

        return outputList;
    }

    /**
     * Add the station with the name to the list of recently excluded stations.
     */
    public static void addStationToExcludedList(String stationName) {
        Log.d("selectStation", "addStationToExcludedList(" + stationName + ")");

        // Recently excluded stations are kept in memory only.
        synchronized (_excludedStationSet) {
            _recentlyExcludedStationSet.add(stationName);
        }
    }

    /**
     * Takes the name out of the in-memory set under the same lock as the add, so a later
     * filterStations call shows the station again. A name that is not present leaves the set
     * unchanged.
     */
    public static void removeStationFromExcludedList(String stationName) {
        Log.d("selectStation", "removeStationFromExcludedList(" + stationName + ")");

        synchronized (_excludedStationSet) {
            _recentlyExcludedStationSet.remove(stationName);
        }
    }


}
