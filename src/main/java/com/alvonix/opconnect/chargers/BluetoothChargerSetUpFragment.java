/*
 * Lists nearby idle charging stations and, when one is tapped, opens a centred popup that asks for
 * a password before pushing a connection-status fragment. The nearby-station service supplies the
 * list when the view is created. It later calls back through nearbyStationListChanged, which
 * refills the same list object the adapter holds and notifies the adapter on the UI thread. BLE
 * scanning is switched on in onResume and off in onPause, and the fragment registers for station
 * changes on each resume. The open popup's connect button is kept in a field so that the password
 * watcher can update its state as the user types.
 */
package com.alvonix.opconnect.chargers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.pay.IOnNearbyStationChange;
import com.alvonix.opconnect.pay.NearbyChargingStationService;
import com.alvonix.opconnect.pay.UserChargingStation;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.List;

public class BluetoothChargerSetUpFragment extends Fragment implements IOnNearbyStationChange {
    /**
     * Minimum password length checked on each edit: with four characters testForActiveState
     * receives false, and from the fifth it receives true.
     */
    private static final int PASSWORD_LENGTH = 5;
    private ChargingStationDetailAdapter _adapter = null;
    private NearbyChargingStationService _nearbyStationService = null;
    /**
     * Same list object the adapter was built with, so clearing and refilling it here changes the
     * rows shown without creating a new adapter.
     */
    private List<UserChargingStation> _detailList;
    /**
     * Set to this fragment in onCreate and handed to the service on each resume.
     */
    private IOnNearbyStationChange _stationChanges;
    /**
     * Connect button of the most recently built popup; that popup's text watcher and click handler
     * read it through this field.
     */
    private PrimaryButton _connectToChargerButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Created here so that it already exists when onCreateView asks it for the idle
            // station list.
            _nearbyStationService = new NearbyChargingStationService();
            _stationChanges = this;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = null;
        try {
            super.onCreateView(inflater, container, savedInstanceState);

            // Inflated without attaching, because the fragment framework attaches the returned
            // view itself.
            mainView = inflater.inflate(R.layout.bluetooth_charger_set_up_fragment, container, false);

            BorderListView creditListView = mainView.findViewById(R.id.chargingStationList);
            _detailList = _nearbyStationService.getIdleStationList();
            // The adapter keeps this list reference, which nearbyStationListChanged later mutates
            // in place.
            _adapter = new ChargingStationDetailAdapter(getContext(), _detailList);
            creditListView.setAdapter(_adapter);

            ViewTreeObserver observer = mainView.getViewTreeObserver();
            // Layout changes need no handling here.
            observer.addOnGlobalLayoutListener(() -> {
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If any step fails, no view is returned for the fragment.
            mainView = null;
        }

        return mainView;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Scanning runs only while the fragment is resumed; onPause makes the matching disable
            // call.
            MainActivity.checkToEnableBleScan();
            _nearbyStationService.registerForStationChanges(_stationChanges);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.checkToDisableBleScan();
    }

    @Override
    public void nearbyStationListChanged() {
        if (_adapter == null) {
            return;
        }

        // The new stations are fetched on the calling thread, and only the list swap and notify
        // are moved to the UI thread, where the adapter's list must be changed.
        List<UserChargingStation> newStations = _nearbyStationService.getIdleStationList();

        Activity activity = getActivity();
        // If the fragment is detached, the update is dropped; a later onCreateView reads a fresh
        // list from the service anyway.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                _detailList.clear();
                _detailList.addAll(newStations);
                _adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Binds each station to a row of the select_station_detail layout and attaches a tap handler
     * that opens the password popup for that station.
     */
    private class ChargingStationDetailAdapter extends ArrayAdapter<UserChargingStation> {
        ChargingStationDetailAdapter(Context context, List<UserChargingStation> chargingStationList) {
            super(context, R.layout.select_station_detail, chargingStationList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View resultView;

            // A new row is inflated and its child views are cached in a holder stored as the tag,
            // so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                resultView = LayoutInflater.from(getContext()).inflate(R.layout.select_station_detail, parent, false);
                holder.stationNameButton = resultView.findViewById(R.id.StationDetailName);
                holder.stationDescriptionTextView = resultView.findViewById(R.id.stationLocationTextView);
                resultView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                resultView = convertView;
            }

            final UserChargingStation selectedStation = getItem(position);
            if (selectedStation != null) {
                holder.stationNameButton.setText(selectedStation.getStationName());
                holder.stationNameButton.setClickable(false);
                // INVISIBLE rather than GONE, so the description still takes its space and every
                // row keeps the same height.
                holder.stationDescriptionTextView.setVisibility(View.INVISIBLE);
                // A fresh listener is made on each bind, so a recycled row always opens the
                // station now at its position rather than the one it showed before.
                SelectStationListener listener = this.new SelectStationListener(selectedStation);
                holder.stationNameButton.setOnClickListener(listener);
            }

            return resultView;
        }

        private class ViewHolder {
            SecondaryButton stationNameButton;
            TextView stationDescriptionTextView;
        }

        private class SelectStationListener implements View.OnClickListener {
            private final UserChargingStation selectedStation;

            SelectStationListener(UserChargingStation station) {
                selectedStation = station;
            }

            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ((MainActivity) getActivity()).enableSpinner();
                        Activity thisActivity = getActivity();
                        // Posting to the main content view delays building the popup until the
                        // current click handling has finished.
                        thisActivity.findViewById(R.id.main_content).post(() -> {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            // Inflated with no parent, because the PopupWindow supplies the
                            // container.
                            View popupview = inflater.inflate(R.layout.bluetooth_charger_set_up_connect, null);
                            TextView name = popupview.findViewById(R.id.bluetoothChargerSetUpName);
                            name.setText(selectedStation.getStationName());

                            EditText bluetoothPasswordEditText = popupview.findViewById(R.id.bluetoothChargerSetUpPasswordEditText);
                            bluetoothPasswordEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // Runs after each edit, comparing the field's current length
                                    // rather than the changed span, so deleting text can turn the
                                    // button off again.
                                    _connectToChargerButton.testForActiveState(bluetoothPasswordEditText.length() >= PASSWORD_LENGTH);
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                            // The true focusable flag lets the password field take focus and
                            // keyboard input inside the popup.
                            PopupWindow popWindow = new PopupWindow(popupview, LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, true);

                            _connectToChargerButton = popupview.findViewById(R.id.bluetoothChargerSetUpConnectButton);
                            // Starts inactive until the watcher reports at least PASSWORD_LENGTH
                            // characters.
                            _connectToChargerButton.setState(false);
                            _connectToChargerButton.setOnClickListener(v -> {
                                ((MainActivity) getActivity()).disableSpinner();
                                _connectToChargerButton.onButtonClicked();
                                String password = bluetoothPasswordEditText.getText().toString();
                                Bundle bundle = new Bundle();
                                // ConnectChargingStationStatusFragment receives the station name
                                // and the typed password under these two keys.
                                bundle.putString("CONNECTED_CHARGING_STATION", selectedStation.getStationName());
                                bundle.putString("CONNECT_CHARGER_PASSWORD", password);
                                ConnectChargingStationStatusFragment chargerSetUpFragment =
                                        new ConnectChargingStationStatusFragment();
                                chargerSetUpFragment.setArguments(bundle);
                                MainActivity.getFragmentTabManager().pushFragment(3,
                                        chargerSetUpFragment, ConnectChargingStationStatusFragment.class.getName());
                                // Dismissing also fires the dismiss listener below, so
                                // disableSpinner runs a second time.
                                popWindow.dismiss();
                            });

                            SecondaryButton _cancelButton = popupview.findViewById(R.id.bluetoothChargerSetUpCancelButton);
                            _cancelButton.setOnClickListener(v -> {
                                _cancelButton.onButtonClicked();
                                ((MainActivity) getActivity()).disableSpinner();
                                popWindow.dismiss();
                            });

                            // A tap outside closes the popup through the same dismiss listener, so
                            // the spinner is hidden on that path too.
                            popWindow.setOutsideTouchable(true);
                            popWindow.setOnDismissListener(() -> {
                                ((MainActivity) getActivity()).disableSpinner();
                            });

                            // Centred on screen with no offset.
                            popWindow.showAtLocation(popupview, Gravity.CENTER, 0, 0);
                        });
                    });
                }
            }
        }
    }

}
