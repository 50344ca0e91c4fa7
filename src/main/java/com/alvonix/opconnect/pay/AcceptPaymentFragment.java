/*
 * Runs the screen that starts a charging session and shows whether it began. onResume calls
 * launchCommunication once per instance with the fragment arguments. That call either asks the
 * server for QR-code authorization, searches for a BLE station on a worker thread, or hands off to
 * ChargingSessionCommunication, which reports back through announceStatusChange.
 * announceStatusChange updates the views on the UI thread. On success it schedules a delayed
 * runnable that moves tab 1 to the active sessions list. Static flags shared with onCreate,
 * onResume and onPause decide whether that move happens at once or becomes a pop back to station
 * selection.
 */
package com.alvonix.opconnect.pay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrorex.TimeCounter;
import com.syrorex.ble.ConnectorStateEnum;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.QRCodeRequest;
import com.alvonix.api.response.MobileAuthError;
import com.alvonix.api.response.QRCodeAuthResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.ApplicationRatingModel;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.ActiveSessions;
import com.alvonix.opconnect.profile.BillingCardFragment;
import com.alvonix.opconnect.ui_extension.PrimaryButton;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the status listener for ChargingSessionCommunication and for its own QR request. Status
 * codes arrive as IN_PROGRESS, START_SUCCESS or START_FAILURE.
 */
public class AcceptPaymentFragment extends Fragment implements IOnStatusAnnouncementChange {
    /**
     * Argument keys read by launchCommunication. The same bundle is passed on unchanged to
     * ReservationFragment when the user retries after a reservation failure.
     */
    public static final String APF_USER_SELECTION_KEY = "_userSelection";
    public static final String APF_MODEL_KEY = "_model";
    public static final String APF_THROTTABLE_KEY = "_throttleSelection";
    public static final String APF_STATION_KEY = "_station";
    public static final String APF_CONNECTOR_ID_KEY = "_connectorId";
    public static final String APF_USER_AUTH_TOKEN_KEY = "_userAuthToken";
    /**
     * Milliseconds. It times both the 100 ms BLE poll step and the 15 s delay before showing
     * active sessions.
     */
    private static final long ONE_SECOND = 1000;
    private UserChargingStation _station;
    /**
     * Volatile because the BLE search thread reads these values while the UI thread may set them.
     */
    private volatile int _connectorId;
    private volatile int _radioId;
    private StationCommunicationModelEnum _commModel;
    /**
     * Guards launchCommunication so a second onResume on the same instance does not start another
     * session.
     */
    private boolean _launchedCommunication = false;

    /**
     * Static, so the values are shared by every instance. True only between onResume and onPause,
     * which keeps the delayed runnable from pushing a fragment while this screen is paused.
     */
    private static boolean _isSafeToPushFragment = false;
    /**
     * Set once the delayed runnable has fired, whether or not it pushed anything. onResume reads
     * it to detect a push that was skipped while paused.
     */
    private static boolean _runnableRan = false;
    private static boolean _fragmentPushed = false;
    /**
     * Holds the server error code from the QR response and stays 0 on the BLE paths. START_FAILURE
     * handling checks it for the values 3 and 4 to pick the retry button text and where a click
     * leads.
     */
    private int _qrStatus;
    /**
     * Posted 15 s after START_SUCCESS. It replaces this screen with ActiveSessionsFragment on tab
     * 1.
     */
    private final Runnable switchToActiveSessions = () -> {
        if (_isSafeToPushFragment) {
            final String fName = MainActivity.getFragmentTabManager().peekOnTab(1);
            // Pushes only if this fragment is still on top of tab 1, so a user who has already
            // left the screen is not pulled back.
            if (fName.equalsIgnoreCase(AcceptPaymentFragment.class.getName())) {
                final ActiveSessionsFragment activeSessionsFragment = new ActiveSessionsFragment();
                MainActivity.getFragmentTabManager().pushFragment(1, activeSessionsFragment, ActiveSessionsFragment.class.getName());
                _fragmentPushed = true;
            }
        }
        // Runs on every path. A skipped push leaves _runnableRan true with _fragmentPushed false,
        // which the next onResume turns into a pop back to station selection.
        _runnableRan = true;
    };
    private ImageView _statusIcon = null;
    private TextView _acceptTitle = null;
    private PrimaryButton _tryAgainButton = null;
    private TextView _reasonTextOne = null;
    private TextView _reasonTextTwo = null;
    /**
     * Latches on the first START_FAILURE so later messages cannot overwrite the failure reason
     * shown in _reasonTextTwo.
     */
    private boolean _chargingSessionFailure = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // A null bundle means a fresh creation rather than a restore. Only then are the shared
            // flags from an earlier session cleared, so a restored screen still sees that the
            // runnable fired.
            if (savedInstanceState == null) {
                _runnableRan = false;
                _fragmentPushed = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter is the fragment arguments bundle, not saved state. Its selection code picks
     * the path. 100 is the QR/BLE start keyed by the model string, 101 is a pay session, and 102
     * is a BLE start with BLE_DISCOVER_CELLULAR.
     */
    protected void launchCommunication(Bundle savedInstanceState) {
        _launchedCommunication = true;


        // Bundle.getInt returns 0 when the key is absent. 0 matches no case, so nothing is
        // started.
        int userSelection = savedInstanceState.getInt(APF_USER_SELECTION_KEY);
        boolean isQCodeThrottlable = savedInstanceState.getBoolean(APF_THROTTABLE_KEY);
        _station = (UserChargingStation) savedInstanceState.getSerializable(APF_STATION_KEY);
        _connectorId = savedInstanceState.getInt(APF_CONNECTOR_ID_KEY);
        String userAuthorization = savedInstanceState.getString(APF_USER_AUTH_TOKEN_KEY);
        UserAccountService userAccountService = new UserAccountService();

        switch (userSelection) {
            case 100:
                // A missing model key defaults to "OCPP". A string matching none of the four names
                // leaves _commModel unchanged, so it is not NONE_OCPP and the BLE branch below
                // runs.
                String commModel = savedInstanceState.getString(APF_MODEL_KEY, "OCPP");

                if (commModel.equalsIgnoreCase("OCPP")) {
                    _commModel = StationCommunicationModelEnum.NONE_OCPP;
                } else if (commModel.equalsIgnoreCase("BLE_WITH_CELLULAR")) {
                    _commModel = StationCommunicationModelEnum.BLE_WITH_CELLULAR;
                } else if (commModel.equalsIgnoreCase("BLE_NO_CELLULAR")) {
                    _commModel = StationCommunicationModelEnum.BLE_NO_CELLULAR;
                } else if (commModel.equalsIgnoreCase("HYBRID")) {
                    _commModel = StationCommunicationModelEnum.HYBRID_NONE;
                }


                // NONE_OCPP goes through the server's QR-code authorization call. Every other
                // model searches for the station over BLE.
                if (_commModel == StationCommunicationModelEnum.NONE_OCPP) {
                    String qrCodeSettings = savedInstanceState.getString("_qrCodeReader");
                    String accountAuthorization = userAccountService.getUserAuthorization();

                    // The request is built from the scanned QR settings, the user id and the
                    // connector. The radio mesh id is then taken from the request, so session
                    // records and ratings use the station identity decoded from the QR data.
                    QRCodeRequest qrCodeRequest = new QRCodeRequest(qrCodeSettings, userAccountService.getUserId(), _connectorId);
                    qrCodeRequest.Throttable = isQCodeThrottlable;
                    _radioId = qrCodeRequest.getRadioMeshId();
                    // The spinner is turned off again in both Retrofit callbacks and in
                    // announceStatusChange.
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).enableSpinner();

                    Call<QRCodeAuthResponse> call =
                            OpconnectApi.getOpconnectClient().QRCodeAuth("Android", accountAuthorization, qrCodeRequest);
                    call.enqueue(new Callback<QRCodeAuthResponse>() {

                        @Override
                        public void onResponse(Call<QRCodeAuthResponse> call, Response<QRCodeAuthResponse> response) {
                            try {
                               // Retrofit delivers callbacks asynchronously. requireActivity
                               // throws once the fragment is detached, and both try blocks catch
                               // that and log it under "detached", so a late response is dropped.
                               requireActivity().runOnUiThread(() -> {
                                    try {
                                        int status = response.code();

                                        ((MainActivity) requireActivity()).disableSpinner();

                                        if (!OpConnectApplication.isRelease) {
                                            Log.d("@@@", "1 status -->" + status);
                                        }
                                        // Only HTTP 200 carries a parsed body. Any other code
                                        // shows the generic "try again" failure.
                                        if (status == 200) {
                                            QRCodeAuthResponse authResponse = response.body();
                                            // Stored before branching so a START_FAILURE raised
                                            // here can read it when it sets up the retry button.
                                            _qrStatus = authResponse.Error;
                                            // Error 0 means authorized. Success is announced
                                            // first, then the returned TokenAuthId is recorded
                                            // against this radio and connector for session rating.
                                            if (authResponse.Error == 0) {
                                                announceStatusChange(START_SUCCESS, getString(R.string.pleasePlugInToStartSentence));
                                                new SessionRatingModel().receiveTokenAuthId(_radioId, _connectorId, authResponse.TokenAuthId);
                                            } else {
                                                // Nonzero errors are matched against MobileAuthError
                                                // ordinals. A code matching none of these announces
                                                // nothing, so the screen keeps its "attempting"
                                                // title with the spinner already off.
                                                if (authResponse.Error == MobileAuthError.TIMEOUT.ordinal()) {
                                                    announceStatusChange(START_FAILURE, getString(R.string.authorizationDeniedTimeoutSentence));
                                                } else if (authResponse.Error == MobileAuthError.STATION_REJECT.ordinal()) {
                                                    announceStatusChange(START_FAILURE
                                                            , getString(R.string.authorizationDeniedStationRejectSentence));
                                                } else if (authResponse.Error == MobileAuthError.BALANCE.ordinal()) {
                                                    announceStatusChange(START_FAILURE
                                                            , getString(R.string.authorizationDeniedBalanceSentence));
                                                } else if (authResponse.Error == MobileAuthError.RESERVED.ordinal()) {
                                                    announceStatusChange(START_FAILURE
                                                            , getString(R.string.authorizationDeniedReservedSentence));
                                                } else if (authResponse.Error == MobileAuthError.PRIVATE_ACCESS_NOT_YET_GRANTED.ordinal()) {
                                                    announceStatusChange(START_FAILURE
                                                            , getString(R.string.authorizationDeniedPrivateAccessNotYetGrantedSentence));
                                                } else if (authResponse.Error == MobileAuthError.BLOCKED_USER.ordinal()) {
                                                    announceStatusChange(START_FAILURE
                                                            , getString(R.string.authorizationDeniedBlockedUserSentence));
                                                } else if (authResponse.Error == MobileAuthError.USER_NOT_VALIDATED.ordinal()) {
                                                    announceStatusChange(START_FAILURE
                                                            , getString(R.string.authorizationDeniedUserNotValidatedSentence));
                                                }

                                            }
                                        } else {
                                            announceStatusChange(START_FAILURE, getString(R.string.authorizationFailedTryAgainSentence));

                                        }
                                    } catch (Exception ex) {
                                        Log.e("detached", ex.toString());
                                    }
                                });
                            } catch (Exception ex2) {
                                Log.e("detached", ex2.toString());
                            }
                        }

                        @Override
                        public void onFailure(Call<QRCodeAuthResponse> call, Throwable t) {
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    try {
                                        ((MainActivity) requireActivity()).disableSpinner();

                                        announceStatusChange(START_FAILURE, getString(R.string.authorizationFailedTryAgainSentence));
                                        // On a transport failure, such as no network, the user
                                        // also gets a toast, as well as the generic failure text.
                                        MainActivity.displayNetworkProblemToast(getActivity());
                                    } catch (Exception e) {
                                        Log.e("detached", e.toString());
                                    }
                                });
                            } catch (Exception ex2) {
                                Log.e("detached", ex2.toString());
                            }
                        }
                    });


                } else {
                    // BLE paths take the radio id from the station passed in the arguments. The
                    // loops below compare nearby stations against it.
                    _radioId = _station.getRadioMeshIdForBLE();
                    // the station is looked for off the UI thread: the screen keeps answering while it waits
                    new Thread(() -> {
                        try {
                            NearbyChargingStationService nearbyChargingStationService = new NearbyChargingStationService();
                            boolean stationIsCharging = false;
                            for (UserChargingStation station : nearbyChargingStationService.getChargingStationList()) {
                                // Connector ids are 1-based here and converted to a 0-based index,
                                // so connector 1 reads status slot 0.
                                if (station.getStationId() == _radioId && station.getConnectorStatus(_connectorId - 1) == ConnectorStateEnum.CHARGING_STATE) {
                                    stationIsCharging = true;
                                    break;
                                }
                            }
                            boolean stationFound = false;
                            boolean privateAccess = false;
                            // The idle-station search is skipped when the connector is already
                            // charging. In that case stationFound stays false and the charging
                            // message wins below.
                            if (!stationIsCharging) {
                                int retryCounter = 0;
                                // poll the idle station list for up to 100 attempts, 100 ms apart
                                do {
                                    for (UserChargingStation station : nearbyChargingStationService.getQrCodeIdleStationList()) {
                                        if (station.getStationId() == _radioId) {
                                            boolean hasAccess = userAccountService.hasAccessToStation(station.isPrivateAccessStation(), station.getStationId());
                                            // The matching nearby station is merged into _station
                                            // before the session starts, so
                                            // ChargingSessionCommunication and
                                            // ContactSiteAdminFragment both get the merged data.
                                            _station.merge(station);
                                            stationFound = true;
                                            privateAccess = hasAccess;
                                            break;
                                        }
                                    }
                                    if (!stationFound) {
                                        try {
                                            TimeCounter.sleepCounter(ONE_SECOND / 10);
                                            retryCounter++;
                                        } catch (Exception e) {
                                        }
                                    }
                                } while (!stationFound && retryCounter < 100);
                            }
                            // Outcomes are checked in order: found but no private access, then
                            // already charging, then not found within the 100 polls, and otherwise
                            // start. The first two cannot both hold, because finding the station
                            // requires the charging check to fail.
                            if (stationFound && !privateAccess) {
                                announceStatusChange(START_FAILURE, getString(R.string.authorizationDeniedPrivateAccessNotYetGrantedSentence));


                                ContactSiteAdminFragment contactSiteAdminFragment = new ContactSiteAdminFragment();
                                Bundle station = new Bundle();
                                station.putSerializable(APF_STATION_KEY, _station);
                                contactSiteAdminFragment.setSelectedStation(station);
                                MainActivity.getFragmentTabManager().pushFragment(1, contactSiteAdminFragment, ContactSiteAdminFragment.class.getName());
                            } else if (stationIsCharging) {
                                announceStatusChange(START_FAILURE, getString(R.string.selectedChargerIsAlreadyCharging));
                            } else if (!stationFound) {
                                announceStatusChange(START_FAILURE, getString(R.string.unableToDetectQrCodeBleStation));
                            } else {
                                // The session reports back through this fragment's
                                // announceStatusChange with the model chosen above.
                                ChargingSessionCommunication commLayer = new ChargingSessionCommunication(_station, _connectorId, this, _commModel);
                                commLayer.setReferences((MainActivity) getActivity());
                                commLayer.startOpconnectChargingSession(userAuthorization);
                            }
                            // Runs after every outcome, so BLE scanning is released whether or not
                            // a session started.
                            MainActivity._cancelBLEScan = true;
                            MainActivity.checkToDisableBleScan();
                        } catch (Exception ex) {
                            Log.e("detached", ex.toString());
                        }
                    }).start();
                }
                break;
            // This constructor takes no communication model, and _commModel keeps whatever value
            // it already has.
            case 101:
               ChargingSessionCommunication commLayer = new ChargingSessionCommunication(_station, _connectorId, this);
                commLayer.setReferences((MainActivity) getActivity());
                commLayer.startAndroidPayChargingSession(userAuthorization);
                break;
            // Sets _commModel before starting so that createActiveSessions later maps it to
            // BLE_STATION_DISCOVER_CELLULAR.
            case 102:
                _radioId = _station.getRadioMeshIdForBLE();
                _commModel = StationCommunicationModelEnum.BLE_DISCOVER_CELLULAR;
                final ChargingSessionCommunication commLayerBLE = new ChargingSessionCommunication(_station, _connectorId, this, _commModel);
                commLayerBLE.setReferences((MainActivity) getActivity());
                commLayerBLE.startOpconnectChargingSession(userAuthorization);
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            // The icon and retry button stay hidden until announceStatusChange reports success or
            // failure. The reason lines start as a single space.
            View view = inflater.inflate(R.layout.accept_payment_status, container, false);
            _statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
            _statusIcon.setVisibility(View.GONE);

            _reasonTextOne = (TextView) view.findViewById(R.id.statusReasonOne);
            _reasonTextOne.setText(" ");
            _reasonTextTwo = (TextView) view.findViewById(R.id.statusReasonTwo);
            _reasonTextTwo.setText(" ");


            _tryAgainButton = (PrimaryButton) view.findViewById(R.id.selectAnotherButton);
            _tryAgainButton.setState(false);
            _tryAgainButton.setVisibility(View.GONE);

            _acceptTitle = (TextView) view.findViewById(R.id.acceptTitle);
            _acceptTitle.setText(getResources().getString(R.string.attemptingToStartSessionSentence));

            return view;
        } catch (Exception e) {
            e.printStackTrace();
            // Returning null leaves the view fields that were not yet assigned as null, and
            // announceStatusChange checks _reasonTextTwo before touching any view.
            return null;
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The arguments are read here instead of in onCreate, so the session starts only once
            // the screen is visible.
            if (!_launchedCommunication) {
                launchCommunication(getArguments());
            }
            // Set before the check below, so a runnable that fires from now on may push directly.
            _isSafeToPushFragment = true;
            // The 15 s runnable fired while this screen was paused or not on top, so its push was
            // skipped. The user is sent back to station selection instead of staying on a finished
            // status screen.
            if (_runnableRan && !_fragmentPushed) {
                MainActivity.getFragmentTabManager().popBackStackToNamedFragment(1, SelectChargingStationFragment.class.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks the delayed runnable from pushing fragments while paused. The skipped push is
        // handled on the next resume.
        _isSafeToPushFragment = false;
    }

    /**
     * Builds the record stored by ActiveSessionsService. A null or unlisted model leaves
     * stationCommModel at its default. Only NONE_OCPP counts as a QR session, and everything else,
     * including null, is flagged as BLE.
     */
    private ActiveSessions createActiveSessions(String stationName, int radioId, int connectorId, StationCommunicationModelEnum commModel) {
        final ActiveSessions as = new ActiveSessions();
        as.stationName = stationName;
        as.radioId = radioId;
        as.connectorId = connectorId;
        if (commModel == StationCommunicationModelEnum.NONE_OCPP) {
            as.stationCommModel = ActiveSessions.OCPP_STATION;
        } else if (commModel == StationCommunicationModelEnum.BLE_DISCOVER_CELLULAR) {
            as.stationCommModel = ActiveSessions.BLE_STATION_DISCOVER_CELLULAR;
        } else if (commModel == StationCommunicationModelEnum.BLE_WITH_CELLULAR) {
            as.stationCommModel = ActiveSessions.BLE_STATION_WITH_CELLULAR;
        } else if (commModel == StationCommunicationModelEnum.BLE_NO_CELLULAR) {
            as.stationCommModel = ActiveSessions.BLE_STATION_NO_CELLULAR;
        } else if (commModel == StationCommunicationModelEnum.HYBRID_NONE) {
            as.stationCommModel = ActiveSessions.HYBRID_STATION;
        }
        as.isQRSession = commModel == StationCommunicationModelEnum.NONE_OCPP;
        as.isBleSession = !as.isQRSession;
        // Timestamped with the device clock at the moment the session is recorded.
        as.recordCreated = new Date();

        return as;
    }

    @Override
    synchronized public void announceStatusChange(int statusCode, String reason) {
        // Synchronized because the BLE thread and Retrofit callbacks can both report. With no
        // activity the update is dropped, and views are touched only inside runOnUiThread.
        Activity masterActivity = getActivity();
        final ApplicationRatingModel applicationRatingModel = new ApplicationRatingModel();
        if (masterActivity != null) {
            masterActivity.runOnUiThread(() -> {
                // A null view here means onCreateView has not run or failed, so the whole update,
                // including session records and ratings, is skipped.
                if (_reasonTextTwo != null) {
                    if (!_chargingSessionFailure) {
                        _reasonTextTwo.setText(reason);
                        if (statusCode == START_FAILURE) {
                            _chargingSessionFailure = true;
                        }
                    }
                    switch (statusCode) {
                        case IN_PROGRESS:

                            // Approval is detected from the message text. BLE-based sessions are
                            // recorded as active at approval. QR sessions are recorded at
                            // START_SUCCESS instead.
                            if (reason.startsWith("Approved by station")) {
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).disableSpinner();
                                if (_commModel != StationCommunicationModelEnum.NONE_OCPP)
                                    new ActiveSessionsService().addToActiveSessionList(createActiveSessions(_station.getStationName(), _radioId, _connectorId, _commModel));
                            }
                            break;

                        case START_SUCCESS:
                            // QR authorization sends no IN_PROGRESS approval here, so the QR
                            // session record is created on success.
                            if (_commModel == StationCommunicationModelEnum.NONE_OCPP)
                                new ActiveSessionsService().addToActiveSessionList(createActiveSessions(_station.getStationName(), _radioId, _connectorId, _commModel));
                            _statusIcon.setImageResource(R.drawable.success);
                            _statusIcon.setVisibility(View.VISIBLE);
                            _acceptTitle.setText(getString(R.string.successExclaimLabel));
                            _reasonTextOne.setText(getString(R.string.yourSessionStartedSentence));
                            applicationRatingModel.adjustSuccessChargingSessionStarts(true);

                            // After 15 s this moves tab 1 to the active sessions list, unless the
                            // screen is paused, which triggers the pop on the next resume.
                            switchToActiveSessionsFragmentAfterDone();
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();
                            break;

                        case START_FAILURE:
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).disableSpinner();
                            _statusIcon.setImageResource(R.drawable.failure);
                            _statusIcon.setVisibility(View.VISIBLE);
                            _acceptTitle.setText(getString(R.string.itDidntWorkPhrase).toUpperCase());

                            _reasonTextOne.setText(getString(R.string.chargingSessionNotStartedSentence));
                            // _qrStatus 3 turns the retry button into an add-funds action and 4
                            // into a reservation-queue action. Any other value keeps the layout's
                            // default button text.
                            if (_qrStatus == 3) {
                                _tryAgainButton.setText(getString(R.string.addFundsYourAccountSentence));
                            } else if (_qrStatus == 4) {
                                _tryAgainButton.setText(getString(R.string.addToReservationQueueSentence));
                            }
                            // A reservation failure (4) is not counted against app or session
                            // ratings. Every other failure, including all BLE failures where
                            // _qrStatus is 0, is counted.
                            if (_qrStatus != 4) {
                                applicationRatingModel.adjustSuccessChargingSessionStarts(false);
                                new SessionRatingModel().sessionFailed(_radioId, _connectorId);
                            }
                            _tryAgainButton.setState(true);
                            _tryAgainButton.setVisibility(View.VISIBLE);


                            _tryAgainButton.setOnClickListener(v -> {

                                _tryAgainButton.onButtonClicked();
                                // The flag is set before popping so the station selection flow can
                                // see that the last attempt failed.
                                StartChargingSessionFragment._chargingFailure = true;
                                MainActivity.getFragmentTabManager().popBackStackToNamedFragment(1, SelectChargingStationFragment.class.getName());
                                if (_qrStatus == 3) {
                                    // For add-funds, the user is moved to tab 3 and the billing
                                    // card screen is pushed there. Tab 1 has already been popped
                                    // back to station selection.
                                    MainActivity mainActivity = (MainActivity) getContext();
                                    if (mainActivity != null) {
                                        mainActivity.switchTab(3);
                                    }
                                    BillingCardFragment billingCardFragment = new BillingCardFragment();
                                    MainActivity.getFragmentTabManager().pushFragment(3, billingCardFragment, BillingCardFragment.class.getName());
                                } else if (_qrStatus == 4) {
                                    ReservationFragment reservationFragment = new ReservationFragment();
                                    // Reuses this screen's arguments so the reservation screen
                                    // gets the same station and connector keys.
                                    reservationFragment.setArguments(getArguments());
                                    MainActivity.getFragmentTabManager().pushFragment(1, reservationFragment, ReservationFragment.class.getName());
                                }
                            });


                            break;

                    }
                }
            });
        }
    }

    private void switchToActiveSessionsFragmentAfterDone() {
        // new Handler() binds to the calling thread's looper. This is only called from inside
        // runOnUiThread, so the runnable runs on the main thread 15 000 ms later.
        new Handler().postDelayed(switchToActiveSessions, ONE_SECOND * 15);
    }

}
