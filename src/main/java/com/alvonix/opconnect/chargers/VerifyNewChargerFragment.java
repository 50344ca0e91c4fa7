/*
 * Walks the user through confirming that a nearby charger is the one being added, or asking its
 * owner for access, depending on the auth code in the fragment arguments. onCreateView reads the
 * arguments and wires the single button, and onResume copies the auth code into _buttonOperation
 * and sets the text for that case. For codes 1 and 2 a click scans for the charger's SSID, the
 * scan callback connects to it, and the connect callback asks the charger for its system info and
 * compares the serial number. A match switches _buttonOperation to SERIAL_NUMBER_MATCH so the next
 * click opens WifiConnectionFragment; code 4 instead sends an access request.
 */
package com.alvonix.opconnect.chargers;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.WattagePointApi;
import com.alvonix.api.data.WifiConnectionInfo;
import com.alvonix.api.response.SystemInfoResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.manager.interfaces.IOnWiFiConnectionChange;
import com.alvonix.opconnect.BackOfficeReachableMonitor;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.WiFiConnection;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements IOnWiFiConnectionChange so WiFiConnection can report scan and connect results back;
 * the fragment registers itself only when a code 1 or 2 click starts a scan.
 */
public class VerifyNewChargerFragment extends Fragment implements IOnWiFiConnectionChange {

    /**
     * Keys into getArguments(); after a serial match the same bundle is handed unchanged to
     * WifiConnectionFragment, so these keys travel on with it.
     */
    public static final String ARGUMENT_STATION_NAME = "STATION_NAME";
    public static final String ARGUMENT_SERIAL = "SERIAL";
    public static final String ARGUMENT_SSID = "SSID";
    public static final String ARGUMENT_PASSWORD = "PASSWORD";
    public static final String ARGUMENT_AUTH_CODE = "AUTH_CODE";

    /**
     * Button operation reached only after the charger's reported serial equals the expected one;
     * it lies outside the auth codes 1, 2, 4 and 5 that onResume handles, so the click handler can
     * tell this state apart from them.
     */
    private static final int SERIAL_NUMBER_MATCH = 100;

    /**
     * Built in onResume only for codes 1, 2 and 4, and only when SSID, password and activity are
     * all present; otherwise it stays null and a code 1 or 2 click stops at once.
     */
    private WiFiConnection _wifiConnection;
    private Bundle _args = null;
    private String _stationName;
    private String _serialNumber;
    private TextView _serialNumberText;
    private TextView _bottomTextBlock;
    private TextView _upperTextBlock;
    private PrimaryButton _verifyChargerButton;
    /**
     * Starts as the auth code copied in onResume and becomes SERIAL_NUMBER_MATCH after a matching
     * system info response; the click handler branches on it.
     */
    private int _buttonOperation;
    private boolean _apiInProgress = false; // Prevents launching multiple system info requests at once

    /**
     * Creates the verify new charger view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is printed and the method falls through to return null,
        // leaving the fragment without a view.
        try {
            super.onCreateView(inflater, container, savedInstanceState);

            // Get any arguments if there are some
            _args = getArguments();

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.verify_new_charger_fragment, container, false);

            // Station name label
            TextView label = view.findViewById(R.id.verifyNewChargerLabel);

            // Set the station name label at the top of the screen
            if (_args != null) {
                // Kept in _stationName as well, because requestAccess sends it as the station to
                // ask about.
                _stationName = _args.getString(ARGUMENT_STATION_NAME);
                label.setText(_stationName);
            }

            _upperTextBlock = view.findViewById(R.id.verifyUpperBlockText);
            _serialNumberText = view.findViewById(R.id.verifyNewChargerSerialNumber);
            _bottomTextBlock = view.findViewById(R.id.verifyLowerBlockText);

            // Verify button
            _verifyChargerButton = view.findViewById(R.id.verifyButton);
            // The click shows the spinner before branching; later steps such as the network
            // callbacks and failure toasts hide it again.
            _verifyChargerButton.setOnClickListener(clickedView -> {
                _verifyChargerButton.onButtonClicked();

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }

                // Codes 1 and 2 both mean a new charger; the click starts the chain scan, then
                // connect, then system info, which ends in onWiFiConnectResult.
                if(_buttonOperation == 1 ||
                   _buttonOperation == 2) {
                    // No connection object means the arguments lacked an SSID or password, so the
                    // click is undone: spinner hidden and button state set back to true.
                    if (_wifiConnection == null) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).disableSpinner();
                        }
                        _verifyChargerButton.setState(true);
                        return;
                    }

                    // Register for connection changes
                    // This allows us to get scan changes
                    _wifiConnection.registerForConnectionChanges(VerifyNewChargerFragment.this);

                    // Get the WiFi SSID for the connection
                    String ssid = _args.getString(ARGUMENT_SSID);

                    if(!OpConnectApplication.isRelease) Log.d("@@@", "Scanning for Home Charger [" + ssid + "]");

                    // Start scanning for the SSID
                    _wifiConnection.scanForSsid();
                }
                else if(_buttonOperation == 4) {
                    // Code 4 means the charger already belongs to an account, so the click asks
                    // its owner for access instead of scanning.
                    requestAccess();
                }
                else if(_buttonOperation == SERIAL_NUMBER_MATCH) {
                    // Move on to the WiFi connection screen
                    WifiConnectionFragment fragment = new WifiConnectionFragment();
                    // The next screen receives the same argument bundle this one got, SSID and
                    // password included.
                    if (_args != null) fragment.setArguments(_args);
                    MainActivity.getFragmentTabManager().pushFragment(3, fragment, WifiConnectionFragment.class.getName());
                }
            });

            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on every resume, so _buttonOperation is reset to the auth code each time and a
     * SERIAL_NUMBER_MATCH state does not outlast the fragment being resumed again; a fresh
     * WiFiConnection is built too.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            if(_args != null) {
                // Bundle.getInt returns 0 when the key is absent, which matches none of the codes,
                // so only _buttonOperation is set and the text stays as inflated.
                final int authCode = _args.getInt(ARGUMENT_AUTH_CODE);
                _buttonOperation = authCode;

                if(authCode == 1 ||
                   authCode == 2 ||
                   authCode == 4) {

                    // Get the WiFi SSID and password for the connection
                    String ssid = _args.getString(ARGUMENT_SSID);
                    String password = _args.getString(ARGUMENT_PASSWORD);

                    if(ssid != null && password != null && getActivity() != null) {
                        // Setup our WiFi Connection for changing to the new charger's WiFi hotspot
                        WiFiConnection.saveCurrentWiFiNetwork(getActivity());
                        _wifiConnection = new WiFiConnection(getActivity(), ssid, password, 32);
                    }
                }

                if(authCode == 1 ||
                   authCode == 2) {

                    // New charger
                    _upperTextBlock.setText(getString(R.string.verifySerialNumberSentence));
                    // This is the value the charger's reported serial is compared against in
                    // onWiFiConnectResult; it is only set for codes 1 and 2.
                    _serialNumber = _args.getString(ARGUMENT_SERIAL);
                    _serialNumberText.setVisibility(View.VISIBLE);
                    _serialNumberText.setText(_serialNumber);
                    _bottomTextBlock.setText(getString(R.string.makeSureChargerPoweredToValidateSentence));
                    _verifyChargerButton.setText(getString(R.string.validateSerialNumberPhrase));
                }
                else if(authCode == 4) {
                    // Charger already connected to account
                    _upperTextBlock.setText(getString(R.string.chargerAlreadyConnectedToAccountSentence));
                    // INVISIBLE rather than GONE keeps the serial field's space in the layout, so
                    // the text blocks do not move.
                    _serialNumberText.setVisibility(View.INVISIBLE);
                    _bottomTextBlock.setText(getString(R.string.requestAccessToChargerSentence));
                    _verifyChargerButton.setText(getString(R.string.requestAccessChargerPhrase));
                }
                else if(authCode == 5) {
                    if (getActivity() != null) {
                        MainActivity.displayProblemToast(getActivity().getBaseContext(), getString(R.string.ownerHasBlockedSentence));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the charger's owner for access to the station
     */
    private void requestAccess() {
        // Get the user's authorization header
        String tokenFuture = new UserAccountService().getUserAuthorization();
        // The request carries the user's authorization header and the station name read in
        // onCreateView; both callbacks move their work onto the UI thread through runOnUiThread.
        Call<Integer> call = OpconnectApi.getOpconnectClient().RequestAccess(tokenFuture, _stationName);
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                try {
                    // requireActivity throws when the fragment is no longer attached to an
                    // activity; the outer catch logs that under "detached" instead of letting it
                    // escape the callback.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                            int status = response.code();
                            if(!OpConnectApplication.isRelease) Log.d("validateCharger", "requestAccess() status -->" + status);

                            // Only HTTP 200 shows the owner-notified toast; any other status just
                            // hides the spinner and sets the button state back.
                            if (status == 200) {
                                if (getActivity() != null) {
                                    MainActivity.displayProblemToast(getActivity().getBaseContext(), getString(R.string.ownerHasBeenNotifiedSentence));
                                }
                            }
                            _verifyChargerButton.setState(true);
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception e) {
                    Log.e("detached", e.toString());
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            // Only connection and unknown-host failures are logged, and only in
                            // non-release builds; every failure still hides the spinner and sets
                            // the button state back.
                            if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                if(!OpConnectApplication.isRelease) Log.d("validateCharger", "onFailure() -->" + t.getLocalizedMessage());
                            }
                            _verifyChargerButton.setState(true);
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception e) {
                    Log.e("detached", e.toString());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When the user's phone has connected or disconnected to a WiFi hotspot
     */
    @Override
    public void onWiFiConnectResult(boolean isConnected) {
        // Acts on a connect report only while no system info call is pending; a repeat report
        // during the call is dropped by _apiInProgress, and a failed connection takes the else
        // branch.
        if(isConnected && !_apiInProgress) {
            _apiInProgress = true;

            // Connected to the charger's hotspot, now we call the api and lets see what's up.
            Call<SystemInfoResponse> call = WattagePointApi.getWattagePointClient().getSystemInfo();
            call.enqueue(new Callback<SystemInfoResponse>() {
                @Override
                public void onResponse(Call<SystemInfoResponse> call, Response<SystemInfoResponse> response) {
                    try {
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).disableSpinner();
                                }

                                int status = response.code();
                                if(!OpConnectApplication.isRelease) Log.d("validateCharger", "status -->" + status);

                                // A non-200 status or an empty body changes nothing on screen; the
                                // button state and _apiInProgress are still reset below.
                                if (status == 200) {
                                    SystemInfoResponse info = response.body();

                                    if (info != null) {
                                        String serialNumber = info.serialNumber;
                                        // The comparison ignores case, so a reported "ab12"
                                        // matches an expected "AB12".
                                        if (serialNumber.equalsIgnoreCase(_serialNumber)) {
                                            // Serial numbers match!
                                            _buttonOperation = SERIAL_NUMBER_MATCH;
                                            _bottomTextBlock.setText(getString(R.string.verifySerialNumberAndConnectSentence));
                                            _bottomTextBlock.setVisibility(View.VISIBLE);
                                            _verifyChargerButton.setText(getString(R.string.serialNumberMatchSentence));
                                        } else if (getActivity() != null) {
                                            // Serial number scan mismatch
                                            String problem = getString(R.string.serialNumberScanMismatchSentence);
                                            MainActivity.displayProblemToast(getActivity().getBaseContext(), problem);
                                            if(!OpConnectApplication.isRelease) Log.d("validateCharger", problem);
                                        }
                                    }
                                }
                                _verifyChargerButton.setState(true);
                                // Cleared inside the UI runnable, after the result has been shown,
                                // so a further connect report can start a new call.
                                _apiInProgress = false;
                            } catch (Exception e) {
                                Log.e("detached", e.toString());
                            }
                        });
                    } catch (Exception e) {
                        Log.e("detached", e.toString());
                    }
                }

                @Override
                public void onFailure(Call<SystemInfoResponse> call, Throwable t) {
                    try {
                        requireActivity().runOnUiThread(() -> {
                            try {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).disableSpinner();
                                }
                                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                    if(!OpConnectApplication.isRelease) Log.d("validateCharger", "onFailure() -->" + t.getLocalizedMessage());
                                }
                                _verifyChargerButton.setState(true);
                                _apiInProgress = false;
                            } catch (Exception e) {
                                Log.e("detached", e.toString());
                            }
                        });
                    } catch (Exception e) {
                        Log.e("detached", e.toString());
                    }
                }
            });
        }
        else if(!isConnected) {
            // Resumes the back-office monitor that onWiFiScanForSsidResult paused before calling
            // connect().
            BackOfficeReachableMonitor.resumeMonitor();

            // Failed to connect
            String problem = getString(R.string.unableToConnectChargerSentence);

            if(!OpConnectApplication.isRelease) Log.d("validateCharger", problem);

            if (getActivity() != null) {
                MainActivity.displayProblemToast(getActivity().getBaseContext(), problem);
            }

            if (getActivity() != null) {
                ((MainActivity) getActivity()).disableSpinner();
            }
        }
    }

    /**
     * When a scan for ssid or ssids has completed
     */
    @Override
    public void onWiFiScanForSsidResult(boolean isScanned) {
        // The monitor is paused before connect(), and the connect outcome arrives later in
        // onWiFiConnectResult.
        if(isScanned) {
            BackOfficeReachableMonitor.pauseMonitor();
            _wifiConnection.connect();
        }
        else {
            // A failed scan resumes the monitor, shows a toast and hides the spinner.
            BackOfficeReachableMonitor.resumeMonitor();

            // Failed to scan homecharger
            String problem = getString(R.string.unableToScanChargerSentence);

            if(!OpConnectApplication.isRelease) Log.d("validateCharger", problem);

            if (getActivity() != null) {
                MainActivity.displayProblemToast(getActivity().getBaseContext(), problem);
            }

            if (getActivity() != null) {
                ((MainActivity) getActivity()).disableSpinner();
            }
        }
    }

    /**
     * This fragment scans for one SSID rather than a hotspot list, so this callback has nothing to
     * do.
     */
    @Override
    public void onWiFiScanForHotspotList(ArrayList<WifiConnectionInfo> mobileHotspotList) { }
}
