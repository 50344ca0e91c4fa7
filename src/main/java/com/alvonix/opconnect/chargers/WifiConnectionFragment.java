/*
 * Guides a charger onto a home Wi-Fi network through a small state machine driven by
 * WiFiConnection callbacks. When the view is created it joins the charger's own network, using the
 * SSID and password from the fragment arguments. It then asks the WattagePointApi client for the
 * SSIDs the charger can see and lists them, and tapping one opens a credentials popup. Confirming
 * the popup runs four steps in order: check the router credentials from the phone, rejoin the
 * charger, send the router SSID and password to it, then commission the station and push a
 * ChargingScheduleFragment. performStateOperation starts each step, the two result callbacks
 * advance it by reading the shared _stateOperation field, and _apiInProgress keeps one REST call
 * in flight at a time.
 */
package com.alvonix.opconnect.chargers;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.WattagePointApi;
import com.alvonix.api.data.WifiConnectionInfo;
import com.alvonix.api.request.WifiModelRequest;
import com.alvonix.manager.HomeChargerManager;
import com.alvonix.manager.interfaces.IOnWiFiConnectionChange;
import com.alvonix.opconnect.BackOfficeReachableMonitor;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.WiFiConnection;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Scan and connect results for both the charger and router connections arrive through the same
 * IOnWiFiConnectionChange callbacks, so each callback must read _stateOperation to know which
 * network and step a result belongs to.
 */
public class WifiConnectionFragment extends Fragment implements IOnWiFiConnectionChange {
    /**
     * Argument key telling ChargingScheduleFragment it is part of a first setup; the commissioning
     * step sets it to true.
     */
    public static final String STATION_FIRST_SETUP = "STATION_FIRST_SETUP";
    /**
     * Minimum length that enables the popup's connect button: a four-character entry leaves it
     * disabled, and the fifth character enables it.
     */
    private static final int PASSWORD_LENGTH = 5;
    /**
     * Not a case label in performStateOperation, so a refresh falls into the default branch and
     * restarts the SSID fetch; because that branch stores 7, which differs from 9, repeated
     * refresh taps are not dropped as repeats.
     */
    private static final int REFRESH_SSID_LIST = 9;
    private static final int CHARGER_GET_SSID_LIST = 7;
    /**
     * Derived step values: 7 + 4 = 11, 11 + 2 = 13 and 13 + 4 = 17, all distinct from each other,
     * from 9 and from the initial 0, so every switch label is unambiguous.
     */
    private static final int CHECK_ROUTER_CREDENTIALS = (CHARGER_GET_SSID_LIST + 4);
    private static final int CHARGER_CONNECT_HOME_ROUTER = (CHECK_ROUTER_CREDENTIALS + 2);
    private static final int COMMISSION_CHARGER = (CHARGER_CONNECT_HOME_ROUTER + 4);

    private BorderListView _wifiConnectionListView;
    /**
     * Rows behind _adapter; getWifiConnections replaces its contents after each successful scan.
     */
    private ArrayList<WifiConnectionInfo> _wifiConnectionList;
    private WifiConnectionDetailAdapter _adapter = null;
    private PrimaryButton _refreshButton;
    private PrimaryButton _connectButton = null;
    /**
     * Set just before the connect button dismisses the popup, so the dismiss listener can tell
     * that dismissal apart from a cancel or an outside tap and leave the spinner running.
     */
    private boolean _connectButtonClicked = false;
    private ImageView _chargerConnectionStatus = null;
    /**
     * Current step of the setup flow; it starts at 0, which matches no case, and
     * performStateOperation compares it with each request to drop a request for the step already
     * running.
     */
    private int _stateOperation;
    /**
     * Charger network connection; a new object replaces it each time a step needs to join the
     * charger.
     */
    private WiFiConnection _charger = null;
    /**
     * Connection to the chosen home router, created only in the credentials-check step and
     * disconnected when the flow returns to the charger.
     */
    private WiFiConnection _router = null;
    /**
     * Decides whether the popup asks for a password and whether its connect button starts enabled.
     */
    private boolean _routerIsOpen = true;
    private String _routerSsid = "";
    /**
     * Written only for a secured network, so for an open one it keeps its earlier value (null at
     * first) when it is sent to the charger.
     */
    private String _routerPasswd = null;
    private Bundle _args; // expected to contain station name & SSID for the station
    private boolean _apiInProgress = false; // used to prevent multiple simultaneous calls to the API

    /**
     * The fragment itself, registered with each WiFiConnection so scan and connect results come
     * back to the callbacks below.
     */
    private final IOnWiFiConnectionChange _listener = this;


    /**
     * Creates the backing list before onCreateView passes it to the adapter; ArrayAdapter works on
     * that same list, so the later clears and adds in getWifiConnections appear after
     * notifyDataSetChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            _args = null;
            _wifiConnectionList = new ArrayList<WifiConnectionInfo>();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            // performStateOperation reads SSID, PASSWORD and STATION_NAME from these arguments
            // with no null check on the bundle, so the fragment must be created with arguments.
            _args = getArguments();
            String localizedConnectedPhrase = (getString(R.string.connectedToPhrase).toUpperCase());
            // Appends the charger SSID straight after the upper-cased phrase, with no separator
            // added here; without arguments only the phrase is shown.
            String connectedTo = (_args != null) ? (localizedConnectedPhrase + _args.getString("SSID")) : localizedConnectedPhrase;

            View view = inflater.inflate(R.layout.wifi_connection_fragment, container, false);
            // Update connect status text

            TextView wifiConnectLabel = (TextView) view.findViewById(R.id.connectedLabelTextView);
            wifiConnectLabel.setText(connectedTo);
            wifiConnectLabel.setVisibility(View.VISIBLE);

            TextView text = (TextView) view.findViewById(R.id.wifiConnectionTextView);
            text.setText(getString(R.string.selectWiFiNetworkSentence));
            // Now the refresh button

            _refreshButton = view.findViewById(R.id.refreshWiFiListButton);
            // Refresh stays disabled until the first SSID fetch answers; both getWifiConnections
            // callbacks re-enable it.
            _refreshButton.setState(false);
            _refreshButton.setOnClickListener(view1 -> {
                _refreshButton.onButtonClicked();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                // The spinner turned on here is turned off by the getWifiConnections callbacks or
                // by a failed connect.
                performStateOperation(REFRESH_SSID_LIST);
            });

            // Now ImageView for charger status icon
            _chargerConnectionStatus = view.findViewById(R.id.connectionToChargerStatus);
            // The charger status icon shows success from the start, and nothing in this class
            // changes it later.
            _chargerConnectionStatus.setImageResource(R.drawable.success_verify);
            _chargerConnectionStatus.setVisibility(View.VISIBLE);

            // Now retrieve the SSIDs for the router connection
            // Get handle to listview & create WifiConnectionDetailAdapter
            _wifiConnectionListView = (BorderListView) view.findViewById(R.id.wifiConnectList);

            // Without an activity the adapter stays null and the list view is given no adapter.
            if (getActivity() != null) {
                _adapter = new WifiConnectionDetailAdapter(getActivity().getApplicationContext(), _wifiConnectionList);
            }
            //set listview adapter to WifiConnectionDetailAdapter
            _wifiConnectionListView.setAdapter(_adapter);

            // Start the Connection state by obtaining a SSID List
            performStateOperation(CHARGER_GET_SSID_LIST);

            return view;

        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure while building the view is only printed, and the fragment then has no
            // view.
            return null;
        }
    }

    /**
     * Runs one step of the setup flow. A request for the step already stored in _stateOperation is
     * logged and ignored, which stops a duplicate callback from restarting a step; to retry the
     * same step, the field must first be moved off it.
     */
    private void performStateOperation(int state) {

        String chargerSsid = _args.getString("SSID");
        String chargerPassword = _args.getString("PASSWORD");

        // Charger info should be present
        if (chargerSsid == null) {
            // Without a charger SSID the flow cannot start, so the monitor is resumed and a
            // problem toast is shown instead.
            BackOfficeReachableMonitor.resumeMonitor();
            Context ctx = requireActivity().getBaseContext();
            ArrayList<String> problemMsgArrayList = new ArrayList<String>();
            Collections.addAll(problemMsgArrayList, this.getResources().getStringArray(R.array.missingCredentialsArray));
            String toastMessage = problemMsgArrayList.get(0) + " ";
            // The toast is entry 0 of missingCredentialsArray plus entry 1 when the stored step is
            // the router check, otherwise entry 2, so the array needs at least three entries; the
            // step is read here before the update below.
            toastMessage += (_stateOperation == (CHECK_ROUTER_CREDENTIALS)) ? (problemMsgArrayList.get(1)) : (problemMsgArrayList.get(2));
            MainActivity.displayProblemToast(ctx, toastMessage);
            return;
        }

        if (_stateOperation != state) {
            _stateOperation = state;
        } else {
            if (!OpConnectApplication.isRelease) {
                Log.d("WiFiConFrag","STUCK StateOperation - " + _stateOperation);
            }
            return;
        }

        // Execute the state

        switch (_stateOperation) {
            case CHECK_ROUTER_CREDENTIALS:
                if (!OpConnectApplication.isRelease) {
                    Log.d("WiFiConFrag", "StateOperation - Checking Router Credentials");
                }
                // Leaves the charger network and sets up the chosen router with the entered
                // credentials; the scan result arrives in onWiFiScanForSsidResult, which connects
                // and, on success, moves on to CHARGER_CONNECT_HOME_ROUTER.
                _charger.disconnect(true);
                _router = new WiFiConnection(getActivity(), _routerSsid, _routerPasswd, 31);
                _router.registerForConnectionChanges(_listener);
                _router.scanForSsid(); // and if successful, then try to connect to router
                break;

            case CHARGER_CONNECT_HOME_ROUTER:
                if (!OpConnectApplication.isRelease) {
                    Log.d("WiFiConFrag", "StateOperation - Supply Router Credentials to Charger");
                }
                // The router credentials have passed, so the phone drops the router and rejoins
                // the charger; the scan or connect callback then calls
                // passRouterCredentialsToCharger.
                _router.disconnect(false);
                _charger = new WiFiConnection(getActivity(), chargerSsid, chargerPassword, 32);
                _charger.registerForConnectionChanges(_listener);
                _charger.scanForSsid(); // and if successful, then try to connect to Charger
                break;

            case COMMISSION_CHARGER:
                if (!OpConnectApplication.isRelease) {
                    Log.d("WiFiConFrag", "StateOperation - Charger is Commissioned");
                }
                // restore the connectivity to normal
                _charger.disconnect(true);

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).disableSpinner();
                }

                // Undoes the monitor pause taken before joining the charger; the failure paths use
                // the same resume-and-restore pair.
                BackOfficeReachableMonitor.resumeMonitor();
                WiFiConnection.restoreCurrentWiFiNetwork(getActivity());

                // Commission the station
                ChargingScheduleFragment chargingScheduleFragment = new ChargingScheduleFragment();
                // ChargingScheduleFragment receives the station name and the first-setup flag; it
                // is pushed first, and commissionStation is then called for the same station name.
                Bundle args = new Bundle();
                args.putString("STATION_NAME", _args.getString("STATION_NAME"));
                args.putBoolean(STATION_FIRST_SETUP, true);
                chargingScheduleFragment.setArguments(args);

                MainActivity.getFragmentTabManager().pushFragment(3, chargingScheduleFragment, ChargingScheduleFragment.class.getName());
                new HomeChargerManager().commissionStation(_args.getString("STATION_NAME"));

                break;

            // Get the SSID list from the charger
            case CHARGER_GET_SSID_LIST:
            // Handles the first request and any unknown step such as REFRESH_SSID_LIST, storing
            // CHARGER_GET_SSID_LIST so the callbacks treat the results as an SSID fetch.
            default: // lets reset the state back to the initial
                if (!OpConnectApplication.isRelease) {
                    Log.d("WiFiConFrag", "StateOperation - Obtaining SSID List from Charger");
                }
                _stateOperation = CHARGER_GET_SSID_LIST;
                // Each fetch makes a new charger connection; if the phone is already on the
                // charger network the list is requested at once, otherwise the scan callback
                // connects first.
                _charger = new WiFiConnection(getActivity(), chargerSsid, chargerPassword, 32);
                _charger.registerForConnectionChanges(_listener);

                // if the charger is not connected then try to connect to charger
                if (!_charger.isConnected()) {
                    _charger.scanForSsid();// if successful then try to connect to charger
                } else {
                    getWifiConnections();
                }
                break;
        }
    }

    /**
     * Second stage of each step: after the scan for the wanted SSID, join it unless already
     * joined, or go straight to the step's follow-up. The scan flag is not read; each case decides
     * from isConnected alone.
     */
    @Override
    public void onWiFiScanForSsidResult(boolean _wiFiNetworkScanned) {

        switch (_stateOperation) {
            case CHARGER_GET_SSID_LIST:
                if (!_charger.isConnected()) {
                    // The monitor is paused before joining the charger and stays paused while the
                    // list is shown, until a failure, an unexpected state, a missing SSID or
                    // commissioning resumes it.
                    BackOfficeReachableMonitor.pauseMonitor();
                    _charger.connect();// If successful then retrieve ssid Connection list
                } else {
                    getWifiConnections();
                }
                break;

            case  CHECK_ROUTER_CREDENTIALS:
                if (!_router.isConnected()) {
                    _router.connect();
                } else {
                    performStateOperation(CHARGER_CONNECT_HOME_ROUTER);
                }
                break;

            case CHARGER_CONNECT_HOME_ROUTER:
                if (!_charger.isConnected()) {
                    _charger.connect();
                } else {
                    passRouterCredentialsToCharger();
                }

                break;

            default:
                // Do nothing
                break;
        }
    }

    /**
     * Hotspot lists are ignored; the SSIDs shown come from the charger through getWifiConnections.
     */
    @Override
    public void onWiFiScanForHotspotList(ArrayList<WifiConnectionInfo> list)
    {
    }
    /**
     * Third stage: a successful join moves the stored step forward, while a failed join ends the
     * flow with a toast whatever the step was.
     */
    @Override
    public void onWiFiConnectResult(boolean _wifiNetworkConnected) {
        // Connect to router is successful

        if (_wifiNetworkConnected) {
            switch (_stateOperation) {
                case CHARGER_GET_SSID_LIST:
                    if (!OpConnectApplication.isRelease) {
                        Log.d("WiFiConFrag", "Obtaining SSID List from Charger");
                    }
                    getWifiConnections();
                    break;

                case CHECK_ROUTER_CREDENTIALS:
                    if (!OpConnectApplication.isRelease)
                        Log.d("WiFiConFrag", "Verified Router Credentials");
                    // Joining the router proves the credentials, so the next step switches back to
                    // the charger.
                    performStateOperation(CHARGER_CONNECT_HOME_ROUTER);
                    break;

                case CHARGER_CONNECT_HOME_ROUTER:
                    if (!OpConnectApplication.isRelease)
                        Log.d("WiFiConFrag", "Charger should connect to Router");
                    passRouterCredentialsToCharger();
                    break;
                // A successful join during a step that has no connect follow-up, such as 0 or
                // COMMISSION_CHARGER, restores the network and reports an unexpected state.
                default:
                    if (!OpConnectApplication.isRelease)
                        Log.d("WiFiConFrag", "unexpected operation:" + _stateOperation);
                    BackOfficeReachableMonitor.resumeMonitor();
                    WiFiConnection.restoreCurrentWiFiNetwork(requireActivity());
                    MainActivity.displayProblemToast(requireActivity().getBaseContext(), getString(R.string.unexpectedWiFiStateToQuerySentence));
                    break;
            }
        } else {
            // Clear the state so that the next attempt is not treated as a repeat
            _stateOperation = 0;
            // The cleanup needs the activity; when the fragment is detached, only the state reset
            // above happens.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).disableSpinner();
                BackOfficeReachableMonitor.resumeMonitor();
                WiFiConnection.restoreCurrentWiFiNetwork(getActivity());
                MainActivity.displayProblemToast(getActivity().getBaseContext(), getString(R.string.unableToConnectChargerSentence));
            }
        }
    }

    /**
     * Asks the charger for the SSIDs it can see and shows them. The _apiInProgress flag drops any
     * call made while a request is pending, and both callbacks clear the flag on the UI thread
     * after updating the screen.
     */
    private void getWifiConnections() {
        if (!_apiInProgress) {
            _apiInProgress = true;

            // Call the API in async mode
            Call<Collection<String>> call = WattagePointApi.getWattagePointClient().getSSIDScan();
            call.enqueue(new Callback<Collection<String>>() {
                @Override
                public void onResponse(Call<Collection<String>> call, Response<Collection<String>> response) {
//                  Ensure we are dealing with the UI thread
                    try {
                        // The work is posted to the activity's UI thread; if the fragment is
                        // detached, requireActivity throws and the error is only logged.
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).disableSpinner();
                                }

                                int statusCode = response.code();
                                if (!OpConnectApplication.isRelease) {
                                    Log.d("getSSIDScan", "status -->" + statusCode);
                                }

                                switch (statusCode) {
                                    // good response
                                    case HttpsURLConnection.HTTP_OK: {
                                        // On HTTP 200 each returned string becomes a
                                        // WifiConnectionInfo with only its SSID set, so a body of
                                        // three names yields three rows; a null body keeps the
                                        // previous rows.
                                        Collection<String> ssidList = response.body();

                                        if (ssidList != null) {
                                            // Replace the previous scan results
                                            _wifiConnectionList.clear();
                                            for (String wifiConnection : ssidList) {
                                                WifiConnectionInfo wifiConnectionInfo = new WifiConnectionInfo();
                                                wifiConnectionInfo.SSID = wifiConnection;
                                                _wifiConnectionList.add(wifiConnectionInfo);
                                            }
                                        }

                                        // Update the list and size
                                        _adapter.notifyDataSetChanged();
                                        break;
                                    }
                                    // Any other status leaves the list unchanged, but the code
                                    // below still re-enables refresh and clears the flag.
                                    default:
                                        //TODO - expand logs
                                        break;
                                }

                                //Reset
                                _refreshButton.setState(true);
                                _apiInProgress = false;

                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("detached", ex.toString());
                    }
                }

                @Override
                public void onFailure(Call<Collection<String>> call, Throwable t) {
//                  Ensure we are dealing with the UI thread
                    try {
                        // A failed request gives up on the charger network: the monitor is
                        // resumed, the network is restored through WiFiConnection and refresh is
                        // re-enabled so the user can try again.
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).disableSpinner();
                                    MainActivity.displayProblemToast(getActivity().getBaseContext(), getString(R.string.unableToConnectChargerSentence));
                                }
                                BackOfficeReachableMonitor.resumeMonitor();
                                WiFiConnection.restoreCurrentWiFiNetwork(getActivity());
                                _refreshButton.setState(true);

                                _apiInProgress = false;

                            } catch (Exception ex) {
                                Log.e("detached", ex.toString());
                            }

                        });
                    } catch (Exception ex) {
                        Log.e("detached", ex.toString());
                    }
                }
            });
        }
    }

    /**
     * Sends the chosen router SSID and password to the charger with setSSID, then moves to
     * COMMISSION_CHARGER whether the call answered, failed or threw while being queued; the
     * Integer body is never read.
     */
    private void passRouterCredentialsToCharger() {
        if (!_apiInProgress) {
            _apiInProgress = true;

            try {
                WifiModelRequest wifiModelRequest = new WifiModelRequest(_routerSsid, _routerPasswd);
                Call<Integer> call = WattagePointApi.getWattagePointClient().setSSID(wifiModelRequest);
                call.enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        // Ensure we are dealing with the UI thread
                        try {
                            // The step change runs on the UI thread because commissioning touches
                            // the spinner, the network and the fragment tab manager.
                            requireActivity().runOnUiThread(() ->
                            {
                                try {
                                    _apiInProgress = false;
                                    //All good and move to the next state
                                    performStateOperation(COMMISSION_CHARGER);

                                } catch (Exception ex) {
                                    Log.e("detached", ex.toString());
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("detached", ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        try {
                            requireActivity().runOnUiThread(() ->
                            {
                                try {
                                    _apiInProgress = false;
                                    // Proceed to commissioning even when the call fails
                                    performStateOperation(COMMISSION_CHARGER);

                                } catch (Exception ex) {
                                    Log.e("detached", ex.toString());
                                }

                            });
                        } catch (Exception ex) {
                            Log.e("detached", ex.toString());
                        }

                    }
                });
            } catch (Exception ex) {

                _apiInProgress = false;
                // Proceed to commissioning even when the call fails
                performStateOperation(COMMISSION_CHARGER);

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Binds each WifiConnectionInfo to a row showing its SSID; the signal icon is hidden when a
     * row is first inflated.
     */
    private class WifiConnectionDetailAdapter extends ArrayAdapter<WifiConnectionInfo> {
        WifiConnectionDetailAdapter(Context context, ArrayList<WifiConnectionInfo> wifiConnectionInfos) {

            super(context, R.layout.wifi_connection_detail, wifiConnectionInfos);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final View result;
            // Rows are recycled: a new row stores its views in a ViewHolder tag, and a reused row
            // takes them back from that tag instead of looking them up again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.wifi_connection_detail, parent, false);
                viewHolder.wifiConnectionName = (TextView) convertView.findViewById(R.id.wifiConnectionName);
                viewHolder.wifiConnectionIcon = (ImageView) convertView.findViewById(R.id.wifiConnectionIcon);
                viewHolder.wifiConnectionIcon.setVisibility(View.INVISIBLE);
                result = convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }
            WifiConnectionInfo wifiConnection = getItem(position);
            if (wifiConnection != null) {
                viewHolder.wifiConnectionName.setText(wifiConnection.SSID);
                viewHolder.wifiConnectionName.setClickable(true);

                // The list-wide item listener is set again on every getView call with the same
                // behaviour and reads the item at the tapped position; the clickable name view
                // below takes taps that land on its text.
                _wifiConnectionListView.setOnItemClickListener((parent1, view, pos, id) -> {
                    // Get the connection info
                    WifiConnectionInfo destination = getItem(pos);
                    if (destination != null) {
                        // sets the SSID to connect to the the router
                        _routerSsid = destination.SSID;

                        _routerIsOpen = destination.isNetworkOpen;

                        displayNetworkConnectionPopUp();
                    }
                });

                // Holds this row's item, so a reused row view gets a listener for its new item
                // each time it is bound.
                SelectNetworkListener listener = new SelectNetworkListener(wifiConnection);
                viewHolder.wifiConnectionName.setOnClickListener(listener);
            }
            return result;
        }
        private class SelectNetworkListener implements View.OnClickListener {
            private final WifiConnectionInfo selectedNetwork;
            SelectNetworkListener(WifiConnectionInfo cxInfo) {
                selectedNetwork = cxInfo;
            }
            public void onClick(View v) {
                _routerSsid = selectedNetwork.SSID;
                _routerIsOpen = selectedNetwork.isNetworkOpen;
                displayNetworkConnectionPopUp();
            }
        }
        private class ViewHolder {
            TextView wifiConnectionName;
            ImageView wifiConnectionIcon;
        }
    }

    /**
     * Shows the SSID and password popup for the selected router. The work is posted to the UI
     * thread and then to the main content view's queue before the window is inflated and shown;
     * confirming starts CHECK_ROUTER_CREDENTIALS, and cancelling turns the spinner off.
     */
    private void displayNetworkConnectionPopUp() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() ->
            {
                ((MainActivity) getActivity()).enableSpinner();
                final View mainView = getActivity().findViewById(R.id.main_content);

                mainView.post(() -> {
                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    final View popUp = layoutInflater.inflate(R.layout.wifi_connection_credentials, null);
                    ((TextView) popUp.findViewById(R.id.wifiSSIDTextView)).setText(_routerSsid);
                    final TextView password = (TextView) popUp.findViewById(R.id.wifiPasswordLabel);
                    final EditText networkPassword = (EditText) popUp.findViewById(R.id.wifiPasswordEditText);

                    networkPassword.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Fires only on user edits, which come after _connectButton is
                            // assigned below, so the field is set when this reads it.
                            boolean enable = (networkPassword.length() >= PASSWORD_LENGTH);
                            _connectButton.testForActiveState(enable);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }

                    });
                    // Open networks hide the password label and field and enable connect at once;
                    // secured ones keep connect disabled until the watcher counts enough
                    // characters.
                    if (_routerIsOpen)
                    {
                        password.setVisibility(View.GONE);
                        networkPassword.setVisibility(View.GONE);
                    }
                    else {
                        password.setVisibility(View.VISIBLE);
                        password.setVisibility(View.VISIBLE);
                    }
                    // The last argument makes the window focusable so the password field can take
                    // keyboard input.
                    final PopupWindow mPopupWindow = new PopupWindow(popUp, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                    _connectButton = popUp.findViewById(R.id.wifiConnectToNetworkButton);
                    _connectButton.setState(false);

                    if (_routerIsOpen)
                        _connectButton.setState(true);


                    // Only a secured network copies the typed password. The popup is dismissed
                    // after the router step has started, with _connectButtonClicked already true,
                    // so the spinner stays on.
                    _connectButton.setOnClickListener(v ->
                    {
                        _connectButton.onButtonClicked();
                        _connectButtonClicked = true;
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).enableSpinner();
                        }

                        if (!_routerIsOpen) {
                            _routerPasswd = networkPassword.getText().toString();
                        }
                        else
                        {
                            if (!OpConnectApplication.isRelease)
                                Log.d("WiFiPopUp", "Router SSID: " + _routerSsid);
                        }

                        performStateOperation(CHECK_ROUTER_CREDENTIALS);
                        mPopupWindow.dismiss();
                    });

                    SecondaryButton cancelButton = popUp.findViewById(R.id.wifiConnectionCancelButton);
                    cancelButton.setOnClickListener(v ->
                    {
                        cancelButton.onButtonClicked();
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).disableSpinner();
                        }

                        mPopupWindow.dismiss();
                    });

                    // Outside taps also dismiss the window and reach the dismiss listener the same
                    // way a cancel does.
                    mPopupWindow.setOutsideTouchable(true);
                    mPopupWindow.setOnDismissListener(() ->
                    {
                        if (!_connectButtonClicked) //  onDismiss could be called because popup is pulled up
                        {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                        }
                        // Cleared after every dismissal so the next popup starts from the
                        // cancel-style default.
                        _connectButtonClicked = false;
                    });

                    mPopupWindow.showAtLocation(popUp, Gravity.CENTER, 0, 0);
                });
            });
        }
    }

    /**
     * Picks an open or locked icon with one to four bars from signalStrength: -45 gives four bars,
     * -55 three, -65 two and -75 one. The bounds are strict, so a value of exactly -50, -60 or -70
     * matches no middle range and falls through to one bar.
     */
    private void setWifiIcon(WifiConnectionInfo wifiConnectionInfo, WifiConnectionDetailAdapter.ViewHolder vh) {
        if (wifiConnectionInfo.isNetworkOpen) {
            if (wifiConnectionInfo.signalStrength > -50) {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_4_bar_open);
            } else if ((wifiConnectionInfo.signalStrength < -50) && (wifiConnectionInfo.signalStrength > -60)) {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_3_bar_open);
            } else if ((wifiConnectionInfo.signalStrength < -60) && (wifiConnectionInfo.signalStrength > -70)) {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_2_bar_open);
            } else {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_1_bar_open);
            }
        } else {
            if (wifiConnectionInfo.signalStrength > -50) {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_4_bar_locked);
            } else if ((wifiConnectionInfo.signalStrength < -50) && (wifiConnectionInfo.signalStrength > -60)) {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_3_bar_locked);
            } else if ((wifiConnectionInfo.signalStrength < -60) && (wifiConnectionInfo.signalStrength > -70)) {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_2_bar_locked);
            } else {
                vh.wifiConnectionIcon.setImageResource(R.drawable.wifi_1_bar_locked);
            }
        }
    }
}
