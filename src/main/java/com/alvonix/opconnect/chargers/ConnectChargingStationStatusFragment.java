/*
 * Drives the first step of setting up a charger picked over Bluetooth. A background thread asks
 * the charger, through the shared BleClient, to switch its Wi-Fi hotspot on for a fixed session,
 * and the result comes back on the UI thread in onChargerHotspot. On success it scans for nearby
 * networks through a WiFiConnection that reports back to this fragment as IOnWiFiConnectionChange.
 * onWiFiScanForHotspotList then hands the list, minus the charger's own SSID, together with the
 * charger credentials to a WifiConnectionOpConnectFragment. On failure the status text offers a
 * retry, and _connectionStarted with _status keep the last state so a recreated view shows it
 * instead of starting again.
 */
package com.alvonix.opconnect.chargers;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrorex.payloads.SetWiFiAccessPointRecord;
import com.alvonix.api.data.WifiConnectionInfo;
import com.alvonix.ble.BleClient;
import com.alvonix.manager.interfaces.IOnWiFiConnectionChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.WiFiConnection;
import com.alvonix.opconnect.pay.UserChargingStation;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.util.ArrayList;

/**
 * Connects to a charger chosen over Bluetooth: asks it over Bluetooth to turn its Wi-Fi hotspot on,
 * then lists the Wi-Fi networks nearby and goes on to send the home router's credentials to the
 * charger over its hotspot (WifiConnectionOpConnectFragment).
 */
public class ConnectChargingStationStatusFragment extends Fragment implements IOnWiFiConnectionChange {
    private static final String TAG = "ConnectStationStatus";

    /**
     * Keys read in onCreate; the station name is also used as the charger hotspot's SSID, both
     * when filtering the scan list and when building the credentials passed on.
     */
    public static final String ARGUMENT_STATION_NAME = "CONNECTED_CHARGING_STATION";
    public static final String ARGUMENT_PASSWORD = "CONNECT_CHARGER_PASSWORD";

    // Seconds the charger keeps its hotspot on
    private static final int HOTSPOT_SESSION_TIME = 5 * 60;

    /**
     * Both default to empty, so a missing argument bundle or key never leaves them null before
     * they are shown, turned into a station id or compared with scanned SSIDs.
     */
    private String _stationName = "";
    private String _password = "";
    private TextView _statusText;
    private PrimaryButton _retryButton;
    /**
     * Set by connect() and kept while the fragment instance lives, so onCreateView starts the
     * Bluetooth request only the first time a view is built.
     */
    private boolean _connectionStarted = false;
    /**
     * Last status string resource, kept so a recreated view can show it again.
     */
    private int _status = R.string.connectingToBleStationPhrase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                _stationName = args.getString(ARGUMENT_STATION_NAME, "");
                _password = args.getString(ARGUMENT_PASSWORD, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            View view = inflater.inflate(R.layout.connect_charging_station_status, container, false);

            TextView name = view.findViewById(R.id.connectChargingStationName);
            name.setText(_stationName);
            _statusText = view.findViewById(R.id.connectChargingStationStatusText);

            _retryButton = view.findViewById(R.id.connectChargingStationRetryButton);
            _retryButton.setOnClickListener(v -> {
                _retryButton.onButtonClicked();
                // Retry runs the whole sequence again, starting from the Bluetooth request.
                connect();
            });

            SecondaryButton cancelButton = view.findViewById(R.id.connectChargingStationCancelButton);
            cancelButton.setOnClickListener(v -> {
                cancelButton.onButtonClicked();
                // Cancel turns off the activity spinner that connect() may have left on before
                // leaving this screen.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).disableSpinner();
                }
                MainActivity.getFragmentTabManager().popFragment();
            });

            // Connect once; when the user comes back, the last status is shown with a retry
            if (_connectionStarted) {
                // The saved status is shown with the retry button visible and enabled, whatever
                // that status was.
                showStatus(_status, true);
            } else {
                connect();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void connect() {
        // Marked before anything else, so a view recreated while the request is still running does
        // not start a second one.
        _connectionStarted = true;
        showStatus(R.string.connectingToBleStationPhrase, false);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).enableSpinner();
        }

        // The Bluetooth call runs on its own thread named ChargerHotspot, and its result is posted
        // back to the UI thread.
        new Thread(null, () -> {
            // Ask the charger over Bluetooth to turn its Wi-Fi hotspot on
            boolean hotspotOn = false;
            BleClient bleClient = MainActivity.getBleClient();
            if (bleClient != null) {
                // The station id comes from the station name through UserChargingStation; with no
                // Bluetooth client hotspotOn stays false and the failure path runs.
                int stationId = new UserChargingStation(_stationName, true).getStationId();
                // The status field of the reply decides success; the hotspot is asked for 5 * 60 =
                // 300 seconds.
                hotspotOn = bleClient.sendSetWiFiAccessPoint(stationId, SetWiFiAccessPointRecord.ENABLE_WIFI, HOTSPOT_SESSION_TIME).status;
            }
            if (!OpConnectApplication.isRelease)
                Log.d(TAG, "hotspot of " + _stationName + " on: " + hotspotOn);

            final boolean chargerHotspotOn = hotspotOn;
            FragmentActivity activity = getActivity();
            // If the fragment has been detached by now, getActivity() is null and the result is
            // dropped.
            if (activity != null) {
                activity.runOnUiThread(() -> onChargerHotspot(chargerHotspotOn));
            }
        }, "ChargerHotspot").start();
    }

    private void onChargerHotspot(boolean hotspotOn) {
        FragmentActivity activity = getActivity();
        // Checked again because the fragment can detach between posting the result and running it.
        if (activity == null) {
            return;
        }
        if (hotspotOn) {
            // Look for the home router among the networks nearby
            showStatus(R.string.searchingWiFiNetworksSentence, false);
            WiFiConnection.saveCurrentWiFiNetwork(activity);
            // Built with the charger hotspot's name and password and flagged as having no internet
            // access; here it is used only for the scan, whose results come to this fragment.
            WiFiConnection chargerConnection = new WiFiConnection(activity, _stationName, _password, WiFiConnection.NODE_HAS_NO_INTERNET_ACCESS);
            chargerConnection.registerForConnectionChanges(this);
            chargerConnection.scanForNearbyHotspots();
        } else {
            ((MainActivity) activity).disableSpinner();
            showStatus(R.string.unableToConnectChargerSentence, true);
        }
    }

    /**
     * The status is always recorded, but widgets are touched only once the view exists; retry true
     * shows and enables the button, false hides it.
     */
    private void showStatus(int status, boolean retry) {
        _status = status;
        if (_statusText != null) {
            _statusText.setText(status);
            _retryButton.setVisibility(retry ? View.VISIBLE : View.GONE);
            _retryButton.setState(retry);
        }
    }

    @Override
    public void onWiFiScanForHotspotList(ArrayList<WifiConnectionInfo> mobileHotspotList) {
        // Leave out the charger's own hotspot
        ArrayList<WifiConnectionInfo> hotspots = new ArrayList<>();
        // Example: a scan returning the charger's SSID and two home networks passes only the two
        // home networks on.
        for (WifiConnectionInfo info : mobileHotspotList) {
            if (!info.SSID.equals(_stationName)) {
                hotspots.add(info);
            }
        }

        // Credentials of the charger's hotspot, whose SSID is the station name.
        Bundle args = new Bundle();
        args.putString(VerifyNewChargerOpConnectFragment.ARGUMENT_STATION_NAME, _stationName);
        args.putString(VerifyNewChargerOpConnectFragment.ARGUMENT_SSID, _stationName);
        args.putString(VerifyNewChargerOpConnectFragment.ARGUMENT_PASSWORD, _password);

        WifiConnectionOpConnectFragment connectWifiFragment = new WifiConnectionOpConnectFragment();
        connectWifiFragment.setChargerCredentials(args);
        connectWifiFragment.setHotspots(hotspots);
        MainActivity.getFragmentTabManager().pushFragment(3, connectWifiFragment, WifiConnectionOpConnectFragment.class.getName());
    }

    @Override
    public void onWiFiConnectResult(boolean isConnected) {
        // Joining the charger's hotspot is done by WifiConnectionOpConnectFragment
    }

    @Override
    public void onWiFiScanForSsidResult(boolean isScanned) {
        // Only the list of nearby networks is asked for here
    }
}
