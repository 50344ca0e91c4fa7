/*
 * Lets the user view and edit a charging station's schedule. It has a weekday window and a weekend
 * window, and each is either anytime or a start and stop time picked from a shared list of time
 * labels. On creation it reads the station name and first-setup flag from the arguments and wires
 * the spinners and anytime radio buttons so that list position 0 and the radio button stay in
 * step. It then asks the back office for the stored schedule and turns the reply's minute-of-day
 * values, rounded to the nearest half hour, into labels to select. Save turns the labels back into
 * minutes of day, checks each window and sends the schedule; a 200 reply leaves the screen the
 * same way Cancel does. Each network callback is posted to the UI thread and logs, rather than
 * crashes, if the fragment has lost its activity.
 */
package com.alvonix.opconnect.chargers;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.StationScheduledTimeRequest;
import com.alvonix.api.response.StationScheduledTimeResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;
import com.alvonix.opconnect.ui_extension.SpinnerStringListAdapter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargingScheduleFragment extends Fragment {

    /**
     * Tag for the status and failure logs, which are written only when
     * OpConnectApplication.isRelease is false.
     */
    private static final String TAG = "schFrag";
    
    /**
     * Minutes per hour; all minute-of-day arithmetic below is built from it, so 12 * MIN_IN_HR =
     * 720 is noon and 23 * MIN_IN_HR + MIN_IN_HR / 2 = 1410 is 11:30PM.
     */
    private static final int MIN_IN_HR = 60;
    
    /**
     * Start and stop pickers for each window. All four share one adapter, so a given position
     * names the same label in each, and the listeners treat position 0 as the anytime choice.
     */
    private Spinner _weekdayStartSpinner        = null;
    private Spinner _weekdayStopSpinner         = null;
    private Spinner _weekendStartSpinner        = null;
    private Spinner _weekendStopSpinner         = null;

    /**
     * Checked when the matching window has no time limit. Checking it resets both spinners to
     * position 0, and moving either spinner off 0 unchecks it.
     */
    private RadioButton _weekdayAnytimeRadioButton = null;
    private RadioButton _weekendAnytimeRadioButton = null;

    /**
     * Set from the STATION_FIRST_SETUP argument; it picks where Cancel and a successful Save
     * navigate to.
     */
    private boolean _firstSetUp = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Any exception while building the view is printed, and the method falls through to return
        // null, leaving the fragment without a view.
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            String stationName = "";
            Bundle extras = getArguments();
            // With no arguments the name stays empty and _firstSetUp keeps its false default, so
            // the load request goes out for an empty station name.
            if (extras != null) {
                stationName = extras.getString("STATION_NAME");
                _firstSetUp = extras.getBoolean("STATION_FIRST_SETUP");
            }
            final View rootView = inflater.inflate(R.layout.charging_schedule_fragment, container, false);
            ((TextView) rootView.findViewById(R.id.chargingStationScheduleName)).setText(stationName);

            final PrimaryButton saveButton = rootView.findViewById(R.id.chargingStationScheduleSaveButton);
            // Effectively final copy for the Save lambda, which cannot capture the reassigned
            // stationName.
            final String station = stationName;
            saveButton.setOnClickListener((v) -> {

                saveButton.onButtonClicked();

                final StationScheduledTimeRequest scheduledTime = new StationScheduledTimeRequest(station);
                // Set to 1 by either window's failed check. Both windows are always checked, so
                // there can be one dialog per bad window, and nothing is sent unless both pass.
                int flag = 0;
                // An anytime window sends only the flag; its spinners sit at position 0 and are
                // neither parsed nor validated.
                if (_weekdayAnytimeRadioButton.isChecked()) {
                    scheduledTime.setWeekdaySchedule(true);
                } else {
                    scheduledTime.setWeekdaySchedule(false);
                    // Passes the not-anytime flag, then the two labels converted to minutes of
                    // day, e.g. 6:00AM and 9:30PM become 360 and 1290.
                    scheduledTime.setWeekdaySchedule(
                            parseSpinnerTimeIntoMinutesOfDay((String) _weekdayStartSpinner.getSelectedItem()),
                            parseSpinnerTimeIntoMinutesOfDay((String) _weekdayStopSpinner.getSelectedItem()));
                    if (isBadRequest(_weekdayStartSpinner, _weekdayStopSpinner, getString(R.string.weekdaysSchedulePhrase))) {
                        flag = 1;
                    }
                }
                // The weekend window gets the same handling, with the weekend phrase named in any
                // error dialog.
                if (_weekendAnytimeRadioButton.isChecked()) {
                    scheduledTime.setWeekendSchedule(true);
                } else {
                    scheduledTime.setWeekendSchedule(false);
                    scheduledTime.setWeekendSchedule(
                            parseSpinnerTimeIntoMinutesOfDay((String) _weekendStartSpinner.getSelectedItem()),
                            parseSpinnerTimeIntoMinutesOfDay((String) _weekendStopSpinner.getSelectedItem()));
                    if (isBadRequest(_weekendStartSpinner, _weekendStopSpinner, getString(R.string.weekendsSchedulePhrase))) {
                        flag = 1;
                    }
                }
                if (flag == 0) {
                    // The qualified this is the fragment, not the click listener; sendSchedule
                    // shows the loading indicator and sends the request.
                    ChargingScheduleFragment.this.sendSchedule(scheduledTime, rootView);
                }
            });

            _weekdayStartSpinner = rootView.findViewById(R.id.chargingScheduleWeekdayStartHourSpinner);
            _weekdayStopSpinner = rootView.findViewById(R.id.chargingScheduleWeekdayStopHourSpinner);
            // Labels come from the charging_schedule_time_array resource, and the Save check
            // compares their positions as if the list runs in time order.
            ArrayList<String> times = new ArrayList<>();
            Collections.addAll(times, getResources().getStringArray(R.array.charging_schedule_time_array));

            // One adapter serves all four spinners, and the load path relies on this when it looks
            // up a label's position through any of them.
            SpinnerStringListAdapter spinnerStringListAdapter =
                    new SpinnerStringListAdapter(requireContext(), times);

            _weekdayStartSpinner.setAdapter(spinnerStringListAdapter);
            _weekdayStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Moving the start off position 0 leaves anytime, and a stop still at 0 is
                    // pushed to position 1 so the pair never mixes anytime with a real time.
                    // Selecting 0 sends the stop back to 0 and rechecks anytime.
                    if (position != 0) {
                        _weekdayAnytimeRadioButton.setChecked(false);
                        if (_weekdayStopSpinner.getSelectedItemPosition() == 0) {
                            _weekdayStopSpinner.setSelection(1);
                        }
                    } else {
                        _weekdayStopSpinner.setSelection(0);
                        _weekdayAnytimeRadioButton.setChecked(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            _weekdayStopSpinner.setAdapter(spinnerStringListAdapter);
            _weekdayStopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Mirror of the start listener: the stop leaving 0 pulls the start to position
                    // 1 if needed, and the stop returning to 0 brings the start back to 0.
                    if (position != 0) {
                        _weekdayAnytimeRadioButton.setChecked(false);
                        if (_weekdayStartSpinner.getSelectedItemPosition() == 0) {
                            _weekdayStartSpinner.setSelection(1);
                        }
                    } else {
                        _weekdayStartSpinner.setSelection(0);
                        _weekdayAnytimeRadioButton.setChecked(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The radio field is first assigned here, after the spinner listeners that read it
            // were attached. It starts checked until the loaded schedule says otherwise.
            _weekdayAnytimeRadioButton = rootView.findViewById(R.id.chargingScheduleWeekdayAnytimeButton);
            _weekdayAnytimeRadioButton.setChecked(true);
            // Clicking anytime clears both times by selecting position 0, and the spinner
            // listeners answer by keeping the radio checked.
            _weekdayAnytimeRadioButton.setOnClickListener((v) -> {
                _weekdayStartSpinner.setSelection(0);
                _weekdayStopSpinner.setSelection(0);
            });

            _weekendStartSpinner = rootView.findViewById(R.id.chargingScheduleWeekendStartHourSpinner);
            _weekendStopSpinner = rootView.findViewById(R.id.chargingScheduleWeekendStopHourSpinner);
            _weekendStartSpinner.setAdapter(spinnerStringListAdapter);
            // The weekend spinners repeat the weekday rules. Leaving position 0 unchecks anytime
            // and moves the partner off 0, and returning to 0 resets the partner and checks
            // anytime.
            _weekendStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        _weekendAnytimeRadioButton.setChecked(false);
                        if (_weekendStopSpinner.getSelectedItemPosition() == 0) {
                            _weekendStopSpinner.setSelection(1);
                        }
                    } else {
                        _weekendStopSpinner.setSelection(0);
                        _weekendAnytimeRadioButton.setChecked(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            _weekendStopSpinner.setAdapter(spinnerStringListAdapter);
            _weekendStopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        _weekendAnytimeRadioButton.setChecked(false);
                        if (_weekendStartSpinner.getSelectedItemPosition() == 0) {
                            _weekendStartSpinner.setSelection(1);
                        }
                    } else {
                        _weekendStartSpinner.setSelection(0);
                        _weekendAnytimeRadioButton.setChecked(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            _weekendAnytimeRadioButton = rootView.findViewById(R.id.chargingScheduleWeekendAnytimeButton);
            _weekendAnytimeRadioButton.setChecked(true);
            // Same reset as the weekday radio: both weekend spinners go back to position 0.
            _weekendAnytimeRadioButton.setOnClickListener((v) -> {
                _weekendStartSpinner.setSelection(0);
                _weekendStopSpinner.setSelection(0);
            });

            final SecondaryButton cancelButton = rootView.findViewById(R.id.chargingScheduleCancelButton);
            // Copy of the flag taken for the Cancel lambda. The field is not changed after the
            // arguments are read, so this matches what sendSchedule reads later.
            final boolean firstSetUp = _firstSetUp;
            cancelButton.setOnClickListener((v) -> {

                cancelButton.onButtonClicked();

                // A normal edit just pops this screen; during first setup the back stack is
                // unwound to the named MyChargingStationsFragment instead.
                if (!firstSetUp) {
                    MainActivity.getFragmentTabManager().popFragment();
                } else {
                    MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3,
                                            MyChargingStationsFragment.class.getName());
                }
            });

            // The load starts only after every view and listener is in place, because the reply
            // writes straight into these spinners and radio buttons.
            requestSchedule(stationName, rootView);
            return rootView;

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true, and shows a dialog naming the day phrase, when a window's stop does not come
     * after its start. The check runs only when both labels end in the same AM or PM suffix, and
     * then compares list positions. So 9:00AM to 8:00AM is rejected, as is an equal start and
     * stop, while a PM start with an AM stop, such as 9:00PM to 6:00AM, passes unchecked.
     */
    private boolean isBadRequest(Spinner startSpinner, Spinner stopSpinner, String day) {

        boolean isBad = false;
        String start = (String) startSpinner.getSelectedItem();
        String stop = (String) stopSpinner.getSelectedItem();

        // Positions, not parsed minutes, are compared, so a later position counts as a later time.
        int startIndex = startSpinner.getSelectedItemPosition();
        int stopIndex = stopSpinner.getSelectedItemPosition();

        // Labels are upper-cased first, so a lower-case am or pm suffix is matched too.
        if((start.toUpperCase().endsWith("AM") && stop.toUpperCase().endsWith("AM")) ||
            start.toUpperCase().endsWith("PM") && stop.toUpperCase().endsWith("PM")) {
            if(startIndex >= stopIndex) {
                isBad = true;
                new AlertDialog.Builder(getActivity()).setMessage(
                        "The start and stop times selected for " +
                                day + " is not allowed.  Please change them.  Then press Save again.")
                        .setPositiveButton("OK", null).show();
            }
        }
        return isBad;
    }

    /**
     * Turns a minute of the day into a spinner label on the half-hour grid. It splits off PM at
     * 720, keeps hours 1 to 12, and rounds minutes below 15 down to :00, 15 to 44 to :30, and 45
     * or more up to the next hour. Examples: 0 gives 12:00AM, 705 (11:45) rolls to 12:00PM, 765
     * gives 1:00PM and 810 gives 1:30PM.
     */
    private String parseMinutesOfDayIntoSpinnerTime(final int minutesOfDay) {
        // Values from 1410 up are capped at the last slot. Without this, 1425 (23:45) would round
        // up to hour 12 and the code below would label it 12:00PM.
        if (minutesOfDay >= 23 * MIN_IN_HR + MIN_IN_HR / 2) {
            return "11:30PM";
        }
        int minutes = minutesOfDay;
        String amPm = "AM";
        if (minutes >= 12 * MIN_IN_HR) {
            minutes -= 12 * MIN_IN_HR;
            amPm = "PM";
        }
        int hours = minutes / MIN_IN_HR;
        minutes = minutes % MIN_IN_HR;
        // Hour 0 in either half is shown as 12, so 0 is 12:00AM and 720 is 12:00PM.
        if (hours == 0) {
            hours = 12;
        }
        // round the minutes to the nearest half hour
        if (minutes >= 0 && minutes < MIN_IN_HR / 4) {
            minutes = 0;
        }
        if (minutes >= MIN_IN_HR / 4 && minutes < 3 * MIN_IN_HR / 4) {
            minutes = MIN_IN_HR / 2;
        }
        // Rounding up adds an hour. Reaching 12 switches to PM, as for 11:45AM, and passing 12
        // wraps to 1, so 12:45PM becomes 1:00PM and 12:45AM becomes 1:00AM.
        if (minutes >= 3 * MIN_IN_HR / 4) {
            minutes = 0;
            hours++;
            if (hours == 12) {
                amPm = "PM";
            }
            if (hours > 12) {
                hours = 1;
            }
        }
        // Minutes are padded to two digits, so 0 prints as 00, giving 6:00AM rather than 6:0AM.
        String minutesText = "" + minutes;
        if (minutesText.length() == 1) {
            minutesText = "0" + minutesText;
        }
        return hours + ":" + minutesText + amPm;
    }

    /**
     * Inverse of the method above: it finds the AM or PM marker in either case, adds 720 for PM,
     * then adds the hour and minutes written before the marker. Hour 12 adds nothing, so 12:30AM
     * is 30 and 12:30PM is 750, while 1:30PM is 720 + 60 + 30 = 810. Text with no marker yields 0.
     * Text whose part before the marker does not split into exactly two pieces at colons keeps
     * only the PM offset, and non-numeric pieces make Integer.parseInt throw.
     */
    private int parseSpinnerTimeIntoMinutesOfDay(final String timeAndAmPmText) {

        int am_pm_index = -1;
        int minutesOfDay = 0;
        // PM is tested before AM, so the PM offset applies whenever a PM marker appears anywhere
        // in the text.
        if (timeAndAmPmText.contains("PM") || timeAndAmPmText.contains("pm")) {
            minutesOfDay = 12 * MIN_IN_HR;
            am_pm_index = timeAndAmPmText.indexOf("PM");
            if (am_pm_index == -1) {
                am_pm_index = timeAndAmPmText.indexOf("pm");
            }
        } else if (timeAndAmPmText.contains("AM") || timeAndAmPmText.contains("am")) {
            am_pm_index = timeAndAmPmText.indexOf("AM");
            if (am_pm_index == -1) {
                am_pm_index = timeAndAmPmText.indexOf("am");
            }
        }
        if (am_pm_index != -1) {
            String[] array = timeAndAmPmText.substring(0, am_pm_index).split(":");
            if (array.length == 2) {
                int hours = Integer.parseInt(array[0].trim());
                int minutes = Integer.parseInt(array[1].trim());
                // Hours outside 1 to 11, including 12 and 0, add nothing, which is what maps 12 to
                // the start of its half of the day.
                if (hours >= 1 && hours <= 11) {
                    minutesOfDay += hours * MIN_IN_HR;
                }
                // Minutes outside 1 to 59 are ignored, e.g. 9:75AM reads as 540.
                if (minutes >= 1 && minutes <= 59) {
                    minutesOfDay += minutes;
                }
            }
        }
        return minutesOfDay;
    }

    /**
     * Fetches the stored schedule for the station and copies it into the controls. The activity's
     * loading indicator is shown before the call and hidden once a reply or failure has been
     * handled on the UI thread.
     */
    private void requestSchedule(String stationName, final View rootView) {

        String authorization = new UserAccountService().getUserAuthorization();
        Call<StationScheduledTimeResponse> call = OpconnectApi.getOpconnectClient()
                .RetrieveStationSchedule(authorization, stationName);

        MainActivity mainActivity = ((MainActivity)getActivity());

        if(mainActivity != null) {
            mainActivity.enableSpinner();
        }

        call.enqueue(new Callback<StationScheduledTimeResponse>() {
            @Override
            public void onResponse(Call<StationScheduledTimeResponse> call, final Response<StationScheduledTimeResponse> response) {
                try {
                    // The reply is posted to the UI thread before any view is touched.
                    // requireActivity throws if the fragment is no longer attached, and that is
                    // caught and logged as detached.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            int status = response.code();
                            if (!OpConnectApplication.isRelease) {
                                Log.d(TAG, "retrieveSchedule() status -->" + status);
                            }
                            if (status == 200) {
                                StationScheduledTimeResponse res = response.body();
                                if (res != null) {
                                    // The not-received notice appears only for a schedule that is
                                    // initialized but flagged as not received.
                                    if (!res.Received && res.Initialized) {
                                        rootView.findViewById(R.id.chargingScheduleNotReceived).setVisibility(View.VISIBLE);
                                    }
                                    // An anytime window resets both spinners to 0; otherwise each
                                    // time is turned into a label and selected by its position in
                                    // the shared adapter.
                                    if (res.Weekdays.Anytime) {
                                        _weekdayAnytimeRadioButton.setChecked(true);
                                        _weekdayStartSpinner.setSelection(0);
                                        _weekdayStopSpinner.setSelection(0);
                                    } else {
                                        _weekdayAnytimeRadioButton.setChecked(false);
                                        // StartTime is rounded to the nearest half hour before
                                        // lookup, e.g. 375 (6:15) becomes 6:30AM.
                                        String str = parseMinutesOfDayIntoSpinnerTime(res.Weekdays.StartTime);
                                        ArrayAdapter myAdap = (ArrayAdapter) _weekdayStartSpinner.getAdapter(); //cast to an ArrayAdapter
                                        // getPosition gives -1 for a label not in the list. Any
                                        // exception from the lookup or selection is only logged,
                                        // so the remaining spinners are still set.
                                        try {
                                            _weekdayStartSpinner.setSelection(myAdap.getPosition(str));
                                        }catch (Exception ex){
                                            Log.e("@@@",ex.getMessage());
                                        }
                                        str = parseMinutesOfDayIntoSpinnerTime(res.Weekdays.StopTime);
                                        myAdap = (ArrayAdapter) _weekdayStopSpinner.getAdapter(); //cast to an ArrayAdapter
                                        try {
                                            _weekdayStopSpinner.setSelection(myAdap.getPosition(str));
                                        }catch (Exception ex){
                                            Log.e("@@@",ex.getMessage());
                                        }
                                    }
                                    // The weekend window is restored by the same steps as the
                                    // weekday one.
                                    if (res.Weekends.Anytime) {
                                        _weekendAnytimeRadioButton.setChecked(true);
                                        _weekendStartSpinner.setSelection(0);
                                        _weekendStopSpinner.setSelection(0);
                                    } else {
                                        _weekendAnytimeRadioButton.setChecked(false);
                                        String str = parseMinutesOfDayIntoSpinnerTime(res.Weekends.StartTime);
                                        ArrayAdapter myAdap = (ArrayAdapter) _weekendStartSpinner.getAdapter(); //cast to an ArrayAdapter
                                        try {
                                            _weekendStartSpinner.setSelection(myAdap.getPosition(str));
                                        }catch (Exception ex){
                                            Log.e("@@@",ex.getMessage());
                                        }

                                        str = parseMinutesOfDayIntoSpinnerTime(res.Weekends.StopTime);
                                        myAdap = (ArrayAdapter) _weekendStopSpinner.getAdapter(); //cast to an ArrayAdapter
                                        try {
                                            _weekendStopSpinner.setSelection(myAdap.getPosition(str));
                                        }catch (Exception ex){
                                            Log.e("@@@",ex.getMessage());
                                        }
                                    }
                                }
                            }
                            // remove spinner
                            MainActivity mainActivity = ((MainActivity)getActivity());
                            // Reached for any status, so a non-200 reply leaves the controls as
                            // created but still hides the indicator.
                            if(mainActivity != null) {
                                mainActivity.disableSpinner();
                            }

                        }catch(Exception e){
                            Log.e("detached",e.toString());
                        }
                    });
                }catch(Exception e) {
                    Log.e("detached",e.toString());
                }
            }

            @Override
            public void onFailure(Call<StationScheduledTimeResponse> call, final Throwable t) {
                try {
                    // Failures also move to the UI thread, and detachment is caught in the same
                    // way as for a reply.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (!OpConnectApplication.isRelease) {
                                Log.e(TAG, "Retrieve Charging Schedule Failure: " + t);
                            }
                            StackTraceElement[] elements = t.getStackTrace();
                            for (StackTraceElement element : elements) {
                                if (!OpConnectApplication.isRelease) {
                                    Log.e("@@@", element.getClassName() + "." + element.getMethodName() + " " + element.getLineNumber());
                                }
                            }

                            // is this a connectivity issue
                            if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                // The flag is flipped and the change emitted only if it was set
                                // before, so repeated connection failures emit a single change.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }

                            // The indicator is hidden on failure too, whether or not the error was
                            // a connectivity one.
                            MainActivity mainActivity = ((MainActivity)getActivity());
                            if(mainActivity != null) {
                                mainActivity.disableSpinner();
                            }

                        }catch(Exception e) {
                            Log.e("detached", e.toString());
                        }

                    });

                }catch(Exception e) {
                    Log.e("detached",e.toString());
                }
            }
        });
    }

    /** The schedule was not saved: the spinner stops, Save is on again and the user is told. */
    private void scheduleNotSaved(View rootView) {
        MainActivity ma = ((MainActivity)getActivity());
        if(ma != null) {
            ma.disableSpinner();
        }
        ((PrimaryButton) rootView.findViewById(R.id.chargingStationScheduleSaveButton)).setState(true);
        // Reached from both a non-200 save reply and a failed call, so the user sees the same
        // message either way.
        new AlertDialog.Builder(getActivity()).setMessage(
                "The charging schedule could not be saved.  Please try again.")
                .setPositiveButton("OK", null).show();
    }

    /**
     * Sends the built request, first hiding the not-received notice and showing the loading
     * indicator while the call is in flight. A 200 reply hides the indicator and leaves the screen
     * as Cancel would, while any other status or a failed call goes to scheduleNotSaved.
     */
    private void sendSchedule(StationScheduledTimeRequest scheduledTime, final View rootView) {
        String authorization = new UserAccountService().getUserAuthorization();
        ((TextView)rootView.findViewById(R.id.chargingScheduleNotReceived)).setVisibility(View.GONE);
        Call<Void> scheduleCall = OpconnectApi.getOpconnectClient().StationSchedule(authorization, scheduledTime);

        MainActivity mainActivity = ((MainActivity)getActivity());
        if(mainActivity != null) {
            mainActivity.enableSpinner();
        }

        scheduleCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, final Response<Void> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            int status = response.code();
                            if (!OpConnectApplication.isRelease) {
                                Log.d(TAG, "sendSchedule() status -->" + status);
                            }
                            if (status == 200) {

                                MainActivity ma = ((MainActivity)getActivity());
                                if(ma != null) {
                                    ma.disableSpinner();
                                }

                                // Reads the field here; it holds the same value the Cancel lambda
                                // captured.
                                if (!_firstSetUp) {
                                    MainActivity.getFragmentTabManager().popFragment();
                                } else {
                                    MainActivity.getFragmentTabManager().popBackStackToNamedFragment(3,
                                                            MyChargingStationsFragment.class.getName());
                                }
                            } else {
                                scheduleNotSaved(rootView);
                            }
                        }catch(Exception e){
                            Log.e("detached",e.toString());
                        }

                    });
                }catch(Exception e) {
                    Log.e("detached",e.toString());
                }
            }

            @Override
            public void onFailure(Call<Void> call, final Throwable t) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {

                            if (!OpConnectApplication.isRelease) {
                                Log.e(TAG, "Save Charging Schedule Failure: " + t);
                            }
                            StackTraceElement[] elements = t.getStackTrace();
                            for (StackTraceElement element : elements) {
                                if (!OpConnectApplication.isRelease) {
                                    Log.e("@@@", element.getClassName() + "." + element.getMethodName() + " " + element.getLineNumber());
                                }
                            }

                            // is this a connectivity issue
                            if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                // As in the load path, the reachable flag changes and is announced
                                // only on its first connection failure.
                                if (OpConnectApplication.getBackOfficeIsReachable()) {
                                    OpConnectApplication.setBackOfficeIsReachable(false);
                                    BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                                }
                            }

                            scheduleNotSaved(rootView);
                        }catch(Exception e){
                            Log.e("detached",e.toString());
                        }

                    });
                }catch(Exception e) {
                    Log.e("detached",e.toString());
                }
            }
        });
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Hides the activity's loading indicator whenever the fragment resumes. Any exception,
            // including a failed cast to MainActivity, is printed rather than thrown.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).disableSpinner();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
