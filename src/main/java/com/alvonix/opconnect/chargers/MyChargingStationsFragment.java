/*
 * Shows the stations the user can reach as a list, with buttons on each row for status, charging
 * schedule and removal, and keeps that list current from two listener sources. The fragment
 * registers itself with HomeChargerManager for access-list changes, which refill _detailList, and
 * with NearbyChargingStationService for nearby-station changes, which switch each row's remove
 * button on or off. Both registrations are made in onResume and undone in onPause. Removal goes
 * through a confirmation popup that updates the manager, then drops the row. The static
 * _removeButtons map links row buttons, by station name, between the adapter and the
 * nearby-station check.
 */
package com.alvonix.opconnect.chargers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.manager.HomeChargerManager;
import com.alvonix.manager.UserAccountService;
import com.alvonix.manager.interfaces.IOnChargerAccessListChange;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.pay.IOnNearbyStationChange;
import com.alvonix.opconnect.pay.NearbyChargingStationService;
import com.alvonix.opconnect.pay.UserChargingStation;
import com.alvonix.opconnect.ui_extension.ExpandableHeightListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.opconnect.users.MyUserManagementFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MyChargingStationsFragment extends Fragment implements IOnChargerAccessListChange, IOnNearbyStationChange {

    private HomeChargerManager _homeMgr;
    private MyChargingStationsDetailAdapter _adapter;
    private ExpandableHeightListView _chargingStationListView;
    /**
     * The adapter is built over this same list, so clearing it, refilling it and calling
     * notifyDataSetChanged is how rows are replaced.
     */
    private ArrayList<String> _detailList;
    private PrimaryButton _manageUserAccessButton;
    /**
     * Holds this fragment, set in onCreate, so the same object is passed to registerForUpdates and
     * unregisterForUpdates.
     */
    private IOnChargerAccessListChange _accessListChange;
    private NearbyChargingStationService _nearbyStationService = null;
    private IOnNearbyStationChange _stationChanges;

    private BrandedApplication _brand;
    UserAccountService _accountService;

    /**
     * Stays true until the first access-list update that finds the user neither owns nor has
     * access to a station; that update opens the set-up screen instead of filling the list.
     */
    private boolean _firstVisitToThisFragment = true;

    /**
     * Static, so it is shared by every instance of this fragment; a later put under the same
     * station name replaces the earlier button.
     */
    private static final ConcurrentHashMap<String, SecondaryButton> _removeButtons = new ConcurrentHashMap<>();

    /**
     * Must run before onCreateView and onResume, which use the managers, the service and both
     * listener fields; an exception is printed and swallowed, leaving later fields null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            _detailList = new ArrayList<>();
            _accessListChange = this;
            _homeMgr = new HomeChargerManager();
            _nearbyStationService = new NearbyChargingStationService();
            _stationChanges = this;
            _accountService = new UserAccountService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates the layout, wires both buttons, attaches the adapter to the list view and registers
     * for access-list updates; on any exception it returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            super.onCreateView(inflater, container, savedInstanceState);

            // determine which brand app is being used
            _brand = new BrandedApplication(OpConnectApplication.applicationType);

            View updateContentFragment = inflater.inflate(R.layout.my_charging_stations_fragment, container, false);

            final PrimaryButton setUpNewCharger = updateContentFragment.findViewById(R.id.setUpNewChargerButton);
            setUpNewCharger.setOnClickListener(view -> {
                setUpNewCharger.onButtonClicked();
                setUpNewCharger();
            });

            _manageUserAccessButton = updateContentFragment.findViewById(R.id.manageUserAccessButton);
            // Starts disabled and hidden; stationAccessListChanged shows it only when the user is
            // an owner.
            _manageUserAccessButton.setState(false);
            _manageUserAccessButton.setVisibility(View.GONE);

            _manageUserAccessButton.setOnClickListener(view -> {

                _manageUserAccessButton.onButtonClicked();

                MainActivity.getFragmentTabManager().pushFragment(MyUserManagementFragment.class.getName());
            });

            _chargingStationListView = updateContentFragment.findViewById(R.id.myChargingStationList);

            // Create the adapter
            _adapter = new MyChargingStationsDetailAdapter(getContext(), _detailList);
            // Attach the adapter to a ListView
            _chargingStationListView.setAdapter(_adapter);
            _chargingStationListView.setExpanded(true);

            // onResume registers again and onPause unregisters.
            _homeMgr.registerForUpdates(_accessListChange);

            return updateContentFragment;

        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }

    }

    /**
     * Pushes the set-up screen with the same tab index that the row buttons use.
     */
    private void setUpNewCharger() {

        SetUpNewChargerFragment nextFragment = new SetUpNewChargerFragment();

        MainActivity.getFragmentTabManager().pushFragment(3,
                nextFragment, SetUpNewChargerFragment.class.getName());

    }

    /**
     * Recreates _homeMgr if it is null, then registers both listeners and turns on the spinner,
     * which stationAccessListChanged turns off again.
     */
    @Override
    public void onResume() {

        try {
            super.onResume();

            if (_homeMgr == null)
                _homeMgr = new HomeChargerManager();

            _homeMgr.registerForUpdates(_accessListChange);

            if (getActivity() != null)
                ((MainActivity) getActivity()).enableSpinner();

            MainActivity.checkToEnableBleScan();

            _nearbyStationService.registerForStationChanges(_stationChanges);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unregisters both listeners so no updates arrive while the fragment is paused; only _homeMgr
     * is null-checked.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (_homeMgr != null)
            _homeMgr.unregisterForUpdates(_accessListChange);

        _nearbyStationService.unregisterForStationChanges(this);
    }

    /**
     * Refills the list from stationsUserHasAccessTo unless this is the first update and the user
     * has neither ownership nor access, in which case it opens set-up instead. Then it shows the
     * manage-users button only to owners and recomputes the remove-button states. Example: first
     * update with no access clears the flag and pushes set-up with the list untouched; a second
     * such update fills the list, possibly empty.
     */
    @Override
    public void stationAccessListChanged() {

        if (_homeMgr == null)
            _homeMgr = new HomeChargerManager();

        if (getActivity() != null)
            ((MainActivity) getActivity()).disableSpinnerFromBackground();

        if (!_homeMgr.userIsOwner() && !_homeMgr.userHasAccess()) {

            if (_firstVisitToThisFragment) {
                _firstVisitToThisFragment = false;
                setUpNewCharger();

            } else {
                Collection<String> stationList = _homeMgr.stationsUserHasAccessTo();

                _detailList.clear();
                _detailList.addAll(stationList);
                _adapter.notifyDataSetChanged();
            }

        } else {
            Collection<String> stationList = _homeMgr.stationsUserHasAccessTo();

            _detailList.clear();
            _detailList.addAll(stationList);
            _adapter.notifyDataSetChanged();
        }

        if (_homeMgr.userIsOwner()) {
            _manageUserAccessButton.setEnabled(true);
            _manageUserAccessButton.setVisibility(View.VISIBLE);
        } else {
            _manageUserAccessButton.setEnabled(false);
            _manageUserAccessButton.setVisibility(View.GONE);
        }

        // New rows may need their remove buttons set against the current nearby list.
        nearbyStationListChanged();

    }

    /**
     * Re-posts itself to the main looper when called from another thread, because it changes
     * button state. For each row it searches the idle station list for an exact name match and
     * sets that row's remove button to true if found, false if not. Example: rows A and B with
     * idle list [B] give A false and B true. Rows with no entry in _removeButtons are skipped, and
     * an exception on one row is logged without stopping the rest.
     */
    @Override
    public void nearbyStationListChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::nearbyStationListChanged);
            return;
        }

        List<UserChargingStation> nearbyStations = _nearbyStationService.getIdleStationList();

        int count = _adapter.getCount();

        for (int i = 0; i < count; ++i) {

            try {
                String stationName = _adapter.getItem(i);
                boolean found = false;

                for (UserChargingStation nearbyStation : nearbyStations) {

                    if (nearbyStation.getStationName().equals(stationName)) {
                        found = true;
                        break;
                    }
                }

                SecondaryButton removeButton = _removeButtons.get(stationName);

                if (removeButton != null) {
                    if (found)
                        removeButton.setState(true);
                    else
                        removeButton.setState(false);
                }

            } catch (Exception ex) {
                Log.e("myStations", ex.toString());
            }
        }
    }

    /**
     * An owner decommissions the station; any other user only removes their own access. A fresh
     * HomeChargerManager is used here, not _homeMgr.
     */
    private void removeAccessToStation(final String stationName) {

        HomeChargerManager hcMgr = new HomeChargerManager();

        if (hcMgr.userOwnerOfStation(stationName))
            hcMgr.decommissionStation(stationName);
        else
            hcMgr.removeAccess(stationName);

        // remove this charging station name from the owner's WiFi station list
        if (!_brand.isApplication(3))
            _accountService.removeStationFromOwnerWiFiStationList(stationName);
    }

    /**
     * Shows a centred confirmation popup over main_content. The spinner is turned on before the
     * popup opens and off on cancel, on remove and on any dismiss.
     */
    private void popUpRemoveCharger(final String stationName, final int position) {
        //		Click Remove w/ Popup Window

        if (this.getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                ((MainActivity) getActivity()).enableSpinner();

                MainActivity activity = (MainActivity) getActivity();
                View header = activity.findViewById(R.id.main_content);
                header.post(() -> {
                    View popUpWindow = LayoutInflater.from(getActivity()).inflate(R.layout.remove_charger_confirmation, null);

                    TextView text = popUpWindow.findViewById(R.id.removeChargerLabel);
                    // Appends the station name to the label text taken from the layout.
                    String label = text.getText().toString() + " " + stationName;

                    text.setText(label);

                    // Created focusable, but setFocusable(false) below overrides that before it is
                    // shown.
                    final PopupWindow mPopupWindow = new PopupWindow(popUpWindow, WRAP_CONTENT, WRAP_CONTENT, true);

                    SecondaryButton cancelButton = popUpWindow.findViewById(R.id.removeChargerCancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            cancelButton.onButtonClicked();

                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();

                            mPopupWindow.dismiss();
                        }
                    });

                    final PrimaryButton removeButton = popUpWindow.findViewById(R.id.removeChargerRemoveButton);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            removeButton.onButtonClicked();

                            // Dismissing first fires the dismiss listener, which already turns the
                            // spinner off.
                            mPopupWindow.dismiss();

                            removeAccessToStation(stationName);

                            // Relies on position still indexing stationName in _detailList;
                            // remove(int) throws if the index is out of range.
                            _detailList.remove(position);

                            _adapter.notifyDataSetChanged();

                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();
                        }
                    });

                    // Touches outside the popup do not dismiss it.
                    mPopupWindow.setOutsideTouchable(false);
                    mPopupWindow.setFocusable( false );
                    mPopupWindow.setOnDismissListener(() -> {
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).disableSpinner();
                    });

                    mPopupWindow.showAtLocation(header, Gravity.CENTER, 0, 0);
                });
            });
        }
    }

    /**
     * Binds each station name to a row with name, schedule and remove buttons.
     */
    private class MyChargingStationsDetailAdapter extends ArrayAdapter<String> {

        // View lookup cache
        private class ViewHolder {
            PrimaryButton stationName;
            PrimaryButton chargingScheduleButton;
            SecondaryButton removeChargerButton;
        }

        MyChargingStationsDetailAdapter(@NonNull Context context, ArrayList<String> detailList) {
            super(context, R.layout.my_charging_stations_list_detail, detailList);
        }

        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            MyChargingStationsDetailAdapter.ViewHolder viewHolder;

            View stationView;

            // A new row is inflated and its holder stored as the view tag; a recycled row reuses
            // that holder. Only newly inflated rows in brand 3 get the disabled, restyled remove
            // button and a _removeButtons entry, keyed by the name at that position, so a recycled
            // row keeps its entry under the earlier name.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());

                stationView = inflater.inflate(R.layout.my_charging_stations_list_detail, parent, false);

                viewHolder.stationName = stationView.findViewById(R.id.chargerNameListButton);
                viewHolder.chargingScheduleButton = stationView.findViewById(R.id.chargingScheduleListButton);
                viewHolder.removeChargerButton = stationView.findViewById(R.id.removeChargerListButton);

                if (_brand.isApplication(3)) {

                    viewHolder.removeChargerButton.setEnabled(false);
                    viewHolder.removeChargerButton.setBackgroundResource(_brand.getSecondaryActiveButtonResource());
                    viewHolder.removeChargerButton.setTextColor(_brand.getSecondaryActiveButtonTextColor());

                    String stationName = getItem(position);

                    if (stationName != null)
                        _removeButtons.put(stationName, viewHolder.removeChargerButton);
                }

                stationView.setTag(viewHolder);

            } else {
                viewHolder = (MyChargingStationsDetailAdapter.ViewHolder) convertView.getTag();
                stationView = convertView;
            }

            // Listeners are rebound on every call because a recycled row may now show a different
            // station.
            final String stationName = getItem(position);

            if (stationName != null) {
                viewHolder.stationName.setText(stationName);
                viewHolder.stationName.setClickable(true);
                // Opens the status screen, passing the name under "STATION_NAME".
                viewHolder.stationName.setOnClickListener(view -> {
                    Bundle homeChargerStatus = new Bundle();
                    homeChargerStatus.putString("STATION_NAME", stationName);

                    HomeChargerStatusFragment homeChargerStatusFragment = new HomeChargerStatusFragment();
                    homeChargerStatusFragment.setArguments(homeChargerStatus);

                    MainActivity.getFragmentTabManager().pushFragment(3,
                            homeChargerStatusFragment, HomeChargerStatusFragment.class.getName());
                });

                viewHolder.chargingScheduleButton.setClickable(true);
                viewHolder.chargingScheduleButton.setOnClickListener(view -> {
                    ChargingScheduleFragment nextFragment = new ChargingScheduleFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("STATION_NAME", stationName);
                    nextFragment.setArguments(bundle);
                    MainActivity.getFragmentTabManager().pushFragment(3,
                            nextFragment, ChargingScheduleFragment.class.getName());
                });

                // Captures both name and position; the popup removes by position.
                viewHolder.removeChargerButton.setOnClickListener(view -> popUpRemoveCharger(stationName, position));
            }

            // Runs synchronously on the main thread, rescanning every row each time a single row
            // is bound.
            nearbyStationListChanged();

            return stationView;
        }
    }
}
