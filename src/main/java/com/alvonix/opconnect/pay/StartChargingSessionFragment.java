/*
 * Shows the chosen charging station's name and rate plan and lets the user start a normal or
 * throttled session, quick-start it, or go back. onCreateView reads the arguments through
 * setSelectedStation. When cloud data is usable, setSelectedStation asks the back office about a
 * queue at the location: a status of 3 pushes a reservation page, and any other status fetches the
 * rate plan through getRatePlan. Each network result ends in enableStartChargingButtons. Offline,
 * BLE_NO_CELLULAR and HYBRID stations get the buttons at once. Accepting builds a bundle in
 * launchUserOption and pushes AcceptPaymentFragment, and nearbyStationListChanged redirects to
 * station selection as the nearby list changes.
 */
package com.alvonix.opconnect.pay;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.response.SessionPropsResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.IFragmentManagement;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.ui_extension.BorderTextView;
import com.alvonix.opconnect.ui_extension.PrimaryButton;
import com.alvonix.opconnect.ui_extension.SecondaryButton;

import java.io.EOFException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is used to start a charging session at the selected station. It displays the selected
 * station name and the current rate.
 *
 */
public class StartChargingSessionFragment
        extends Fragment
            implements IOnNearbyStationChange, IOnSuppliedLoginCredentials
{
    /**
     * Argument keys read by setSelectedStation and launchUserOption. launchUserOption and
     * checkReservations also write several of these keys as literal strings, so the literals and
     * these constants must stay equal.
     */
    public static final String  SCSF_MODEL_KEY               = "_model";
    public static final String  SCSF_QR_RADIO_ID             = "_qrRadioId";
    public static final String  SCSF_PARSED_QR_JSON          = "_qrCodeReader";
    public static final String  SCSF_USER_SELECTION          = "_userSelection";
    public static final String  SCSF_CONNECTOR_ID_KEY        = "_connectorId";
    public static final String  SCSF_STATION_KEY             = "_station";
    public static final String  SCSF_STATION_LOCATION_ID_KEY = "StationLocationId";
    public static final String  SCSF_STATION_LOCATION_TITLE_KEY   = "StationLocationTitle";
    /**
     * Values for the user-selection argument. QR_CODE_SELECTED suppresses nearby-list redirects
     * and makes launchUserOption forward the QR payload. OPCONNECT_SELECTED forwards the station
     * and auth token, and any other value forwards only the three common entries.
     */
    public static final int QR_CODE_SELECTED = 100;
    protected static final int GOOGLE_PAY_SELECTED = 101;
    public static final int OPCONNECT_SELECTED = 102;

    /**
     * Static, so one value is shared by every instance. Each constructor call resets it to
     * NO_SELECTION, and setSelectedStation overwrites it only when the argument is present.
     */
    private static int _userSelection = 0;
    private static final int NO_SELECTION = 0;

    private PrimaryButton _acceptButton;
    private PrimaryButton _acceptThrottleButton;
    private SecondaryButton _cancelButton;
    private SecondaryButton _quickStartChargerButton;
    TextView _quickStartLabel;

    private BorderTextView _currentRateText = null;

    /**
     * Falls back to DEFAULT_CONNECTOR_ID when the arguments carry no connector id, and is passed
     * on unchanged to the payment page.
     */
    private int _connectorId = 0;
    public static final int DEFAULT_CONNECTOR_ID = 0;
    /**
     * Set by whichever accept button was pressed, just before launchUserOption copies it into the
     * payment bundle.
     */
    private boolean _throttleSelection = false;

    /**
     * Starts empty, so online the first text shown is the label alone. It is replaced by the
     * no-internet sentence when cloud data is unusable, or by the trimmed server text in
     * getRatePlan.
     */
    private String _receivedRatePlan = "";
    private String _rateLabel;
    private String _displayRatePlan;
    /**
     * Lets the asynchronous callbacks hand the fragment itself to getRatePlanDisplay.
     */
    private final Fragment _reference = this;
    /**
     * Null until a 200 rate-plan response arrives. enableStartChargingButtons reads its
     * isThrottable flag to decide whether the throttle button appears, and a null value counts as
     * not throttable.
     */
    private SessionPropsResponse _ratePlanTier;
    /**
     * Last body returned by QueueExists, and a value of 3 routes to the reservation page.
     */
    private int _queueStatus;

    NearbyChargingStationService _nearbyStationService = new NearbyChargingStationService();
    /**
     * This fragment as the listener handed to unregisterForStationChanges when the user leaves
     * through an accept path.
     */
    private final IOnNearbyStationChange _stationChanges = this;

    private UserChargingStation _station;
    private int _qrRadioId;
    private String _commModel;

    private int    _stationLocationID;
    private String _stationLocationTitle;

    /**
     * Public and static, so it can be set from outside this class, and it is shared across
     * instances. While it is true, onResume re-enables the start buttons.
     */
    public static boolean _chargingFailure = false;
    /**
     * Becomes true once a station arrives in the arguments. From then on, nearbyStationListChanged
     * no longer pushes the selection page for several nearby stations.
     */
    private boolean _userSelectStation = false;

    /**
     * Requires non-null arguments. Copies the connector, selection, station, location and model
     * out of them, then decides whether back-office data may be used. That needs the back office
     * to be reachable and the model to be neither BLE_NO_CELLULAR nor HYBRID. With a station and
     * cloud data it starts checkReservations, whose callbacks later stop the spinner. Otherwise it
     * stops the spinner at once.
     */
    protected void setSelectedStation(Bundle arguments) {

        if (arguments.containsKey(SCSF_CONNECTOR_ID_KEY)) {
            _connectorId = arguments.getInt(SCSF_CONNECTOR_ID_KEY);
        }
        else {
            _connectorId = DEFAULT_CONNECTOR_ID;
        }

        if (arguments.containsKey(SCSF_USER_SELECTION)) {
            _userSelection = arguments.getInt(SCSF_USER_SELECTION);
        }

        // getSerializable yields null when the key is absent, which skips the reservation check
        // and leaves _userSelectStation false.
        _station = (UserChargingStation)arguments.getSerializable(SCSF_STATION_KEY);

        // Location id and title are read only when online. Offline they keep their defaults of 0
        // and null, and no reservation check uses them because that check also requires the back
        // office.
        if (OpConnectApplication.getBackOfficeIsReachable()) {
            _stationLocationID = arguments.getInt(SCSF_STATION_LOCATION_ID_KEY);
            _stationLocationTitle = arguments.getString(SCSF_STATION_LOCATION_TITLE_KEY);
        }
        // Defaults to 0 when absent, and it is used for the rate-plan lookup only when the
        // selection is QR_CODE_SELECTED. The model string defaults to OCPP, so the comparisons
        // below never see null.
        _qrRadioId = arguments.getInt(SCSF_QR_RADIO_ID);
        _commModel = arguments.getString(SCSF_MODEL_KEY, "OCPP");

        boolean usingCloudData = OpConnectApplication.getBackOfficeIsReachable();
        // Whole-string, case-insensitive comparison: "hybrid" matches, but HYBRID_NONE and
        // BLE_WITH_CELLULAR do not.
        if (_commModel.equalsIgnoreCase(StationCommunicationModelEnum.BLE_NO_CELLULAR.name()) ||
            _commModel.equalsIgnoreCase("HYBRID")) {
            usingCloudData = false;
        }

        if (_station != null) {
            if (usingCloudData) {
                checkReservations();
            }
            else {
                // No network callback will run on this path, so the spinner started in
                // onCreateView has to be stopped here.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).disableSpinner();
                }
            }
            _userSelectStation = true;
        }
    }

    UserAccountService _accountService;
    /**
     * Clears the shared static selection, so a previous instance's QR or OPCONNECT choice does not
     * carry over until setSelectedStation restores it from the arguments.
     */
    public StartChargingSessionFragment() {
        super();
        _userSelection = NO_SELECTION;
        _accountService = new UserAccountService();
    }

    // Step One - call onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Any exception during setup is printed and the method returns null, leaving the fragment
        // without a view.
        try {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.start_charging_session_fragment, container, false);

            BrandedApplication _brand = new BrandedApplication(OpConnectApplication.applicationType);

            // The information from the Charging Station list page needs to be retrieved
            // and applied here
            Bundle arguments = getArguments();
            // The spinner is turned on before setSelectedStation, so the reservation call it may
            // start has a spinner for its callback to turn off.
            if (arguments != null) {
                if (OpConnectApplication.getBackOfficeIsReachable()) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).enableSpinner();
                    }
                }
                setSelectedStation(arguments);
            }
            // Cleared on entry, while the cancel handler sets it to true after popping back.
            MainActivity._poppedToSelectCharging = false;

            // initializations
            _rateLabel = getString(R.string.rateColonLabel) + " ";

            // Same cloud-data rule as in setSelectedStation. When it fails, the rate line shows
            // the no-internet sentence instead of waiting for a server reply.
            boolean usingCloudData = OpConnectApplication.getBackOfficeIsReachable();
            if (!usingCloudData ||
                _commModel.equalsIgnoreCase(StationCommunicationModelEnum.BLE_NO_CELLULAR.name()) ||
                _commModel.equalsIgnoreCase("HYBRID")) {
                _receivedRatePlan = getString(R.string.noInternetRatePlanSentence);
            }

            TextView stationNameView = view.findViewById(R.id.stationNameView);
            stationNameView.setTextColor(Color.BLACK);
            stationNameView.setText(_station.getStationName());

            _currentRateText = view.findViewById(R.id.currentChargeRate);
            _displayRatePlan = _rateLabel + _receivedRatePlan;
            _currentRateText.setText(_displayRatePlan);

            _acceptButton = view.findViewById(R.id.acceptButton);
            // Every start button begins disabled. enableStartChargingButtons turns them on once
            // the rate is known or known to be unavailable.
            _acceptButton.setState(false);
            // Drops both the nearby-station and rate-plan registrations before navigating, so this
            // page stops reacting to updates. Online, a session is launched only for a logged-in
            // user; a logged-out user gets no navigation. Offline, an empty token is passed.
            _acceptButton.setOnClickListener(view12 -> {
                _acceptButton.onButtonClicked();

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                _throttleSelection = false;
                _nearbyStationService.unregisterForStationChanges(_stationChanges);
                _station.unregisterForRatePlanTier();

                // add BLE scan disable for station selection cases
                MainActivity.checkToDisableBleScan();

                if (OpConnectApplication.getBackOfficeIsReachable()) {
                    if (_accountService.isLoggedIn()) {
                        launchUserOption(_accountService.getUserAuthorization());
                    }
                } else {
                    launchUserOption("");
                }
            });

            _acceptThrottleButton = view.findViewById(R.id.acceptThrottleButton);
            _acceptThrottleButton.setState(false);
            // Hidden until enableStartChargingButtons sees a throttable rate plan.
            _acceptThrottleButton.setVisibility(View.GONE);
            _acceptThrottleButton.setOnClickListener(view12 -> {
                _acceptThrottleButton.onButtonClicked();

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).enableSpinner();
                }
                // Identical to the accept handler except that it sets the throttle flag, so
                // AcceptPaymentFragment receives _throttleSelection true.
                _throttleSelection = true;
                _nearbyStationService.unregisterForStationChanges(_stationChanges);
                _station.unregisterForRatePlanTier();

                // add BLE scan disable for station selection cases
                MainActivity.checkToDisableBleScan();

                if (OpConnectApplication.getBackOfficeIsReachable()) {
                    if (_accountService.isLoggedIn()) {
                        launchUserOption(_accountService.getUserAuthorization());
                    }
                } else {
                    launchUserOption("");
                }
            });

            _cancelButton = view.findViewById(R.id.cancelButton);
            _cancelButton.setState(false);
            _cancelButton.setOnClickListener(view1 -> {
                _cancelButton.onButtonClicked();

                IFragmentManagement fTabMgr = MainActivity.getFragmentTabManager();

                // Only the rate-plan registration is dropped here; the nearby-station registration
                // is left untouched.
                _station.unregisterForRatePlanTier();

                // event that shows the selection page after user hits the cancel button
                // NO need to add a method here like nearby station because this is UI popping backwards
                fTabMgr.popFragment();

                MainActivity._poppedToSelectCharging = true;
            });

            _quickStartLabel = view.findViewById(R.id.quickStartText);
            _quickStartChargerButton = view.findViewById(R.id.quickStartChargerButton);
            // Hides and disables quick start when the nearby service reports haveQuickStart, or
            // when the brand matches any of the three listed application numbers.
            if (_nearbyStationService.haveQuickStart() ||
                    _brand.isApplication(90) ||
                    _brand.isApplication(181) ||
                    _brand.isApplication(202)) {
                _quickStartChargerButton.setEnabled(false);
                _quickStartChargerButton.setVisibility(View.GONE);
                _quickStartLabel.setVisibility(View.GONE);
            }
            // The listener is attached even when the button was hidden above, so the handler
            // remains wired if the button is shown again.
            _quickStartChargerButton.setOnClickListener(view13 -> {
                _quickStartChargerButton.onButtonClicked();

                _station.unregisterForRatePlanTier();
                quickStartPopUp();
            });

            // enable the start charging buttons when offline
            if (!OpConnectApplication.getBackOfficeIsReachable()) {
                enableStartChargingButtons();
            }
            else if (_commModel.equalsIgnoreCase(StationCommunicationModelEnum.BLE_NO_CELLULAR.name()) ||
                    _commModel.equalsIgnoreCase("HYBRID")) {
                enableStartChargingButtons();
            }

            return view;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Step Two - call onResume
    @Override
    public void onResume() {
        try {
            super.onResume();

            // if coming back from a qr code use, adjust button state
            if (_userSelection == QR_CODE_SELECTED) {
                if (_quickStartChargerButton != null) {
                    _quickStartChargerButton.setEnabled(false);
                    _quickStartChargerButton.setVisibility(View.GONE);
                }
                if (_quickStartLabel != null) {
                    _quickStartLabel.setVisibility(View.GONE);
                }
            }

            // if coming back from a charging failure, adjust button state
            if (_chargingFailure) {
                // Lets the user retry after a failed charge without waiting for another rate-plan
                // fetch.
                enableStartChargingButtons();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Leaving the page turns BLE scanning off through the same check used by the accept paths.
        super.onPause();

        // add BLE scan disable for station selection cases
        MainActivity.checkToDisableBleScan();
    }

    /**
     * Ignored for QR sessions. It reads the idle list and the name on top of tab 1. More than one
     * station with no argument-chosen station pushes a selection page, unless one is already on
     * top. An empty list pops tab 1 back to the selection page. Otherwise matching stations merge
     * into _station. Example: three idle stations with _userSelectStation true skip both redirects
     * and reach the merge loop.
     */
    @Override
    public void nearbyStationListChanged() {

        if (_userSelection == QR_CODE_SELECTED) return;

        List<UserChargingStation> nearbyStations = _nearbyStationService.getIdleStationList();

        IFragmentManagement fragMngr = MainActivity.getFragmentTabManager();
        String newNextFragment = fragMngr.peekOnTab(1);

        // if > 1 station is nearby, go to the select charging station page
        if ((!_userSelectStation  &&  nearbyStations.size() > 1) &&
            !newNextFragment.equalsIgnoreCase(SelectChargingStationFragment.class.getName())) {
            SelectChargingStationFragment pageNext =
                    new SelectChargingStationFragment();
            fragMngr.pushFragment(1, pageNext,
                    SelectChargingStationFragment.class.getName());
            if (getActivity() != null) {
                ((MainActivity) getActivity()).disableSpinner();
            }
        }
        // if the list of nearby stations is empty, go to select station page
        else if (nearbyStations.size() == 0) {
            fragMngr.popBackStackToNamedFragment(1,
                    SelectChargingStationFragment.class.getName());
        }
        // merge the station if on start page and single nearby station
        else {
            // Names are compared ignoring case, and every matching entry is merged, so duplicates
            // in the list are merged one after another.
            for (int i = 0; i < nearbyStations.size(); ++i) {
                UserChargingStation station = nearbyStations.get(i);
                if (_station.getStationName().equalsIgnoreCase(station.getStationName())) {
                    _station.merge(station);
                }
            }
        }

    }

    /**
     * Builds the payment bundle and pushes AcceptPaymentFragment with the tab manager's default
     * push. Selection, throttle flag and connector id are always included. QR adds the QR JSON,
     * station, model and location. OPCONNECT adds the station and authToken. Any other selection
     * adds nothing more, so authToken is dropped.
     */
    @Override
    public void launchUserOption(String authToken) {

        IFragmentManagement fragMngr = MainActivity.getFragmentTabManager();
        AcceptPaymentFragment payTypeFragment =
                new AcceptPaymentFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("_userSelection", _userSelection);
        arguments.putBoolean("_throttleSelection", _throttleSelection);
        arguments.putInt("_connectorId", _connectorId);

        switch (_userSelection) {
            case QR_CODE_SELECTED  :
                // A QR selection relies on the fragment having been created with arguments,
                // because they are read again here for the raw QR payload.
                Bundle incomingArguments = getArguments();
                String readerData = incomingArguments.getString(StartChargingSessionFragment.SCSF_PARSED_QR_JSON);
                arguments.putString("_qrCodeReader", readerData);
                arguments.putSerializable("_station", _station);
                arguments.putString("_model", _commModel);
                arguments.putInt(SCSF_STATION_LOCATION_ID_KEY, _stationLocationID);
                arguments.putString(SCSF_STATION_LOCATION_TITLE_KEY, _stationLocationTitle);
                break;
            case OPCONNECT_SELECTED  :
                // Writes the same connector id already stored above.
                arguments.putInt("_connectorId", _connectorId);
                arguments.putSerializable("_station", _station);
                arguments.putString("_userAuthToken", authToken);
        }

        payTypeFragment.setArguments(arguments);
        fragMngr.pushFragment(payTypeFragment, AcceptPaymentFragment.class.getName());
    }

    /**
     * Asks the back office, with the user token, for the queue status at _stationLocationID.
     * Results are posted to the UI thread. If the fragment is detached, requireActivity or
     * getString throws, and the exception is only logged. A 200 with body 3 pushes
     * ReservationFragment on tab 1 and leaves the start buttons disabled; any other body goes to
     * getRatePlan.
     */
    private void checkReservations() {
        String authToken = _accountService.getUserAuthorization();
        Call<Integer> call = OpconnectApi.getOpconnectClient().QueueExists(_stationLocationID, authToken);
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(@NonNull final Call<Integer> call, final Response<Integer> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                        int status = response.code();
                        if (!OpConnectApplication.isRelease) {
                            Log.d("@@@", "1 status -->" + status);
                        }

                        // A 200 with a null body falls into the else branch below, like any
                        // non-200 status: a toast appears, the spinner stops and the buttons are
                        // enabled.
                        if (status == 200 && response.body() != null) {
                            Integer queueStatus = response.body();
                            if (queueStatus != null) {
                                // figure out if reservation exists or not.
                                _queueStatus = queueStatus;
                                if (_queueStatus == 3) {
                                    ReservationFragment reservationFragment = new ReservationFragment();
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).disableSpinner();
                                    }

                                    // add the location ID and name to the bundle
                                    Bundle arguments = new Bundle();
                                    // These literals equal SCSF_STATION_LOCATION_ID_KEY and
                                    // SCSF_STATION_LOCATION_TITLE_KEY.
                                    arguments.putInt("StationLocationId",
                                            _stationLocationID);
                                    arguments.putString("StationLocationTitle",
                                            _stationLocationTitle);
                                    reservationFragment.setArguments(arguments);

                                    // push onto the tab navigator
                                    IFragmentManagement fragMngr = MainActivity.getFragmentTabManager();
                                    fragMngr.pushFragment(1, reservationFragment,
                                            ReservationFragment.class.getName());
                                } else {
                                    getRatePlan();
                                }
                            }
                        }
                        else {
                            // report that the reservations could not be checked
                            Toast.makeText(getActivity(), getString(R.string.unableToCheckReservationsSentence), Toast.LENGTH_LONG).show();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            enableStartChargingButtons();
                        }
                        } catch (Exception ex2) {
                            Log.e("detached", ex2.toString());
                        }
                    });
                } catch (Exception ex){
                    Log.e("detached", ex.toString());
                }
            }

            // On a transport failure the user still gets usable buttons: the rate line shows the
            // not-found sentence, a network toast appears and the spinner stops.
            @Override
            public void onFailure(@NonNull final Call<Integer> call, final Throwable t) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            _currentRateText.setText(getString(R.string.stationRatePlanNotFoundSentence));
                            MainActivity.displayNetworkProblemToast(getActivity());

                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            enableStartChargingButtons();
                        }
                        catch (Exception ex2) {
                            Log.e("detached", ex2.toString());
                        }
                    });
                } catch (Exception ex){
                    Log.e("detached", ex.toString());
                }
            }
        });
    }

    /**
     * Uses the generic rather than the user token. The id is _qrRadioId for QR sessions and the
     * station's BLE mesh id otherwise. On 200 the body becomes _ratePlanTier, and its trimmed
     * display text follows the label; blank text shows the not-found sentence instead. Example: "
     * 0.30/kWh " is shown after the label as "0.30/kWh".
     */
    private void getRatePlan() {
        String authToken = _accountService.getGenericAuthorization();

        int idForRetrieval = _qrRadioId;
        if (_userSelection != QR_CODE_SELECTED)
            idForRetrieval = _station.getRadioMeshIdForBLE();

        Call<SessionPropsResponse> call = OpconnectApi.getOpconnectClient().SessionProperty(authToken, idForRetrieval);
        call.enqueue(new Callback<SessionPropsResponse>() {
            @Override
            public void onResponse(@NonNull final Call<SessionPropsResponse> call, final Response<SessionPropsResponse> response) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }

                            int status = response.code();
                            if (status == 200) {
                                _ratePlanTier = response.body();
                                _receivedRatePlan = _ratePlanTier.getRatePlanDisplay(_reference).trim();
                                if (_receivedRatePlan.isEmpty()) {
                                    _currentRateText.setText(getString(R.string.stationRatePlanNotFoundSentence));
                                } else {
                                    _displayRatePlan = _rateLabel + _receivedRatePlan;
                                    _currentRateText.setText(_displayRatePlan);
                                }
                            } else {
                                _currentRateText.setText(getString(R.string.stationRatePlanNotFoundSentence));

                                // log unexpected responses
                                if (!OpConnectApplication.isRelease) {
                                    Log.d("@@@", "Unexpected GetRatePlan status -->" + status);
                                }
                            }
                            // Every handled path, success or not, ends here, so the buttons come
                            // on even when no plan could be shown.
                            enableStartChargingButtons();
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception ex){
                    Log.e("detached", ex.toString());
                }
            }
            @Override
            public void onFailure(@NonNull final Call<SessionPropsResponse> call, final Throwable t) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).disableSpinner();
                            }
                            _currentRateText.setText(getString(R.string.stationRatePlanNotFoundSentence));
                            // An EOFException still sets the not-found text but produces no
                            // network toast.
                            if (!(t instanceof EOFException)) {
                                MainActivity.displayNetworkProblemToast(getActivity());
                            }
                            enableStartChargingButtons();
                        } catch (Exception e) {
                            Log.e("detached", e.toString());
                        }
                    });
                } catch (Exception ex){
                    Log.e("detached", ex.toString());
                }
            }
        });
    }

    // enable the start charging buttons
    public void enableStartChargingButtons() {
        // the throttle button is only shown for a throttable rate plan
        if (_ratePlanTier != null && _ratePlanTier.isThrottable) { _acceptButton.changeToSecondary(true); }
        else { _acceptButton.setState(true); }

        // A throttable plan turns the plain accept button into a secondary button and shows an
        // enabled throttle button. Otherwise accept is enabled as primary and the throttle button
        // keeps its current state, which stays hidden unless an earlier call showed it.
        if (_ratePlanTier != null && _ratePlanTier.isThrottable) {
            _acceptThrottleButton.setState(true);
            _acceptThrottleButton.setVisibility(View.VISIBLE);
        }

        // Cancel is enabled in every case.
        _cancelButton.setState(true);
    }

    /**
     * Does nothing while detached. Otherwise it starts the spinner and, once main_content
     * processes the posted task, shows a centred popup. Accept there records the station name in
     * the quick-start list, unregisters both listeners, checks BLE scanning and launches like the
     * main accept button. Cancel stops the spinner and re-enables the quick-start button.
     */
    private void quickStartPopUp() {

        // enable the parent pages spinner
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                ((MainActivity) getActivity()).enableSpinner();
                getActivity().findViewById(R.id.main_content).post(() -> {
                    final LayoutInflater inflater = LayoutInflater.from(getActivity());
                    final View view = inflater.inflate(R.layout.quick_start_pop_up, null);

                    // Constructed focusable, but setFocusable(false) below overrides this before
                    // the window is shown.
                    final PopupWindow popupWindow = new PopupWindow(view,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    final PrimaryButton acceptButton = view.findViewById(R.id.quickStartAcceptButton);
                    acceptButton.setOnClickListener(view1 -> {
                        acceptButton.onButtonClicked();

                        // add to that list of charging locations
                        _nearbyStationService.addToQuickStartList(_station.getStationName());
                        _nearbyStationService.unregisterForStationChanges(_stationChanges);
                        _station.unregisterForRatePlanTier();

                        // add BLE scan disable for station selection cases
                        MainActivity.checkToDisableBleScan();

                        if (OpConnectApplication.getBackOfficeIsReachable()) {
                            if (_accountService.isLoggedIn()) {
                                launchUserOption(_accountService.getUserAuthorization());
                            }
                        } else {
                            launchUserOption("");
                        }
                        popupWindow.dismiss();
                    });
                    final SecondaryButton cancelButton = view.findViewById(R.id.quickStartCancelButton);
                    cancelButton.setOnClickListener(view1 -> {
                        cancelButton.onButtonClicked();

                        // disable spinner if canceled parent pages spinner
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).disableSpinner();
                        }
                        // Restores the quick-start button so the user can open the popup again.
                        _quickStartChargerButton.setState(true);
                        popupWindow.dismiss();
                    });
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setFocusable(false);
                    // Runs on every dismissal and stops the spinner while the accept button
                    // reports itself enabled.
                    popupWindow.setOnDismissListener(() -> {
                        // disable parent / spinner only if canceled
                        if (getActivity()!= null && acceptButton.isEnabled()) {
                            ((MainActivity) getActivity()).disableSpinner();
                        }
                    });
                    // Centred on screen with no offset.
                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0 );
                });
            });
        }
    }

}
