/*
 * Walks the user through handing a home router's WiFi credentials to a charger over the charger's
 * own WiFi network. A scan fills the list of nearby networks, leaving out the charger's SSID.
 * Picking a network opens a password pop-up, and Connect drives performStateOperation through
 * three steps: confirm the router is visible, join the phone to the charger, then bind the process
 * to that network and send the credentials as an OCPP DataTransfer over a web socket. The
 * IOnWiFiConnectionChange callbacks read _stateOperation to pick the next step.
 * setChargerCredentials and setHotspots must be called before the view is created, because _args
 * and the hotspot list are read without null checks.
 */
package com.alvonix.opconnect.chargers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrorex.TimeCounter;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.messages.DataTransferReq;
import com.syrorex.payloads.SetLocalRouterRecord;
import com.alvonix.api.data.WifiConnectionInfo;
import com.alvonix.manager.HomeChargerManager;
import com.alvonix.manager.interfaces.IOnWiFiConnectionChange;
import com.alvonix.ocpp.OcppWebSocketManager;
import com.alvonix.ocpp.OpConnectOcppWebSocketClient;
import com.alvonix.opconnect.BackOfficeReachableMonitor;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.WiFiConnection;
import com.alvonix.opconnect.pay.SelectChargingStationFragment;
import com.alvonix.opconnect.profile.ProfileMenuFragment;
import com.alvonix.opconnect.ui_extension.BorderListView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own WiFi result listener, so every scan and connect started here reports back into
 * the callbacks below, which branch on _stateOperation.
 */
public class WifiConnectionOpConnectFragment extends Fragment implements IOnWiFiConnectionChange {
    public static final String STATION_FIRST_SETUP = "STATION_FIRST_SETUP";
    /**
     * Operation codes used as _stateOperation values. Any code not matched in the switch,
     * including REFRESH_SSID_LIST, falls to the default branch, which scans for nearby hotspots.
     */
    private static final int COMMISSION_CHARGER = 17;
    private static final int CHECK_ROUTER_CREDENTIALS = 11;
    private static final int CHARGER_CONNECT_HOME_ROUTER = 13;
    private static final int REFRESH_SSID_LIST = 9;
    /**
     * Minimum password length checked by the pop-up's TextWatcher. At 0, every length, including
     * an empty field, passes the check.
     */
    private static final int PASSWORD_LENGTH = 0;
    private static final String TAG = "WiFiConFrag";
    /**
     * Static, so it is shared across fragment instances. It stops a second "charger not visible"
     * alert from opening while one is still on screen, and the alert's OK button clears it.
     */
    private static volatile boolean _chargerNotVisibleAlertIsDisplayed = false;
    /**
     * Serves as both the flag and the lock. connectToCharger sets it, and then exactly one of the
     * timeout thread or onWiFiConnectResult clears it inside a synchronized block; whichever
     * clears it takes the next action.
     */
    private static final AtomicBoolean _waitingForConnectionToCharger = new AtomicBoolean(false);
    private final IOnWiFiConnectionChange _listener;
    private WifiConnectionDetailAdapter _adapter = null;
    private BorderListView _wifiConnectionListView;
    TextView _textLabel2;
    private Bundle _args;
    private PrimaryButton _connectButton = null;
    private boolean _connectButtonClicked = false;
    /**
     * The same list object is handed to the adapter, so onWiFiScanForHotspotList refills it in
     * place instead of replacing it, and the adapter sees the new entries.
     */
    private ArrayList<WifiConnectionInfo> _wifiConnectionList = null;
    private WiFiConnection _charger = null;
    /**
     * Set when the last hotspot scan contained the charger's SSID. The charger is left out of
     * _wifiConnectionList, so this flag is the only record that it was seen.
     */
    private boolean _chargerSeen = false;
    private WiFiConnection _router = null;
    private boolean _routerIsOpen = true; // true until determined otherwise
    private BrandedApplication _brand;
    private String _routerSsid = "";
    private String _routerPasswd = null;
    /**
     * Guards passRouterCredentialsToCharger against a second run while one is still waiting on the
     * web socket.
     */
    private boolean _apiInProgress = false;
    private PrimaryButton _refreshButton;
    private WiFiConnection _wifiConnection;
    /**
     * Starts at 0, which matches no operation code, so the first performStateOperation call always
     * passes the repeat guard.
     */
    private int _stateOperation;

    public WifiConnectionOpConnectFragment() {
        super();
        // Stores this fragment as the listener handed to every WiFiConnection it registers with.
        _listener = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Provides the secondary button resource and text color that the pop-up uses when it
            // disables the Connect button.
            _brand = new BrandedApplication(OpConnectApplication.applicationType);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            View view = inflater.inflate(R.layout.wifi_connection_fragment, container, false);
            _textLabel2 = view.findViewById(R.id.wifiConnectionTextView);
            // Dereferences the list passed in setHotspots, so that setter must run first. Any
            // exception here is caught below, and the method then returns null.
            if (!_wifiConnectionList.isEmpty()) {
                _textLabel2.setText(getString(R.string.selectWiFiNetworkSentence));
            } else {
                _textLabel2.setText(getString(R.string.noWiFiNetworksDetectedSentence));
            }
            _refreshButton = view.findViewById(R.id.refreshWiFiListButton);
            // Refresh shows the spinner and starts a hotspot scan. onWiFiScanForHotspotList later
            // hides the spinner and re-enables the button.
            _refreshButton.setOnClickListener(view1 -> {
                _refreshButton.onButtonClicked();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                performStateOperation(REFRESH_SSID_LIST);
            });
            _wifiConnectionListView = view.findViewById(R.id.wifiConnectList);

            if (getActivity() != null) {
                // The adapter is backed by _wifiConnectionList itself, not a copy.
                _adapter = new WifiConnectionDetailAdapter(getActivity().getApplicationContext(), _wifiConnectionList);
            }

            _wifiConnectionListView.setAdapter(_adapter);
            _adapter.notifyDataSetChanged();

            if (getActivity() != null) {
                ((MainActivity) getActivity()).disableSpinner();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void onResume() {
        try {
            super.onResume();
            // Creates a fresh connection object on every resume. The refresh scan in the default
            // branch of performStateOperation uses it, so a refresh works only after onResume has
            // run.
            _wifiConnection = new WiFiConnection(getActivity(), "not used!", "not used!", 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The charger is never stored in _wifiConnectionList, so a match on the charger's SSID is
     * answered from _chargerSeen. Any other SSID is searched in the list. Both comparisons ignore
     * case.
     */
    private boolean foundSsidOnLastScanList(String ssid) {
        boolean found = false;
        if (_args.getString("SSID").equalsIgnoreCase(ssid)) {
            found = _chargerSeen;
        } else if (_wifiConnectionList != null) {
            for (WifiConnectionInfo info : _wifiConnectionList) {
                if (info.SSID.equalsIgnoreCase(ssid)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Runs one step of the setup flow. The path is refresh, then CHECK_ROUTER_CREDENTIALS, then
     * CHARGER_CONNECT_HOME_ROUTER, with each step either moving on at once when its SSID was in
     * the last scan or waiting for the scan callback. A null charger SSID in _args stops the flow
     * and shows a toast instead.
     */
    private void performStateOperation(int stateOperation) {
        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "WifiConnectionFragmentOpConnect performStateOperation: " + stateOperation);
        }
        String ssid = _args.getString("SSID");
        String password = _args.getString("PASSWORD");
        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "WifiConnectionFragmentOpConnect ssid: " + ssid + ", password: "
                    + (password == null ? "null" : "********"));
        }
        if (ssid != null) {
            // A repeated request for the state already current is ignored and logged as STUCK,
            // except for refresh and credential checks. For example, with _stateOperation at 13, a
            // second call with 13 is ignored, but a call with 11 runs.
            if (_stateOperation != stateOperation || stateOperation == REFRESH_SSID_LIST
                    || stateOperation == CHECK_ROUTER_CREDENTIALS) {
                _stateOperation = stateOperation;
                switch (_stateOperation) {
                    case CHECK_ROUTER_CREDENTIALS:
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "StateOperation - Checking Router Credentials");
                        }
                        // Drops any earlier charger connection before this step builds the router
                        // connection and checks that the router is visible.
                        if (_charger != null) {
                            _charger.disconnect(true);
                        }
                        _router = new WiFiConnection(getActivity(), _routerSsid, _routerPasswd, 31);
                        // If the router was in the last scan, the flow advances at once.
                        // Otherwise, onWiFiScanForSsidResult advances it after the targeted scan,
                        // whether or not the router was found.
                        if (foundSsidOnLastScanList(_routerSsid)) {
                            performStateOperation(CHARGER_CONNECT_HOME_ROUTER);
                        } else {
                            _router.registerForConnectionChanges(_listener);
                            _router.scanForSsid();
                        }
                        break;
                    case CHARGER_CONNECT_HOME_ROUTER:
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "StateOperation - Supply Router Credentials to Charger");
                        }
                        // The router connection only served to locate the router. The charger
                        // connection is then built from the charger SSID and password in _args.
                        _router.disconnect(false);
                        _charger = new WiFiConnection(getActivity(), ssid,
                                password, 32);
                        _charger.registerForConnectionChanges(_listener);
                        if (foundSsidOnLastScanList(ssid)) {
                            connectToCharger();
                        } else {
                            _charger.scanForSsid();
                        }
                        break;
                    // Ends commissioning: drops the charger link, restores the phone's previous
                    // WiFi, resumes back-office monitoring, and pushes the schedule screen with
                    // the station name and the first-setup flag.
                    case COMMISSION_CHARGER:
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "StateOperation - Charger is Commissioned");
                        }
                        _charger.disconnect(true);

                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).disableSpinnerFromBackground();
                        }
                        BackOfficeReachableMonitor.resumeMonitor();
                        WiFiConnection.restoreCurrentWiFiNetwork(getActivity());
                        Fragment fragment = new ChargingScheduleFragment();
                        Bundle extra = new Bundle();
                        extra.putString("STATION_NAME", _args.getString("STATION_NAME"));
                        extra.putBoolean(STATION_FIRST_SETUP, true);
                        fragment.setArguments(extra);
                        MainActivity.getFragmentTabManager().pushFragment(3, fragment, ChargingScheduleFragment.class.getName());
                        (new HomeChargerManager()).commissionStation(_args.getString("STATION_NAME"));
                        break;
                    default:
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "StateOperation - Obtaining SSID List from Phone");
                        }
                        // Registers the listener on the connection created in onResume; the
                        // results arrive in onWiFiScanForHotspotList.
                        _wifiConnection.registerForConnectionChanges(_listener);
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "Scanning for for Nearby WiFi Hotspot/Router(s)");
                        }
                        _wifiConnection.scanForNearbyHotspots();
                        break;
                }
            } else {
                if (!OpConnectApplication.isRelease) {
                    Log.d(TAG, "STUCK StateOperation - " + _stateOperation);
                }
            }
        } else {
            // With no charger SSID, monitoring resumes and a toast is built from three resource
            // strings. Entry 0 is always used, followed by entry 1 if the previous state was the
            // credential check, or entry 2 otherwise. _stateOperation was not updated on this
            // path.
            BackOfficeReachableMonitor.resumeMonitor();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Context context = activity.getBaseContext();
                String toastMessage;
                ArrayList<String> array = new ArrayList<>();
                Collections.addAll(array, getResources().getStringArray(R.array.missingCredentialsArray));
                toastMessage = array.get(0);

                if (_stateOperation == CHECK_ROUTER_CREDENTIALS)
                    toastMessage += array.get(1);
                else
                    toastMessage += array.get(2);

                MainActivity.displayProblemToast(context, toastMessage);
            }
        }
    }

    /**
     * Already connected goes straight to requestNetwork. Otherwise it starts the connect and a
     * watchdog thread that polls once a second, for up to 45 seconds, until onWiFiConnectResult
     * clears the flag.
     */
    private void connectToCharger() {
        // lets timeout after some time and disable spinner
        if (!_charger.isConnected()) {
            _waitingForConnectionToCharger.set(true);
            if (!OpConnectApplication.isRelease) {
                Log.d(TAG, "Attempting to connect to Charger: " + _args.getString("SSID"));
            }
            _charger.connect();
            (new Thread(() -> {
                final int MAX_SECONDS = 45;
                int i = 0;
                for (; _waitingForConnectionToCharger.get() && i < MAX_SECONDS; ++i) {
                    try {
                        TimeCounter.sleepCounter(1000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both the watchdog and onWiFiConnectResult lock this object. If the flag is still
                // set here, the connect result never claimed it, so the watchdog clears it and
                // only hides the spinner, and a late connect result will then not call
                // requestNetwork.
                synchronized (_waitingForConnectionToCharger) {
                    if (_waitingForConnectionToCharger.get()) {
                        _waitingForConnectionToCharger.set(false);
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "Connected Charger: " + _args.getString("SSID"));
                        }
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.disableSpinnerFromBackground();
                        }
                    }
                }
                // i reaches 45 only when the loop ran out of time instead of seeing the flag
                // cleared.
                if (!OpConnectApplication.isRelease && i >= MAX_SECONDS) {
                    Log.d(TAG, "Failed to connect to Charger: " + _args.getString("SSID"));
                }
            })).start();
        } else {
            requestNetwork();
        }

    }

    /**
     * Result of a targeted SSID scan. In the credential-check state, the flow moves on to the
     * charger step whatever the result. In the charger step, a found charger is connected, and a
     * missing one raises at most one alert at a time.
     */
    public void onWiFiScanForSsidResult(boolean isScanned) {
        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "WifiConnectionFragmentOpConnect onWiFiScanResult, isScanned: " + isScanned
                    + " _stateOperation: " + _stateOperation);
        }
        if (_stateOperation == CHECK_ROUTER_CREDENTIALS) {
            performStateOperation(CHARGER_CONNECT_HOME_ROUTER);
        } else if (_stateOperation == CHARGER_CONNECT_HOME_ROUTER) {
            if (isScanned) {
                connectToCharger();
            } else if (!_chargerNotVisibleAlertIsDisplayed) {
                String problem = getString(R.string.phoneCouldNotConnectChargerSentence);
                if (!OpConnectApplication.isRelease) {
                    Log.e(TAG, problem);
                }
                _chargerNotVisibleAlertIsDisplayed = true;
                new AlertDialog.Builder(getActivity())
                        .setMessage(problem)
                        .setPositiveButton(getString(R.string.okLabel),
                                (dialog, which) -> {
                                    _chargerNotVisibleAlertIsDisplayed = false;
                                    MainActivity activity = (MainActivity) getActivity();
                                    if (activity != null) {
                                        activity.disableSpinnerFromBackground();
                                    }
                                })
                        .show();
            }
        }
    }

    /**
     * Rebuilds the list in place from a fresh hotspot scan. The charger's SSID is left out and
     * recorded in _chargerSeen. This filter uses an exact match, while foundSsidOnLastScanList
     * ignores case.
     */
    public void onWiFiScanForHotspotList(ArrayList<WifiConnectionInfo> wifiConnectionList) {

        if (_wifiConnectionList == null) {
            _wifiConnectionList = new ArrayList<>();
        }
        // _chargerSeen is reset with the list, so it always reflects only the latest scan.
        _wifiConnectionList.clear();
        _chargerSeen = false;
        if (wifiConnectionList.isEmpty()) {
            _textLabel2.setText(getString(R.string.noWiFiNetworksDetectedSentence));
        } else {
            for (WifiConnectionInfo info : wifiConnectionList) {
                if (info.SSID.equals(_args.getString("SSID"))) {
                    _chargerSeen = true;
                } else {
                    _wifiConnectionList.add(info);
                }
            }
            _textLabel2.setText(getString(R.string.selectWiFiNetworkSentence));
        }

        // The adapter shares this list object, so redrawing the views is enough to show the new
        // entries.
        _wifiConnectionListView.invalidateViews();
        _refreshButton.setState(true);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.disableSpinnerFromBackground();
        }
    }

    /**
     * Connect result for the charger or router link. Success matters only in the charger step, and
     * only if the watchdog has not already timed out. Any other success restores the previous WiFi
     * network and shows a toast.
     */
    public void onWiFiConnectResult(boolean isConnected) {
        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "WifiConnectionFragmentOpConnect onWiFiConnectResult, isConnected: "
                    + isConnected + ", _stateOperation: " + _stateOperation);
        }

        if (isConnected) {
            if (_stateOperation == CHARGER_CONNECT_HOME_ROUTER) {
                boolean stopSetup;
                // Claims the waiting flag under the same lock as the watchdog, so requestNetwork
                // runs at most once for each connectToCharger call.
                synchronized (_waitingForConnectionToCharger) {
                    stopSetup = _waitingForConnectionToCharger.get();
                    if (stopSetup) {
                        _waitingForConnectionToCharger.set(false);
                    }
                }
                if (stopSetup) {
                    if (!OpConnectApplication.isRelease) {
                        Log.d(TAG, "Charger should connect to Router");
                    }
                    requestNetwork();
                }
            } else {
                if (!OpConnectApplication.isRelease) {
                    Log.d(TAG, "unexpected operation:" + _stateOperation);
                }
                BackOfficeReachableMonitor.resumeMonitor();
                WiFiConnection.restoreCurrentWiFiNetwork(getActivity());
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    MainActivity.displayProblemToast(activity.getBaseContext(), getString(R.string.unexpectedWiFiStateToQuerySentence));
                }
            }
        } else { //failure to connect - discontinue
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.disableSpinnerFromBackground();
            }
            if (_stateOperation == CHECK_ROUTER_CREDENTIALS) {
                String problem = getString(R.string.applicationCouldNotVerifyRouterPasswordSentence);
                if (!OpConnectApplication.isRelease) {
                    Log.e(TAG, problem);
                    Log.e(TAG, "Failed to Verify Router Credentials");
                }

                new AlertDialog.Builder(getActivity())
                        .setMessage(problem)
                        .setPositiveButton(getString(R.string.okLabel), null)
                        .show();
            }

            if (getActivity() != null) {
                BackOfficeReachableMonitor.resumeMonitor();
                WiFiConnection.restoreCurrentWiFiNetwork(getActivity());
            }
        }
    }

    /**
     * Runs on a background thread started from requestNetwork and blocks with sleeps. It polls up
     * to 30 times, one second apart, for an open web socket, waits 5 more seconds, then sends the
     * router SSID and password in a DataTransfer to the station ID the client reports. Success
     * means only a reply status equal to ACCEPTED.
     */
    private void passRouterCredentialsToCharger() {
        if (!OpConnectApplication.isRelease) {
            Log.d(TAG, "WifiConnectionFragmentOpConnect passRouterCredentialsToCharger");
        }
        if (!_apiInProgress) {
            _apiInProgress = true;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Resources resources = activity.getResources();
                OcppWebSocketManager ocppWebSocketManager = new OcppWebSocketManager(resources);
                // Puts the manager in provisioning mode and marks it connected before starting to
                // poll for its client.
                ocppWebSocketManager.setWifiProvisioning();
                ocppWebSocketManager.startWebSocketThreadIfNeeded();
                ocppWebSocketManager.setAsConnected();

                OpConnectOcppWebSocketClient webSocketClient = null;
                boolean sentRouterPasswordSuccessfully = false;

                // wait up to 30 seconds for an open web socket client
                for (int i = 0; i < 30 && (webSocketClient == null || !webSocketClient.isOpen()); ++i) {
                    try {
                        TimeCounter.sleepCounter(1000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    webSocketClient = ocppWebSocketManager.getWebSocketClient();
                }

                String alertMessage;
                if (webSocketClient != null && webSocketClient.isOpen()) {
                    try {
                        TimeCounter.sleepCounter(5000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int stationId = webSocketClient.getHostAcessStationId();
                    // A station ID of 0 is treated as not received, and no credentials are sent.
                    if (stationId != 0) {
                        DataTransferReq dataTransferReq = new DataTransferReq();
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "sending credentials to station: " + stationId);
                        }
                        // The record starts with an empty password, which provideWpaCredentials
                        // then fills from _routerPasswd.
                        SetLocalRouterRecord setLocalRouterRecord = new SetLocalRouterRecord(stationId, _routerSsid, false, "");
                        setLocalRouterRecord.provideWpaCredentials(_routerPasswd);
                        dataTransferReq.setData(setLocalRouterRecord.serialize());
                        dataTransferReq.setVendorId("OpConnect SetLocalRouter");
                        String conf = webSocketClient.sendDataTransfer(stationId, dataTransferReq).getStatus();
                        if (!OpConnectApplication.isRelease) {
                            Log.d(TAG, "send credentials conf.status: " + conf);
                        }

                        if (conf.equalsIgnoreCase(OcppConstants.ACCEPTED)) {
                            sentRouterPasswordSuccessfully = true;
                        } else {
                            alertMessage = activity.getString(R.string.requestNotAcceptedByChargerSentence);
                            // Dialogs are built on the UI thread because this method runs on a
                            // worker thread.
                            activity.runOnUiThread(() -> (new AlertDialog.Builder(activity)).setMessage(alertMessage).setPositiveButton(activity.getString(R.string.okLabel), null).show());
                            Log.e(TAG, alertMessage);
                        }
                    } else {
                        alertMessage = activity.getString(R.string.applicationDidNotReceiveStationIdSentence);
                        activity.runOnUiThread(() -> (new AlertDialog.Builder(activity)).setMessage("Problem: " + alertMessage).setPositiveButton(activity.getString(R.string.okLabel), null).show());
                        Log.e(TAG, alertMessage);
                    }
                } else {
                    alertMessage = activity.getString(R.string.applicationCouldNotCreateConnectionToChargerSentence);
                    activity.runOnUiThread(() -> (new AlertDialog.Builder(activity)).setMessage(alertMessage).setPositiveButton(activity.getString(R.string.okLabel), null).show());
                    Log.e(TAG, alertMessage);
                }
                // The manager is shut down and the guard cleared on every path that reached the
                // web socket, before the result is shown.
                ocppWebSocketManager.shutdown();
                _apiInProgress = false;

                final boolean sentSuccessfully = sentRouterPasswordSuccessfully;
                // Back on the UI thread, the charger link is dropped in every case. On success,
                // the station is excluded from the selection list and the back stack returns to
                // the profile menu. A success or failure notice is then shown.
                activity.runOnUiThread(() -> {
                    _charger.disconnect(true);
                    if (sentSuccessfully) {
                        SelectChargingStationFragment.addStationToExcludedList(_args.getString("STATION_NAME"));
                        MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3, ProfileMenuFragment.class.getName());
                    }
                    ((MainActivity) activity).disableSpinnerFromBackground();
                    String notificationMessage = activity.getString(R.string.applicationFailedToSendRouterPasswordSentence);
                    if (sentSuccessfully) {
                        notificationMessage = activity.getString(R.string.routerPasswordSentToChargerSentence);
                    }
                    new AlertDialog.Builder(activity)
                            .setMessage(notificationMessage)
                            .setPositiveButton(activity.getString(R.string.okLabel), null)
                            .show();
                });
                if (sentRouterPasswordSuccessfully) {
                    Log.d(TAG, "The router password has been sent to the charger.");
                } else {
                    Log.e(TAG, "The router password failed to be sent to the charger.");
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void setChargerCredentials(Bundle args) {
        _args = args;
    }

    public void setHotspots(ArrayList<WifiConnectionInfo> list) {
        _wifiConnectionList = list;
    }

    /**
     * Shows the SSID and password pop-up for the chosen router. It is posted twice, first to the
     * UI thread and then to the main content view, so it is built after the current layout pass.
     * The spinner is enabled before the pop-up appears.
     */
    private void displayNetworkConnectionPopUp() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                ((MainActivity) getActivity()).enableSpinner();
                getActivity().findViewById(R.id.main_content).post(() -> {
                    View passwordPromptView =
                            LayoutInflater.from(getActivity()).inflate(R.layout.wifi_connection_credentials, null);
                    TextView wifiSsidTextView = passwordPromptView.findViewById(R.id.wifiSSIDTextView);
                    wifiSsidTextView.setText(_routerSsid);

                    TextView passwordTextView = passwordPromptView.findViewById(R.id.wifiPasswordLabel);
                    EditText networkPasswordEditText = passwordPromptView.findViewById(R.id.wifiPasswordEditText);
                    Button showPasswordButton = passwordPromptView.findViewById(R.id.wifiConnectionShowHideButton);
                    showPasswordButton.setVisibility(View.VISIBLE);

                    // This will be used to activate the connect button
                    TextWatcher mTextWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // This only fires after the user edits the field, by which time
                            // _connectButton has been assigned below.
                            if (networkPasswordEditText.length() >= PASSWORD_LENGTH) {
                                _connectButton.setEnabled(true);
                                _connectButton.setBackgroundResource(R.drawable.charli_primary_button);
                            } else {
                                _connectButton.setEnabled(false);
                                _connectButton.setBackgroundResource(_brand.getSecondaryActiveButtonResource());
                                _connectButton.setTextColor(_brand.getSecondaryActiveButtonTextColor());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    };
                    // Setting the TextChangeListener
                    networkPasswordEditText.addTextChangedListener(mTextWatcher);

                    // Swapping the transformation method moves the cursor, so the previous
                    // selection start is restored after each swap. The current mode is detected by
                    // comparing the button text to the literal "Show".
                    showPasswordButton.setOnClickListener(view -> {
                        int originalCursorPosition = networkPasswordEditText.getSelectionStart();

                        if(showPasswordButton.getText().toString().equals("Show")) {
                            //Set show password
                            networkPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            networkPasswordEditText.setSelection(originalCursorPosition);
                            showPasswordButton.setText(getString(R.string.hideLabel));
                        } else {
                            //Set hide password
                            networkPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            networkPasswordEditText.setSelection(originalCursorPosition);
                            showPasswordButton.setText(getString(R.string.showLabel));
                        }

                    });

                    // Open networks take no password, so the password label and field are hidden
                    // and _routerPasswd is left as it is.
                    if (_routerIsOpen) { //there is no password field
                        passwordTextView.setVisibility(View.GONE);
                        networkPasswordEditText.setVisibility(View.GONE);
                    } else {
                        passwordTextView.setVisibility(View.VISIBLE);
                        passwordTextView.setVisibility(View.VISIBLE);
                    }

                    // Created focusable so the password field can take input. Together with
                    // setOutsideTouchable, a touch outside the pop-up dismisses it.
                    final PopupWindow passwordPopUp = new PopupWindow(passwordPromptView,
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                    _connectButton = passwordPopUp.getContentView().findViewById(R.id.wifiConnectToNetworkButton);
                    // The click flag is set before dismiss so the dismiss listener leaves the
                    // spinner running for the credential check that performStateOperation starts.
                    _connectButton.setOnClickListener(view -> {
                        _connectButtonClicked = true;
                        if (!_routerIsOpen) {
                            _routerPasswd =
                                    networkPasswordEditText.getText().toString();
                        } else {
                            if (!OpConnectApplication.isRelease) {
                                Log.d("WiFiPopUp", "Router SSID: " + _routerSsid + ", password entered: "
                                        + (_routerPasswd == null ? "null" : "********"));
                            }
                        }
                        performStateOperation(CHECK_ROUTER_CREDENTIALS);
                        passwordPopUp.dismiss();
                    });

                    Button cancelConnectionButton = passwordPromptView.findViewById(R.id.wifiConnectionCancelButton);

                    cancelConnectionButton.setOnClickListener(view -> {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).disableSpinner();
                        }
                        passwordPopUp.dismiss();
                    });

                    passwordPopUp.setOutsideTouchable(true);
                    // Every dismissal except one made by Connect hides the spinner. The flag is
                    // then reset for the next time the pop-up opens.
                    passwordPopUp.setOnDismissListener(() -> {
                        if (!_connectButtonClicked) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                        }
                        _connectButtonClicked = false;
                    });

                    // show the popup window
                    passwordPopUp.showAtLocation(passwordPromptView, Gravity.CENTER, 0, 0);
                });
            });
        }
    }

    /**
     * Sleeps 2 seconds on the calling thread, then requests any WiFi-transport network. The
     * callback binds the whole process to the first network it gets, so the web socket goes over
     * the charger's WiFi, starts the credential transfer on a new thread, and unregisters itself
     * so it acts only once. Nothing happens below API level 21.
     */
    private void requestNetwork() {
        Log.d("WiFiConFrag.PopUp", "Entered requestNetwork()");
        SystemClock.sleep(2000);
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                //set the transport type do WIFI
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // bindProcessToNetwork exists from API 23. Older levels use the static
                        // setProcessDefaultNetwork.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            manager.bindProcessToNetwork(network);
                        } else {
                            //This method was deprecated in API level 23
                            ConnectivityManager.setProcessDefaultNetwork(
                                    network);
                        }
                        try {

                            FragmentActivity context = getActivity();
                            if (context != null) {
                                new Thread(() -> {
                                    passRouterCredentialsToCharger();
                                    // Runs only after the transfer returns. Marking the back
                                    // office unreachable reflects that the process is still bound
                                    // to the charger's network.
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                }).start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        manager.unregisterNetworkCallback(this);
                    }
                });
            }
        }
    }

    //WiFi AdapterView Class
    private class WifiConnectionDetailAdapter extends ArrayAdapter<WifiConnectionInfo> {

        /**
         * ArrayAdapter keeps the given list as its backing store, so changes made to
         * _wifiConnectionList in place show up after a redraw.
         */
        WifiConnectionDetailAdapter(Context context, ArrayList<WifiConnectionInfo> wifiConnectionList) {
            super(context, R.layout.wifi_connection_detail, wifiConnectionList);
        }

        /**
         * Recycles row views through a ViewHolder stored in the view tag. The icon is hidden once,
         * when the row is created. Each bound row gets a click listener on its name, and the
         * list-wide item click listener is set again on every call. Both paths record the SSID and
         * open state, then open the pop-up.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.wifi_connection_detail, parent, false);

                viewHolder.wifiConnectionName = view.findViewById(R.id.wifiConnectionName);
                viewHolder.wifiConnectionIcon = view.findViewById(R.id.wifiConnectionIcon);
                viewHolder.wifiConnectionIcon.setVisibility(View.INVISIBLE);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            WifiConnectionInfo wifiConnectionInfo = getItem(position);

            if (wifiConnectionInfo != null) {
                viewHolder.wifiConnectionName.setText(wifiConnectionInfo.SSID);
                viewHolder.wifiConnectionName.setClickable(true);
                // Reassigned on every getView call. Each assignment installs the same behavior,
                // and the tapped item is resolved from position1 when the tap happens.
                _wifiConnectionListView.setOnItemClickListener((adapterView, view1, position1, id) -> {
                    WifiConnectionInfo info = getItem(position1);
                    if (info != null) {
                        _routerSsid = info.SSID;
                        _routerIsOpen = info.isNetworkOpen;
                        displayNetworkConnectionPopUp();
                    }
                });
                SelectNetworkListener selectNetworkListener = new SelectNetworkListener(wifiConnectionInfo);
                viewHolder.wifiConnectionName.setOnClickListener(selectNetworkListener);
            }

            return view;
        }

        private class ViewHolder {
            TextView wifiConnectionName;
            ImageView wifiConnectionIcon;
        }

        /**
         * Captures the row's network at bind time, so a tap on the name selects that network even
         * after the row is recycled and rebound.
         */
        private class SelectNetworkListener implements View.OnClickListener {
            private final WifiConnectionInfo selectedNetwork;

            SelectNetworkListener(WifiConnectionInfo selectedNetwork) {
                this.selectedNetwork = selectedNetwork;
            }

            @Override
            public void onClick(View v) {
                _routerSsid = this.selectedNetwork.SSID;
                _routerIsOpen = this.selectedNetwork.isNetworkOpen;
                displayNetworkConnectionPopUp();
            }
        }
    }
}
