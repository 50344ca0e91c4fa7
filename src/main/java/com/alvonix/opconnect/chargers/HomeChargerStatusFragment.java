/*
 * Shows one home charger's live state for the station named in the "STATION_NAME" argument.
 * onCreateView inflates the layout and caches its views in fields. onResume then turns on the
 * activity spinner and calls getStationStatus, whose Retrofit callback moves to the UI thread,
 * turns the spinner off and, on HTTP 200, passes the body to changeStatus. changeStatus fills the
 * schedule and energy text and picks one of four display states from the status code, using the
 * show/hide helpers to toggle groups of views. Connect or unknown-host failures clear the
 * application's shared back-office reachability flag and broadcast the change.
 */
package com.alvonix.opconnect.chargers;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.HomeChargerRequest;
import com.alvonix.api.response.StationStatusResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeChargerStatusFragment extends Fragment {

    /**
     * Used with integer division and remainder to split a minute-of-day count into hours and
     * minutes.
     */
    private static final int MINUTES_IN_HOUR = 60;
    /**
     * Noon expressed in minutes (12 × 60); counts at or above this get the PM suffix in
     * convertMinutesOfDayTime.
     */
    private static final int PM_START_IN_MINUTES = 720;


    /**********************************************************************************************************************************************
     *  INSTANCE VARIABLES
     **********************************************************************************************************************************************/
    private String _stationName;

    /**
     * View references are filled once in onCreateView and later read by changeStatus and the
     * show/hide helpers, so those must not run before the view exists.
     */
    private TextView    _stationStatusLabel;
    private ImageView   _stationStatusImage;
    private TextView    _stationSoftwareVersionLabel;
    private TextView    _energyLabel;
    private TextView    _chargerScheduleLabel;
    private TextView    _chargerScheduleTextView;
    private TextView    _editScheduleLabel;

    /**
     * The two images flanking the energy label; they are shown only while the station is charging.
     */
    private ImageView _chargingLeftImage;
    private ImageView _chargingRightImage;
    private ImageView _editScheduleImage;
    /**
     * Shown only for the connected and charging states; each click sends the remote start request.
     */
    private PrimaryButton _chargingButton;


    /**********************************************************************************************************************************************
     *  ANDROID OVERRIDE METHODS
     **********************************************************************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any exception while inflating or looking up views is printed and null is returned, so
        // the fragment is left without a view.
        try {

            super.onCreateView(inflater, container, savedInstanceState);
            Bundle  bundle      = getArguments();

            // A missing argument bundle leaves the name as an empty string rather than null, so
            // setText and the request below always get a String.
            if (bundle != null) {
                _stationName =  bundle.getString("STATION_NAME");
            }
            else {
                _stationName    = "";
            }

            View rootView;

            rootView = inflater.inflate(R.layout.home_charger_status_fragment, container, false);
            TextView nameLabel  = rootView.findViewById(R.id.chargerStationNameLabel);
            nameLabel.setText(_stationName);

            // These lookups must succeed before changeStatus runs, because it dereferences every
            // field without null checks.
            _stationStatusLabel     = rootView.findViewById(R.id.chargerStatusLabel);
            _stationStatusImage     = rootView.findViewById(R.id.chargerStatusImage);
            _stationSoftwareVersionLabel = rootView.findViewById(R.id.chargerSoftwareVersionLabel);
            _stationSoftwareVersionLabel.append(" 1.2.3.4");

            // Charging Section

            _energyLabel            = rootView.findViewById(R.id.chargerEnergyLabel);
            _chargingLeftImage      = rootView.findViewById(R.id.energyLeftImage);
            _chargingRightImage     = rootView.findViewById(R.id.energyRightImage);

            // Charging Schedule Section

            _chargerScheduleLabel       = rootView.findViewById(R.id.chargerScheduleLabel);
            _chargerScheduleTextView    = rootView.findViewById(R.id.chargerScheduleTime);
            _editScheduleLabel          = rootView.findViewById(R.id.editScheduleLabel);
            _editScheduleImage          = rootView.findViewById(R.id.editScheduleImage);

            // Makes the image respond to taps even if the layout does not declare it clickable.
            _editScheduleImage.setClickable(true);

            // Opens the schedule editor by pushing a new ChargingScheduleFragment onto the
            // activity's tab stack, tagged with its class name.
            _editScheduleImage.setOnClickListener( view -> {

                // Launch Charging Schedule Fragment
                ChargingScheduleFragment scheduleFragment        = new ChargingScheduleFragment();
                Bundle bundle1  = new Bundle();
                bundle1.putString("STATION_NAME", _stationName);
                scheduleFragment.setArguments(bundle);
                MainActivity.getFragmentTabManager().pushFragment(scheduleFragment, ChargingScheduleFragment.class.getName());
            });

            // Enabled here so it can be tapped before the first status arrives; changeStatus later
            // enables or disables it by state.
            _chargingButton = rootView.findViewById(R.id.homeChargerChargingButton);
            _chargingButton.setEnabled(true);

            // The spinner is turned on before the request so that the disableSpinnerFromBackground
            // call in either callback turns it off again.
            _chargingButton.setOnClickListener(view11 -> {
                _chargingButton.onButtonClicked();
                if (getActivity() != null)
                    ((MainActivity) getActivity()).enableSpinner();
                requestRemoteStart(_stationName);
            });

            return rootView;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on every return to the screen, so the status is fetched again each time the fragment
     * becomes visible.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (getActivity() != null)
            ((MainActivity) getActivity()).enableSpinner();
        Bundle bundle                       = this.getArguments();

        // Unlike onCreateView, a missing bundle keeps the previous name instead of resetting it to
        // empty.
        if (bundle != null) {
            _stationName =  bundle.getString("STATION_NAME");
        }

        // The spinner enabled just above is turned off by whichever getStationStatus callback
        // runs.
        getStationStatus(_stationName);
    }

    /**********************************************************************************************************************************************
     *  HELPER METHODS
     **********************************************************************************************************************************************/

    // Requests the status of the given charging station; called from "onResume"
    private void getStationStatus(String stationName) {

        // Construct Network Request

        UserAccountService userAccountService       = new UserAccountService();
        String             userAuthorization        = userAccountService.getUserAuthorization();

        Call<StationStatusResponse> request = OpconnectApi.getOpconnectClient().StationStatus(userAuthorization, stationName, 1);

        // Asynchronous Network Request

        request.enqueue(new Callback<StationStatusResponse>() {

            @Override
            public void onResponse(Call<StationStatusResponse> call, Response<StationStatusResponse> response) {

                try {
                    // requireActivity throws IllegalStateException when the fragment is no longer
                    // attached; the outer catch logs that under the "detached" tag instead of
                    // crashing.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            int status = response.code();

                            if(!OpConnectApplication.isRelease)
                                Log.d("myStation", "StationStatus() status -->" + status);

                            // Unblock UI
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinnerFromBackground();

                            // Only HTTP 200 with a non-null body updates the screen; any other
                            // code just clears the spinner and keeps the current display.
                            if (status == 200) {
                                // Successful Request Handler
                                StationStatusResponse body = response.body();
                                if (body != null) changeStatus(body);
                            }
                        }catch (Exception ex){
                            Log.e("detached",ex.toString());
                        }
                    });
                }catch (Exception ex){
                    Log.e("detached",ex.toString());
                }

            }

            @Override
            public void onFailure(Call<StationStatusResponse> call, Throwable t) {
                // Unsuccessful Request Handler

                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            // Only a first failure of these two network kinds flips the shared
                            // flag; while it is already false, no further change events are
                            // emitted.
                            if ((t instanceof ConnectException || t instanceof UnknownHostException) && OpConnectApplication.getBackOfficeIsReachable()) {
                                OpConnectApplication.setBackOfficeIsReachable(false);
                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                            }

                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinnerFromBackground();
                        }catch (Exception ex){
                            Log.e("detached",ex.toString());
                        }
                    });
                }catch (Exception ex){
                    Log.e("detached",ex.toString());
                }

            }
        });
    }

    /**
     * Sends a home-charger request built from the station name and true, with "Android" as the
     * first argument; on HTTP 200 the button's state is set to true.
     */
    private void requestRemoteStart(String stationName) {

        UserAccountService userAccountService       = new UserAccountService();
        String             userAuthorization        = userAccountService.getUserAuthorization();

        HomeChargerRequest homeChargerStart = new HomeChargerRequest(stationName, true);
        Call<Integer> request = OpconnectApi.getOpconnectClient().StartHomeCharger("Android", userAuthorization, homeChargerStart);

        request.enqueue(new Callback<Integer>() {

            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            // The debug log reuses the StationStatus label, though this response
                            // belongs to the start request.
                            int status = response.code();

                            if(!OpConnectApplication.isRelease)
                                Log.d("myStation", "StationStatus() status -->" + status);

                            // Unblock UI
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinnerFromBackground();

                            if (status == 200) {
                                // Successful Request Handler
                                _chargingButton.setState(true);
                            }
                        }catch (Exception ex){
                            Log.e("detached",ex.toString());
                        }
                    });
                }catch (Exception ex){
                    Log.e("detached",ex.toString());
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                // Unsuccessful Request Handler

                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            // Same reachability handling as in getStationStatus, so either request
                            // can mark the back office unreachable.
                            if ((t instanceof ConnectException || t instanceof UnknownHostException) && OpConnectApplication.getBackOfficeIsReachable()) {
                                OpConnectApplication.setBackOfficeIsReachable(false);
                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                            }

                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinnerFromBackground();
                            }
                        } catch (Exception ex){
                            Log.e("detached",ex.toString());
                        }
                    });
                } catch (Exception ex){
                    Log.e("detached",ex.toString());
                }
            }
        });
    }



    /**
     * Must run on the UI thread with the fragment attached, since it reads resources, calls
     * requireActivity and changes views.
     */
    private void changeStatus(StationStatusResponse statusResponse) {

        // Default phrases

        String defaultChargingSchedule  = getString(R.string.anytimeTodayPhrase);
        String energyDrawnPhrase        = getString(R.string.noEnergyDrawnPhrase);

        // Build schedule phrase.

        List<String> chargingScheduleArray = new ArrayList<>();
        // The array must hold at least 9 entries, and 12 when the multi-day suffix is added,
        // because indices up to 11 are read below.
        Collections.addAll(chargingScheduleArray, getResources().getStringArray(R.array.chargingScheduleArray));

        // A schedule phrase is built only when both times are positive; otherwise the "anytime
        // today" default stays.
        if (statusResponse.NextStartTime > 0 && statusResponse.NextStopTime > 0) {

            String startTime  = convertMinutesOfDayTime(statusResponse.NextStartTime);
            String stopTime   = convertMinutesOfDayTime(statusResponse.NextStopTime);

            // A stop before 1440 minutes ends the same day. For example, start 1320 and stop 1410
            // give entry 0, "10:00PM", entry 2, "11:30PM".
            if (statusResponse.NextStopTime < 1440) { // 1440 = minutes in a 24 hour period
                defaultChargingSchedule = chargingScheduleArray.get(0) + " " + startTime + " " + chargingScheduleArray.get(2) + " " + stopTime;


            } else {
                // Unlike the same-day branch, no space is inserted between the start time and
                // entry 6.
                defaultChargingSchedule = chargingScheduleArray.get(4) + " " + startTime +
                        chargingScheduleArray.get(6) + " " + stopTime + " " + chargingScheduleArray.get(8);

                int days = 0;
                int stopTimeDays = statusResponse.NextStopTime;

                // Counts whole days only while strictly above 1440. For example, stop 3000 gives
                // 1560 and then 120, so days is 2 and the suffix is added; stop 2000 gives days 1
                // and no suffix.
                while(stopTimeDays > 1440) {
                    days++;
                    stopTimeDays -= 1440;
                }

                if (days > 1) {
                    defaultChargingSchedule += " " + chargingScheduleArray.get(9) + " " + days + " " + chargingScheduleArray.get(11);
                }
            }
        }

        // Set on every call, so a response without times resets any earlier schedule text to the
        // default.
        _chargerScheduleTextView.setText(defaultChargingSchedule);

        // Build energy drawn phrase.
        if (statusResponse.EnergyUsed > 0) {
            // Locale.US keeps a dot as the decimal separator on any device; for example, 7.5
            // becomes "7.50" followed by the charged phrase.
            energyDrawnPhrase = String.format(Locale.US,"%.2f", statusResponse.EnergyUsed) + " " +
                    getString(R.string.kWChargedPhrase);
        }

        _energyLabel.setText(energyDrawnPhrase);

        // Assess the stationStatus from response
        switch(statusResponse.Status) {

            // Station Available
            case 0:
                _stationStatusLabel.setText(getString(R.string.availableLabel).toUpperCase());
                _stationStatusLabel.setTextColor(Color.BLUE);
                _stationStatusLabel.setVisibility(View.VISIBLE);
                _stationStatusImage.setImageResource(R.drawable.wp_available);
                _stationStatusImage.setVisibility(View.VISIBLE);
                _stationSoftwareVersionLabel.setVisibility(View.VISIBLE);
                hideEnergyLabels();
                hideChargingButton();
                showChargingSchedule();
                break;

             // Station Connected
            case 1:
            // Statuses 1 and 6 share the connected display: purple label, start-charging text and
            // an enabled button.
            case 6:
                _stationStatusLabel.setText(getString(R.string.connectedLabel).toUpperCase());
                _stationStatusLabel.setTextColor(getResources().getColor(R.color.wp_purple, requireActivity().getTheme()));
                _stationStatusLabel.setVisibility(View.VISIBLE);
                _stationStatusImage.setImageResource(R.drawable.wp_connected);
                _stationStatusImage.setVisibility(View.VISIBLE);
                _stationSoftwareVersionLabel.setVisibility(View.GONE);
                hideEnergyLabels();
                _chargingButton.setText(getString(R.string.startChargingNowPhrase).toUpperCase());
                _chargingButton.setState(true);
                showChargingButton();
                showChargingSchedule();
                break;

            // Station Charging
            case 2:
            // Statuses 2 to 5 all show the charging display with the energy row and the
            // stop-charging button text.
            case 3:
            case 4:
            case 5:
                _stationStatusLabel.setText(getString(R.string.chargingLabel).toUpperCase());
                _stationStatusLabel.setTextColor(getResources().getColor(R.color.colorPrimary, requireActivity().getTheme()));
                _stationStatusLabel.setVisibility(View.VISIBLE);
                _stationStatusImage.setImageResource(R.drawable.wp_charging);
                _stationStatusImage.setVisibility(View.VISIBLE);
                _stationSoftwareVersionLabel.setVisibility(View.GONE);
                showEnergyLabels();
                _chargingButton.setText(getString(R.string.stopChargingPhrase).toUpperCase());
                _chargingButton.setState(true);
                showChargingButton();
                showChargingSchedule();
                break;

            // Station Error
            default:
                // Any code not listed above falls here, including negative or unknown values.
                _stationStatusLabel.setText(getString(R.string.errorLabel).toUpperCase());
                _stationStatusLabel.setTextColor(Color.RED);
                _stationStatusLabel.setVisibility(View.VISIBLE);
                _stationSoftwareVersionLabel.setVisibility(View.GONE);
                _stationStatusImage.setImageResource(R.drawable.wp_error);
                _stationStatusImage.setVisibility(View.VISIBLE);
                // The energy label is reused to show a fixed help message, while its side images
                // and the schedule and button are hidden.
                _energyLabel.setVisibility(View.VISIBLE);
                _energyLabel.setText("There is a problem with this charger.\n Please contact Acme Charging customer care for assistance");
                _chargingLeftImage.setVisibility(View.GONE);
                _chargingRightImage.setVisibility(View.GONE);
                hideChargingButton();
                hideChargingSchedule();
                break;
        }
    }

    // Method to convert the number of minutes in a day (1440) into text for the time of day
    private String convertMinutesOfDayTime(int minuteTime) {

        // Folds counts of a day or more back into 0–1439, so 1530 is handled as 90, which prints
        // "1:30AM".
        while(minuteTime >= 1440) {
            minuteTime -= 1440;
        }

        int hourTime = minuteTime / MINUTES_IN_HOUR;
        int minutes = minuteTime % MINUTES_IN_HOUR;
        String amOrPm;

        // For example, 810 gives hour 13 and minutes 30; being at least 720, the hour drops to 1,
        // giving "1:30PM".
        if (minuteTime >= PM_START_IN_MINUTES) {
            hourTime -= 12;
            amOrPm = "PM";
        } else {
            amOrPm = "AM";
        }

        // Both midnight and noon give hour 0 here; they become 12, so 30 prints "12:30AM" and 720
        // prints "12:00PM".
        if (hourTime == 0) {
            hourTime = 12;
        }

        // %02d pads single-digit minutes, so 545 prints "9:05AM".
        return String.format(Locale.US,"%d:%02d%s", hourTime, minutes, amOrPm);
    }

    // GUI methods for Show, Hide and Adjust the visibility of elements in this fragment.
    private void hideEnergyLabels() {
        // GONE rather than INVISIBLE, so the hidden views take no layout space.
        _energyLabel.setVisibility(View.GONE);
        _chargingLeftImage.setVisibility(View.GONE);
        _chargingRightImage.setVisibility(View.GONE);
    }

    private void showEnergyLabels() {
        _energyLabel.setVisibility(View.VISIBLE);
        _chargingLeftImage.setVisibility(View.VISIBLE);
        _chargingRightImage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides all four schedule views together so that the label, the text and the edit control
     * never appear separately.
     */
    private void hideChargingSchedule() {
        _chargerScheduleLabel.setVisibility(View.GONE);
        _chargerScheduleTextView.setVisibility(View.GONE);
        _editScheduleImage.setVisibility(View.GONE);
        _editScheduleLabel.setVisibility(View.GONE);
    }

    private void showChargingSchedule() {
        _chargerScheduleLabel.setVisibility(View.VISIBLE);
        _chargerScheduleTextView.setVisibility(View.VISIBLE);
        _editScheduleImage.setVisibility(View.VISIBLE);
        _editScheduleLabel.setVisibility(View.VISIBLE);
    }

    private void hideChargingButton() {
        // Disabling as well as hiding means a hidden button cannot fire requestRemoteStart.
        _chargingButton.setVisibility(View.GONE);
        _chargingButton.setEnabled(false);
    }

    private void showChargingButton() {
        _chargingButton.setVisibility(View.VISIBLE);
        _chargingButton.setEnabled(true);
    }
}
