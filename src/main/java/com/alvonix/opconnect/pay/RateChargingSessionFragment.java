/*
 * Shows the rating screen that follows a charging session. It shows station name and location,
 * duration and energy from setStationData, cost from setBackOfficeData, a 1–5 star bar, and a
 * reason picker that appears only at three stars or fewer. setSelectedStation has to be called
 * before the view is built, because onCreateView reads _station. Submit enqueues a SessionRating
 * request and shows a toast for a non-200 code or a network failure. It does not wait for the
 * reply before rearranging tab 1 toward the stop and station-selection pages. announceStatusChange
 * shows status text and pops the fragment after half a second when the status starts with "Sorry,
 * ".
 */
package com.alvonix.opconnect.pay;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrorex.TimeCounter;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.SessionRating;
import com.alvonix.api.response.SessionRatingResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RateChargingSessionFragment extends Fragment implements IOnStatusAnnouncementChange {

    /**
     * Five reason labels, filled from string resources in onCreateView. The spinner position is
     * the reason index sent on submit, and the last entry turns on the free-text field.
     */
    public final String[] PROBLEMS = new String[5];
    private TextView _ratingStatusText = null;
    private TextView _sessionDuration;
    private TextView _sessionEnergy;
    private TextView _sessionCost;
    /**
     * Its getChargingStationSize count, read on submit, decides whether
     * StopChargingSessionFragment is pushed onto tab 1.
     */
    NearbyChargingStationService _nearbyStationService = new NearbyChargingStationService();
    private UserChargingStation _station;
    private long _transactionId;
    UserAccountService _accountService = new UserAccountService();
    BrandedApplication _brand = new BrandedApplication(OpConnectApplication.applicationType);

    private String _receivedStatus;
    private String _genericToken;

    /**
     * Must run before onCreateView, which dereferences _station for the name and location labels.
     * The transaction id is narrowed to int on submit.
     */
    protected void setSelectedStation(UserChargingStation station, long transactionId) {
        _station = station;
        _transactionId = transactionId;
    }

    /**
     * Needs onCreateView to have assigned _sessionDuration and _sessionEnergy. Duration is in
     * milliseconds, e.g. 5,430,000 ms gives 90 min, which shows as "01:30 hrs". Energy loses its
     * sign and is divided by 1000, e.g. 12340 shows as "12.34 kWh".
     */
    protected void setStationData(long duration, long energy) {
        // Integer division drops seconds, so 5,459,999 ms still gives 90 minutes.
        long min = (duration / (1000 * 60));
        int hour = (int) min / 60;
        int minutes = (int) min % 60;

        String d = String.format(Locale.US, "%02d:%02d hrs", hour, minutes);
        double e = Math.abs(energy) / 1000.0;
        String en = String.format(Locale.US, "%.02f kWh", e);
        // The text update is posted to the UI thread, so callers may be on any thread. If the
        // fragment has no activity, the update is dropped.
        final Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                _sessionDuration.setText(d);
                _sessionEnergy.setText(en);
            });
        }
    }

    protected void setBackOfficeData(float cost) {
        Log.d("@@@", "Cost : " + cost);

        // Currency formatting is left to the branded application. The method needs _sessionCost
        // from onCreateView, like setStationData.
        String displayCost = _brand.getCurrencyDisplay(cost);

        final Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                _sessionCost.setText(displayCost);
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is printed and null is returned instead of a view.
        try {

            View view = inflater.inflate(R.layout.rate_charging_session_fragment, container, false);

            // The order of these five labels fixes the reason index sent to the server, from 0 for
            // the screen problem to 4 for the free-text "something else".
            System.arraycopy(new String[]{getString(R.string.problemWithScreenPhrase), getString(R.string.didntChargeEvPhrase),
                    getString(R.string.cardReaderPaymentIssuePhrase), getString(R.string.connectorCablePhrase),
                    getString(R.string.somethingElsePhrase)}, 0, PROBLEMS, 0, PROBLEMS.length);

            TextView name = view.findViewById(R.id.rateStationNameView);
            name.setTextColor(Color.BLACK);
            name.setText(_station.getStationName());

            TextView location = view.findViewById(R.id.rateStationLocationView);
            location.setTextColor(Color.BLACK);
            location.setText(_station.getStationLocation());

            Button closeButton = view.findViewById(R.id.rateSessionPopUpCloseButton);
            // Hidden and disabled, so the popup offers no close control of its own.
            closeButton.setVisibility(View.GONE);
            closeButton.setEnabled(false);

            _sessionDuration = view.findViewById(R.id.sessionDurationView);
            _sessionDuration.setTextColor(Color.BLACK);
            // A single space holds the field until setStationData or setBackOfficeData fills it
            // in.
            _sessionDuration.setText(" ");

            _sessionEnergy = view.findViewById(R.id.sessionEnergyView);
            _sessionEnergy.setTextColor(Color.BLACK);
            _sessionEnergy.setText(" ");

            _sessionCost = view.findViewById(R.id.sessionCostView);
            _sessionCost.setTextColor(Color.BLACK);
            _sessionCost.setText(" ");


            _ratingStatusText = view.findViewById(R.id.ratingStatusTextView);
            _ratingStatusText.setTextColor(Color.BLACK);
            _ratingStatusText.setText(" ");

            final TextView pleaseTellUs = view.findViewById(R.id.pleaseRateUsTextView);
            pleaseTellUs.setTextColor(Color.BLACK);
            pleaseTellUs.setText(" ");
            // The reason label and the free-text field start hidden. The rating and spinner
            // listeners show them.
            pleaseTellUs.setVisibility(View.GONE);

            final EditText somethingElse = view.findViewById(R.id.somethingElseEditText);
            somethingElse.setTextColor(Color.BLACK);
            somethingElse.setText(" ");
            somethingElse.setVisibility(View.GONE);

            final Spinner problems = view.findViewById(R.id.badRatingDropdownSpinner);

            problems.setPrompt(getString(R.string.pleaseLetUsKnowSentence));

            problems.setBackgroundColor(Color.LTGRAY);
            Activity activity = getActivity();
            // Without an activity the spinner gets no adapter or listener, and submit then reads
            // whatever position it reports.
            if (activity != null) {
                problems.setAdapter(new ArrayAdapter<String>(activity.getApplicationContext(),
                        android.R.layout.simple_spinner_dropdown_item, PROBLEMS));
                problems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int position, long l) {

                        // Choosing the last reason shows the free-text field. Any other choice
                        // hides the field and closes the keyboard, so typed text stays in the
                        // field but is not sent.
                        pleaseTellUs.setText(getString(R.string.reasonColonLabel) + " " + PROBLEMS[(position)]);
                        if (position == PROBLEMS.length - 1) {
                            somethingElse.setVisibility(View.VISIBLE);
                        } else {
                            somethingElse.setVisibility(View.GONE);
                            MainActivity.getFragmentTabManager().hideKeyboard();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                });
            }

            // Starts hidden and deactivated to match the default four stars. The activated flag,
            // not visibility, is what submit checks before sending a reason.
            problems.setVisibility(View.GONE);
            problems.setActivated(false);

            RatingBar ratingBar = view.findViewById(R.id.ratingBar);
            ratingBar.setMax(5);
            // With a step of 1, ratings are whole stars from 0 to 5. The default of 4 keeps the
            // reason UI off until the user lowers it.
            ratingBar.setRating(4);
            ratingBar.setStepSize(1);

            /*if Rating is three or less then prompt "PleaseLetUsKnow" , otherwise disable reason spinner"*/
            ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
                // Three stars or fewer shows and activates the picker. More than three hides it,
                // clears the label and resets the selection to 0. Going from 2 to 5 and back to 3
                // therefore starts again at the first reason.
                if (rating <= 3) {
                    pleaseTellUs.setVisibility(View.VISIBLE);
                    problems.setVisibility(View.VISIBLE);
                    problems.setActivated(true);
                } else if (rating > 3) {

                    pleaseTellUs.setVisibility(View.GONE);
                    pleaseTellUs.setText(" ");
                    problems.setVisibility(View.GONE);
                    problems.setActivated(false);
                    problems.setSelection(0);
                }
            });
            // Resolved once while the view is built, so the response callback can use it without
            // reading resources.
            String errorString = getActivity().getResources().getString(R.string.errorLabel);
            PrimaryButton button = view.findViewById(R.id.rateSubmitButton);
            button.setOnClickListener(v -> {
                button.onButtonClicked();
                // api call
                int transactionId = (int) _transactionId;
                int overallRate = (int) ratingBar.getRating();
                // While the picker is inactive (rating above 3), reason stays 0 and other stays
                // empty.
                int reason = 0;
                String other = "";
                if (problems.isActivated()) {
                    reason = problems.getSelectedItemPosition();
                    // Free text is sent only while the field is visible, that is, when the last
                    // reason is selected.
                    if (somethingElse.getVisibility() == View.VISIBLE) {
                        other = somethingElse.getText().toString();
                    } else {
                        other = "";
                    }
                }

                SessionRating body = new SessionRating(overallRate, transactionId, reason, other);
                if (!OpConnectApplication.isRelease) {
                    Log.d("@@@", "API sessionRating(overallRate=" + overallRate + ", transactionId=" + transactionId + ", reason=" + reason + ", other=" + other + ")");
                }
                // The generic token is re-read at submit time, replacing the value cached in
                // onResume.
                _genericToken = _accountService.getGenericAuthorization();
                Call<SessionRatingResponse> call = OpconnectApi.getOpconnectClient().SessionRating(_genericToken, body);
                // Asynchronous: the navigation below runs at once, whatever the server replies.
                call.enqueue(new Callback<SessionRatingResponse>() {
                    @Override
                    public void onResponse(Call<SessionRatingResponse> call, Response<SessionRatingResponse> response) {
                        try {
                            // requireActivity throws once the fragment is detached. That exception
                            // and any from inside the UI task are caught and logged.
                            final Activity activity = requireActivity();
                            activity.runOnUiThread(() -> {
                                try {
                                    int code = response.code();
                                    if (!OpConnectApplication.isRelease) {
                                        Log.d("@@@", "API sessionRating Response(response.code=" + code + ", response.body=" + response.body() + ", response.message=" + response.message() + ")");
                                    }
                                    // A successful 200 is silent. For other codes the HTTP message
                                    // is shown, or, if blank, the code plus the error label, e.g.
                                    // "500 " followed by errorLabel.
                                    if (code != 200) {
                                        String errorToast;
                                        String msg = response.message();
                                        if (msg.trim().isEmpty()) {
                                            errorToast = code + " " + errorString;
                                        } else {
                                            errorToast = msg;
                                        }
                                        Toast.makeText(getActivity(), errorToast, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ex) {
                                    Log.e("detached", ex.toString());
                                }
                            });
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }

                    }

                    @Override
                    public void onFailure(Call<SessionRatingResponse> call, Throwable t) {
                        try {
                            final Activity activity = requireActivity();
                            activity.runOnUiThread(() -> {
                                try {
                                    t.printStackTrace();
                                    Toast.makeText(getActivity(), getString(R.string.networkProblemTryAgainSentence), Toast.LENGTH_LONG).show();
                                } catch (Exception ex) {
                                    Log.e("detached", ex.toString());
                                }
                            });
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    }
                });

                MainActivity.getFragmentTabManager().hideKeyboard();

                // show the stop page while sessions remain, and make sure the station selection page is on tab 1
                IFragmentManagement fragmentTabManager = MainActivity.getFragmentTabManager();
                // The top of tab 1 is read once, before any push, so both checks below compare
                // against the same original page.
                String topClassName = fragmentTabManager.peekOnTab(1);
                boolean isChargingService = _nearbyStationService.getChargingStationSize() > 0;
                int size = _nearbyStationService.getChargingStationSize();
                // Example: with 2 stations and another page on top, the stop page is pushed and
                // then the selection page, which leaves selection on top. If the stop page was
                // already on top, only the selection page is pushed. If selection was on top, only
                // the stop page is pushed.
                if (isChargingService && size > 0) {
                    if (!topClassName.equalsIgnoreCase(StopChargingSessionFragment.class.getName())) {
                        fragmentTabManager.pushFragment(1, new StopChargingSessionFragment(), StopChargingSessionFragment.class.getName());
                    }
                }
                if (!topClassName.equalsIgnoreCase(SelectChargingStationFragment.class.getName())) {
                    fragmentTabManager.pushFragment(1, new SelectChargingStationFragment(), SelectChargingStationFragment.class.getName());
                }

            });
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception in setup.
        return null;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            MainActivity.checkToDisableBleScan();
            // Refreshes the cached token each time the fragment resumes. Exceptions, including
            // from super.onResume, are printed and swallowed.
            _genericToken = _accountService.getGenericAuthorization();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void announceStatusChange(int code, final String status) {
        // The status is stored even when it is then ignored.
        _receivedStatus = status;
        // Statuses starting with "Connecting to Charging" leave the shown text unchanged.
        if (status.startsWith("Connecting to Charging")) {
            return;
        }
        boolean errorOccurred = _receivedStatus.startsWith("Sorry, ");

        final Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (_ratingStatusText != null) {
                    // Reads the field when the task runs, so a newer status that arrives first is
                    // the one shown.
                    _ratingStatusText.setText(_receivedStatus);
                }
            });
        }
        if (errorOccurred) {
            try {
                // Waits 500 ms on the caller's thread. An interrupted or failed wait is ignored
                // and the pop still happens, directly on that thread.
                TimeCounter.sleepCounter(500);
            } catch (Exception e) {
            }
            MainActivity.getFragmentTabManager().popFragment();
        }
    }

}
