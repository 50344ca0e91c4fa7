/*
 * Runs one communication session at a time with a charging station over BLE and with the back
 * office over REST calls and an OCPP client, to start or stop charging, replay saved sessions,
 * synchronize a station's sessions, or upload unacknowledged sessions. A start method first takes
 * the app-wide _commIsActive flag, polling until it is free, then builds a CurrentPhase that
 * launches two worker threads: a station manager and a back-office manager. The two threads step
 * through PHASE_1 to PHASE_6 in lock-step: each finishes its work for a phase, reports through
 * advanceToNextPhase, and meets the other at a two-party CyclicBarrier before reading the new
 * phase. The station thread passes its session data to the back-office thread after each phase.
 * The back-office thread publishes the idTag and transaction id that the station thread reads in
 * later phases. signalDone releases the flag once both threads have reported done.
 */
package com.alvonix.opconnect.pay;

import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.syrorex.TimeCounter;
import com.syrorex.ble.BleUtility;
import com.syrorex.ble.ConnectorStateEnum;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.messages.MeterValuesReq;
import com.syrorex.ocpp.messages.StartTransactionConf;
import com.syrorex.ocpp.messages.StartTransactionReq;
import com.syrorex.ocpp.messages.StopTransactionReq;
import com.syrorex.ocpp.records.SampleValueRecord;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.LoginRequest;
import com.alvonix.api.request.SessionRequest;
import com.alvonix.api.response.ChangeConfigurationResponse;
import com.alvonix.api.response.ChargingSessionResponseV2;
import com.alvonix.api.response.ConfigurationTerm;
import com.alvonix.api.response.MobileAuthError;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.ble.BleClient;
import com.alvonix.ble.conf.GetUnacknowledgedSession;
import com.alvonix.ble.conf.RemoteStartTransaction;
import com.alvonix.ble.conf.RemoteStopTransaction;
import com.alvonix.ble.conf.SessionReadings;
import com.alvonix.ble.conf.SetAcknowledgeSession;
import com.alvonix.ble.req.StartTransaction;
import com.alvonix.ble.req.StopTransaction;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.ocpp.OpConnectOcppClient;
import com.alvonix.ocpp.conf.SavedTransactionResponse;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.objectbox.MeterValueItems;
import com.alvonix.opconnect.objectbox.StationConfigItems;
import com.alvonix.opconnect.objectbox.StationConfigUpdates;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.alvonix.opconnect.pay.ChargingSessionCommunication.CommunicationPhase.*;

/**
 * Holds the station, connector, announcer and services for the current session. Each start or stop
 * method replaces _commSession. The inner managers read these outer fields while their threads
 * run, so changing a field mid-session, for example through changeStatusAnnouncer or
 * startSynchronizeSessions, affects threads that are already running.
 */
public class ChargingSessionCommunication {

    private static final boolean ACCEPT_BLE_CONFIG_CHANGES = false;
    /**
     * Passed as the reference flag to validateConnectorNum. With false, connector ids 1 to 3 are
     * kept as they are and any other id maps to 1; with true, every session would use OCPP
     * connector 0.
     */
    private static final boolean REFERENCE_CONNECTOR = false;
    /**
     * Connector id that startSynchronizeSessions stores. The first CurrentPhase constructor still
     * runs it through findIdleConnectorForCharging, so it can be replaced by the first idle
     * connector.
     */
    private static final int MAIN_CONTROLLER_ID = 0;
    /**
     * Upper bound on the unacknowledged sessions fetched from a station in one PHASE_5. It applies
     * both to the index-based fetch and to the id-range fetch.
     */
    private static final int MAX_ATTEMPT_UNACKNOWLEDGED_SESSIONS = 20;
    /**
     * Tokens that advanceToNextPhase and signalDone use to tell which worker is reporting. Any
     * other value makes both methods return at once without touching the phase.
     */
    private static final int CHARGING_STATION_TOKEN = 21;
    private static final int BACK_OFFICE_TOKEN = 43;
    /**
     * Marker transaction id used when the back office gives no real id, either for an offline
     * start or after an EXPIRED reply. Station phase 4 then confirms the start with an idTag
     * instead of an id. Back-office phase 5 sends no energy profile for a stop whose stored id
     * equals this marker.
     */
    private static final int BOGUS_TRANSACTION_ID = 23;
    /**
     * Static, so at most one session runs at a time across all instances. It is set only in
     * tryAcquireComm and cleared only in signalDone, once both worker threads have reported done.
     */
    private static volatile boolean _commIsActive = false;
    /**
     * Stays null unless it is set by the public constructor or by setReferences. The toasts that
     * check it are skipped while it is null.
     */
    private MainActivity _mainActivity = null;
    private Resources _resources;
    private UserChargingStation _station;
    private int _connectorId;
    private IOnStatusAnnouncementChange _statusAnnouncer;
    /**
     * Each instance creates its own service objects, and both worker threads of a session use them
     * through the outer object.
     */
    private ChargingSessionService _sessionService = null;
    private ActiveSessionsService _activeSessionService = null;
    private AutoTerminateChargingSessionManager _autoTerminate;
    /**
     * Only initialize creates this field, so it is null on objects built with the public
     * constructor.
     */
    private SessionRatingModel _sessionRating;
    /**
     * Phase controller of the running session. Every start method replaces it, and both worker
     * threads and isBleConnected read it.
     */
    private CurrentPhase _commSession;
    /**
     * Set only by the four-argument constructor and null otherwise. With null, neither
     * BLE_NO_CELLULAR nor HYBRID_NONE matches, so the back office counts as reachable whenever the
     * application says so, and the HYBRID_NONE skips do not apply.
     */
    private StationCommunicationModelEnum _commModel;
    /**
     * Two parties, one for each worker thread. Because the barrier is cyclic, the same object
     * paces every phase of every session this instance runs.
     */
    private final CyclicBarrier _cyclicBarrier = new CyclicBarrier(2);
    /**
     * Static lock that guards the ready flags in advanceToNextPhase and signalDone. It is also the
     * monitor a waiting worker sleeps on until the other worker advances the phase.
     */
    private static final Object _syncObject = new Object();

    /**
     * Sets only the activity, its resources and the three services. _station, _statusAnnouncer and
     * _sessionRating stay null, and _connectorId stays 0.
     */
    public ChargingSessionCommunication(MainActivity mainActivity){

        _mainActivity = mainActivity;
        // Resources come from the activity, so a null activity leaves _resources null.
        if (null != _mainActivity) {
            _resources = mainActivity.getResources();
        }

        _sessionService = new ChargingSessionService();

        _autoTerminate = new AutoTerminateChargingSessionManager();

        _activeSessionService = new ActiveSessionsService();
    }

    /**
     * Rebuilds a station object from the saved session's station id only and attaches no status
     * announcer.
     */
    ChargingSessionCommunication(ChargingStationSession session) {

        UserChargingStation station = new UserChargingStation(session.getStationId());

        initialize(station, session.getConnectorId(), null);
    }
    ChargingSessionCommunication(UserChargingStation station, int connectorId, IOnStatusAnnouncementChange announcer){

        initialize(station, connectorId, announcer);
    }
    /**
     * _commModel is set after initialize, which does not touch it. It must be in place before a
     * start method builds the back-office manager, because that manager reads it in its
     * constructor.
     */
    ChargingSessionCommunication(UserChargingStation station, int connectorId, IOnStatusAnnouncementChange announcer, StationCommunicationModelEnum model) {

        initialize(station, connectorId, announcer);
        _commModel = model;
    }
    /**
     * Shared set-up for the package-private constructors. It always clears _mainActivity, so
     * toasts and _resources stay unavailable until setReferences is called.
     */
    private void initialize(UserChargingStation station, int connectorId, IOnStatusAnnouncementChange announcer){

        _station = station;
        _connectorId = connectorId;
        _statusAnnouncer = announcer;
        _mainActivity = null;
        _sessionService = new ChargingSessionService();
        _autoTerminate = new AutoTerminateChargingSessionManager();
        _activeSessionService = new ActiveSessionsService();
        _sessionRating = new SessionRatingModel();
    }
    public static boolean isCommActive() {

        return _commIsActive;
    }

    /**
     * Atomic test-and-set on the class monitor. Only the caller that flips the flag from false to
     * true gets true, so two threads cannot both start a session.
     */
    private static synchronized boolean tryAcquireComm() {

        if (_commIsActive) {
            return false;
        }
        _commIsActive = true;
        return true;
    }

    /**
     * Supplies the activity after construction. Every announcement reads _resources, so an object
     * that has an announcer needs this call before its first start call.
     */
    protected void setReferences(MainActivity mainActivity) {

        _mainActivity = mainActivity;
        if (null != _mainActivity) {
            _resources = mainActivity.getResources();
        }
    }

    /**
     * Blocks the caller until the session slot is free, announces progress, then starts the
     * threads for a START_CHARGING session with the pay flag off. It returns as soon as both
     * threads are running, without waiting for the session to finish.
     */
    protected void startOpconnectChargingSession(String userToken) {

        // Tries the fast path first. waitingToInitiateComm returns only after it has taken the
        // flag itself, so after this statement the flag belongs to this session either way.
        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }

        if (null != _statusAnnouncer) {
            // Announce about connecting to Fetch Controller
            _statusAnnouncer.announceStatusChange(30,
                    _resources.getString(R.string.connectingPhrase));
        }
        // The CurrentPhase constructor starts both threads before this assignment completes. It
        // assigns _commSession itself, so the threads do not read the previous session.
        _commSession = new CurrentPhase(CommunicationSessionEnum.START_CHARGING, _station,
                _connectorId, userToken, false);
    }

    /**
     * Announces the wait once, then retries the flag every 500 ms with no limit. The calling
     * thread stays blocked until the running session's signalDone clears the flag.
     */
    private void waitingToInitiateComm() {

        if (null != _statusAnnouncer) {
            // Announce about waiting to connect to Fetch Controller
            _statusAnnouncer.announceStatusChange(30,
                    _resources.getString(R.string.waitingToConnectPhrase));
        }
        while (!tryAcquireComm())
        {
            try {
                // Exceptions from the sleep are swallowed, so an interruption only shortens one
                // wait.
                TimeCounter.sleepCounter(500);
            }
            catch (Exception e) {
            }
        }
    }
    /**
     * Same as startOpconnectChargingSession except that the pay flag is set. When the back office
     * is reachable, that flag makes back-office phase 1 skip both the login and the authorization
     * request.
     */
    protected void startAndroidPayChargingSession(String userToken) {

        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }

        if (null != _statusAnnouncer) {
            // Announce about connecting to Fetch Controller
            _statusAnnouncer.announceStatusChange(30,
                    _resources.getString(R.string.connectingPhrase));
        }
        _commSession = new CurrentPhase(CommunicationSessionEnum.START_CHARGING, _station,
                _connectorId, userToken, true);
    }
    /**
     * Starts a STOP_CHARGING session on the stored connector without a user token. Unlike the
     * start methods, it makes no announcement before the threads start.
     */
    protected void stopChargingSession() {

        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }

        _commSession = new CurrentPhase(CommunicationSessionEnum.STOP_CHARGING, _station,
                _connectorId, null, false);
    }
    /**
     * Starts a BLE_STOP_CHARGING session. Its phase begins at PHASE_2, so the phase 1 clock sync
     * and acknowledged-session transfer are skipped. The station thread then waits for a stop
     * report that the station sends on its own, without a remote stop request.
     */
    protected void stopBleOnlyChargingSession() {

        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }

        _commSession = new CurrentPhase(CommunicationSessionEnum.BLE_STOP_CHARGING,
                _station, _connectorId, null, false);
    }
    /**
     * Replays a saved start to the back office. The saved data fixes the station and the
     * connector. For this type the station thread has no work in any phase and only paces the
     * phases.
     */
    protected void startChargingSessionToBackOffice(ChargingStationSession chargingSessionData) {

        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }
        _commSession = new CurrentPhase(CommunicationSessionEnum.BACK_OFFICE_START_CHARGING,
                chargingSessionData);
    }
    /**
     * Replays a saved stop. For this type the back office only runs the PHASE_6 upload of
     * unacknowledged sessions, because phases 3 and 5 act only on STOP_CHARGING and
     * BLE_STOP_CHARGING, and PHASE_6 saves no session data for this type.
     */
    protected void stopChargingSessionToBackOffice(ChargingStationSession chargingSessionData) {

        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }
        _commSession = new CurrentPhase(CommunicationSessionEnum.BACK_OFFICE_STOP_CHARGING,
                chargingSessionData);
    }
    /**
     * Synchronizes with a station's main controller, without an announcer. The station thread
     * reads the station's unacknowledged count and newest id in PHASE_2 and fetches the sessions
     * in PHASE_5. The final advance does not close the BLE link for this type.
     */
    protected void startSynchronizeSessions(UserChargingStation station) {
        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }
        _station = station;
        _connectorId = MAIN_CONTROLLER_ID;
        _statusAnnouncer = null;
        _commSession = new CurrentPhase(CommunicationSessionEnum.SYNCHRONIZE_CHARGING_SESSIONS, _station, _connectorId,
                null, false);
    }

    /**
     * Returns at once. A background thread checks for stations that hold unacknowledged session
     * data and waits until the account has a non-blank session id. It then runs a separate
     * SEND_UNACKNOWLEDGED_CHARGING_SESSIONS session to upload that data.
     */
    public void sendUnacknowledgeSessionsIfNeeded() {

        Thread t = new Thread(() -> {
            if (!OpConnectApplication.isRelease) {
                Log.d("unack", "sendUnack thread has started.");
            }
            ArrayList<Integer> stationList = _sessionService.stationsWithUnacknowledgedSessionData();
            if (!OpConnectApplication.isRelease) {
                Log.d("unack", "stationList.size(): " + stationList.size());
            }
            if (stationList.size() > 0) {
                // Yes.  There are stations with sessions that need to be sent.

                // Check if we have received from BackOffice a session id.
                UserAccountService account = new UserAccountService();
                String sessionId = account.getGenericAuthorization();
                // Re-reads the id up to 8 times, 15 seconds apart, so the thread gives up after
                // about two minutes. For example, if the id is still blank when i reaches 8, the
                // loop breaks with the id blank and nothing is sent.
                for (int i = 0; (null == sessionId) || sessionId.trim().isEmpty(); ++i){
                    if (i < 8){
                        try {
                            TimeCounter.sleepCounter(15000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sessionId = account.getGenericAuthorization();
                    }
                    else {
                        // Give up trying to connect to back office.
                        break;
                    }
                }
                if (!OpConnectApplication.isRelease) {
                    Log.d("unack", "sessionId received: " + ((null != sessionId) && !sessionId.trim().isEmpty()));
                }
                if ((null != sessionId) && !sessionId.trim().isEmpty()){
                    // Yes.  Send the unacknowledged sessions in _sessionService.
                    ChargingSessionCommunication communication =
                            new ChargingSessionCommunication(null,-1, null);

                    communication.startSendUnacknowledgedSessions();
                }
            }
            if (!OpConnectApplication.isRelease) {
                Log.d("unack", "sendUnack thread is ending.");
            }

        });
        t.setName("sendUnack");
        if (!OpConnectApplication.isRelease) {
            Log.i("unack", "Starting sendUnack thread.");
        }
        t.start();
    }
    /**
     * Uses a placeholder station and connector -1 because this session type has no station work.
     * Only back-office PHASE_6 acts, and only when the back office is reachable: it sends the
     * unacknowledged sessions of every station.
     */
    protected void startSendUnacknowledgedSessions() {

        if (!tryAcquireComm()) {
            waitingToInitiateComm();
        }

        _station = new UserChargingStation("dummy_station", -1);
        _connectorId = -1;
        _statusAnnouncer = null;
        _commSession = new CurrentPhase(CommunicationSessionEnum.SEND_UNACKNOWLEDGED_CHARGING_SESSIONS,
                _station, _connectorId, null, false);

    }
    /**
     * Takes effect at once for running threads, because they read _statusAnnouncer on every
     * announcement.
     */
    protected void changeStatusAnnouncer(IOnStatusAnnouncementChange newAnnouncer){

        _statusAnnouncer = newAnnouncer;
    }

    /**
     * Null-safe: returns false when no session has been created yet or when the station manager
     * has no BLE client.
     */
    protected boolean isBleConnected() {
        return ((null != _commSession)
                && (null != _commSession._stationComm)
                && _commSession._stationComm.isBleConnected());
    }

    /**
     * Shared state for one session, owned by the outer object through _commSession. It holds the
     * current phase, the two ready flags that gate each advance, and the error flag set by
     * terminateCommunication.
     */
    private class CurrentPhase {
        private final CommunicationSessionEnum _type;
        /**
         * Volatile because whichever worker completes the pair writes it, and both loops read it
         * without holding a lock.
         */
        private volatile CommunicationPhase _phase;
        private final int _sessionStationId;
        /**
         * The connector id is narrowed to a byte by the casts in the constructors.
         */
        private final byte _sessionConnectorId;
        /**
         * Ready flags, one for each worker. They are set under _syncObject and cleared together
         * once the phase has advanced.
         */
        private boolean _chargingStationCommIsReady;
        private boolean _backOfficeCommIsReady;
        /**
         * Set by either worker when an error occurs. It is checked only when both workers report,
         * so the work of the current phase finishes on both sides before the session jumps to
         * PHASE_DONE.
         */
        private boolean _terminateComm;

        private final ChargingStationCommunicationManager _stationComm;
        private final Thread _stationThread;
        private final BackOfficeCommunicationManager _officeComm;
        private final Thread _officeThread;

        // Constructor used when starting a charging session.
        CurrentPhase(CommunicationSessionEnum sessionType, UserChargingStation station,
                     int connectorId, String userToken, boolean usingAndroidPay) {

            _type = sessionType;
            _phase = PHASE_1;
            // BLE_STOP_CHARGING begins at PHASE_2, so no phase 1 work runs for it on either side.
            if (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING) {
                _phase = PHASE_2;
            }
            if (!OpConnectApplication.isRelease) {
                Log.d(">>>", "==========  Starting Communication Session Type: " + sessionType + " ==========");
            }
            _sessionStationId = station.getStationId();
            // A stop is for the connector of the session; a start looks for an idle one.
            _sessionConnectorId = ((sessionType == CommunicationSessionEnum.STOP_CHARGING) ||
                    (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING)) ?
                    (byte) connectorId : findIdleConnectorForCharging(station, connectorId);
            _chargingStationCommIsReady = false;
            _backOfficeCommIsReady = false;
            _terminateComm = false;

            // The station manager and the back-office manager are built for the same station and
            // connector, each on its own thread.
            _stationComm = new ChargingStationCommunicationManager(_sessionStationId, _sessionConnectorId);
            _stationThread = new Thread(null, _stationComm, "OpBleComm");

            _officeComm = new BackOfficeCommunicationManager(station.getStationName(), _sessionStationId, _sessionConnectorId);
            // A null token is left unset, so back-office phase 1 logs in to obtain one.
            if (null != userToken) {
                _officeComm.setUserToken(userToken);
            }
            // The pay flag applies only to START_CHARGING; every other type forces it off.
            if (sessionType == CommunicationSessionEnum.START_CHARGING) {
                _officeComm.usingAndroidPay(usingAndroidPay);
            }
            else {
                _officeComm.usingAndroidPay(false);
            }
            _officeThread = new Thread(null, _officeComm, "OpOcppComm");
            // Gives the station thread a reference to the back-office manager. The station thread
            // uses it to read the idTag and transaction id and to hand its session data over.
            _stationComm.setBackOfficeReference(_officeComm);

            // Finally start the threads, which read this phase through _commSession.
            _commSession = this;
            _stationThread.start();
            _officeThread.start();
        }

        // Constructor used when sending saved session data to the back office.
        CurrentPhase(CommunicationSessionEnum sessionType, ChargingStationSession sessionData){

            _type = sessionType;
            _phase = PHASE_1;
            if (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING) {
                _phase = PHASE_2;
            }
            if (!OpConnectApplication.isRelease) {
                Log.d(">>>", "==========  Starting Communication Session Type: " + sessionType + " ==========");
                Log.d(">>>", "Saved Session Data: " + sessionData.serialize(true));
            }
            _sessionStationId = sessionData.getStationId();
            // The connector comes from the saved data without an idle check and is narrowed to a
            // byte.
            _sessionConnectorId = (byte)sessionData.getConnectorId();
            _chargingStationCommIsReady = false;
            _backOfficeCommIsReady = false;
            _terminateComm = false;

            _stationComm = new ChargingStationCommunicationManager(_sessionStationId, _sessionConnectorId);
            _stationThread = new Thread(null, _stationComm, "OpBleComm");

            // The back-office manager keeps this same session object, not a copy, so any change
            // made through it also shows in the caller's object.
            _officeComm = new BackOfficeCommunicationManager(sessionData);
            _officeComm.usingAndroidPay(false);
            _officeThread = new Thread(null, _officeComm, "OpOcppComm");
            _stationComm.setBackOfficeReference(_officeComm);

            // Finally start the threads, which read this phase through _commSession.
            _commSession = this;
            _stationThread.start();
            _officeThread.start();
        }

        /**
         * Keeps the requested connector when it exists and is idle. Otherwise it returns the first
         * idle connector, or 0 if none is idle. For example, a station with 2 connectors and a
         * request for connector 2 fails the range check, so the scan runs; if connector 0 is
         * charging and connector 1 is idle, it returns 1.
         */
        private byte findIdleConnectorForCharging(UserChargingStation station, int connectorId) {

            byte useThisConnectorId;

            if ((connectorId < station.getNumConnector()) &&
                    (station.getConnectorStatus(connectorId) == ConnectorStateEnum.IDLE_STATE)){
                // The user selected a connectorId value so we must use it.
                useThisConnectorId = (byte) connectorId;
            }
            else {
                useThisConnectorId = 0;
                for (int i=0; i<station.getNumConnector(); ++i){
                    if (_station.getConnectorStatus(i) == ConnectorStateEnum.IDLE_STATE){
                        // An idle connector was found.
                        useThisConnectorId = (byte) i;
                        break;
                    }
                }
            }
            return useThisConnectorId;
        }
        synchronized CommunicationSessionEnum getSessionType(){ return _type; }
        synchronized CommunicationPhase getSessionPhase() { return _phase; }
        /**
         * Each worker calls this when it has finished the current phase. The first caller raises
         * its flag and waits. The second caller finds both flags set, moves the phase one step (or
         * to PHASE_DONE on an error), wakes the first caller and clears both flags. For example,
         * the station finishes PHASE_2 first and waits; the back office arrives, sets PHASE_3 and
         * notifies; both workers then meet at the barrier and run PHASE_3.
         */
        void advanceToNextPhase(int fromCommToken) {

            boolean bothReady = false;
            synchronized (_syncObject) {
                if (fromCommToken == CHARGING_STATION_TOKEN) {
                    _chargingStationCommIsReady = true;
                }
                else if (fromCommToken == BACK_OFFICE_TOKEN) {
                    _backOfficeCommIsReady = true;
                }
                else {
                    // Unknown token
                    return;
                }
                // Read inside the lock, so only one caller can see both flags set for a given
                // phase.
                bothReady = _chargingStationCommIsReady && _backOfficeCommIsReady;
            }
            if (bothReady) {
                // Both communication procedures for previous phase are done.
                // Advance to next phase.
                if (_terminateComm) {
                    // There was some error.
                    // Advance to PHASE_DONE and unregister the BLE receiver.
                    if (!OpConnectApplication.isRelease) {
                        Log.d("advanceToNextPhase()", "ERROR: advance to DONE and Terminate BLE Connection");
                    }
                    _phase = PHASE_DONE;
                    _stationComm._bleClient.unRegisterReceiver();

                    // Announce about an unexpected condition
                    if ((null != _statusAnnouncer) && (null != _resources)) {
                        _statusAnnouncer.announceStatusChange(50,
                                _resources.getString(R.string.somethingIsWrong));
                    }
                }
                else {
                    // Normal control flowing from one phase to the next.
                    if (_phase == PHASE_1) {
                        _phase = PHASE_2;
                    } else if (_phase == PHASE_2) {
                        _phase = PHASE_3;
                    } else if (_phase == PHASE_3) {
                        _phase = PHASE_4;
                    } else if (_phase == PHASE_4) {
                        _phase = PHASE_5;
                    } else if (_phase == PHASE_5) {
                        _phase = PHASE_6;
                    } else {
                        _phase = PHASE_DONE;

                        // NOTE: the PHASE_DONE must execute 'signalDone()'.
                        // signalDone() will set _commIsActive to FALSE.
                        if (_type != CommunicationSessionEnum.SYNCHRONIZE_CHARGING_SESSIONS) {
                            _stationComm.terminateBleConnection();
                        }
                    }
                    if (!OpConnectApplication.isRelease) {
                        Log.d(">>>", "Advancing to phase: " + _phase);
                    }
                }

                // The notify and the clearing of both flags happen in one locked block, so the
                // waiting worker finds both flags false when it wakes and leaves its wait loop.
                synchronized (_syncObject) {
                    _syncObject.notifyAll();
                    _chargingStationCommIsReady = false;
                    _backOfficeCommIsReady = false;
                }
            }
            else {
                // Wait until the other thread advances the phase and clears both flags.
                while (_chargingStationCommIsReady || _backOfficeCommIsReady) {
                    synchronized (_syncObject) {
                        try {
                            // The timed wait re-checks the flags every 5 seconds even if a notify
                            // is missed.
                            _syncObject.wait(5000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
        /**
         * Only raises the flag. The session stops at the next advanceToNextPhase, after both
         * workers finish the phase they are in.
         */
        void terminateCommunication() {

            _terminateComm = true;
        }
        /**
         * Each worker calls this after PHASE_6 and again once the phase is PHASE_DONE. When both
         * have reported, the app-wide flag is released and a pending BLE scan may start. The ready
         * flags are not cleared here; only advanceToNextPhase clears them.
         */
        void signalDone(int fromCommToken) {

            boolean bothReady = false;
            synchronized (_syncObject) {
                if (fromCommToken == CHARGING_STATION_TOKEN) {
                    _chargingStationCommIsReady = true;
                }
                else if (fromCommToken == BACK_OFFICE_TOKEN) {
                    _backOfficeCommIsReady = true;
                }
                else {
                    // Unknown token
                    return;
                }
                bothReady = _chargingStationCommIsReady && _backOfficeCommIsReady;
            }
            if (bothReady) {
                // Both communication procedures for previous phase are done.
                if (_terminateComm) {
                    if (!OpConnectApplication.isRelease) {
                        Log.d(">>>", "== ERROR ==  Finished Communication Session Type: " + _type + " == ERROR ==");
                    }
                    _stationComm._bleClient.unRegisterReceiver();
                } else {
                    if (!OpConnectApplication.isRelease) {
                        Log.d(">>>", "==========  Finished Communication Session Type: " + _type + " ==========");
                    }
                }
                // Released before the worker loops end, so a waiting start call can begin its own
                // session while this session's threads are still finishing.
                _commIsActive = false;
                // Check for pending starting of BLE Scan.
                MainActivity.checkToEnableBleScan();
            }
            // Cleared by every caller, whether or not the other side has reported yet.
            _terminateComm = false;
        }
    }

    /**
     * Back-office worker. It makes the REST calls for login and authorization in phase 1, sends
     * the OCPP start or stop transaction in phase 3 and an energy profile in phase 5, and in phase
     * 6 uploads unacknowledged sessions and saves the session data for later upload.
     */
    private class BackOfficeCommunicationManager implements Runnable {

        /**
         * Poll interval in ms for the waits on asynchronous replies, and the pause between phases.
         */
        private static final long MINOR_PAUSE = 50;
        private final OpConnectOcppClient _ocppClient;
        private CommunicationPhase _backOfficePhase;
        private final String _sessionStationName;
        private final int _sessionStationId;
        private final byte _sessionConnectorId;
        /**
         * OCPP connector number, derived once by validateConnectorNum.
         */
        private final int _sessionOccpConnectorNum;
        /**
         * Decided once, at construction: false for the two BLE-only models, otherwise the
         * application's reachability at that moment. Later reachability changes do not affect the
         * phase work of this session.
         */
        private final boolean _isReachable;
        /**
         * Raised before each asynchronous REST call and cleared by the call's callbacks. The
         * calling phase spins on it every MINOR_PAUSE.
         */
        private boolean _pauseForApiResponse;
        private ChargingStationSession _chargingSessionData;
        private boolean _androidPayOption;
        private String _userToken;
        /**
         * Volatile because this thread or a callback writes it and the station thread reads it in
         * its phases 2 and 4.
         */
        private volatile long _transactionId;
        private volatile String _idTag;
        /**
         * These three fields hold the approval flag, the queued-config flag and the error code
         * from the last authorization reply.
         */
        private boolean _approved;
        private boolean _hasConfigChange;
        private int _mobileAuthBLEErrorCode;

        /**
         * Starts with fresh session data that holds only the station, connector and name. The
         * station thread fills in the rest through setChargingSessionData.
         */
        BackOfficeCommunicationManager(String chargingStationName, int chargingStationId, byte connectorId) {
            // PHASE_DONE never equals the starting shared phase, so run() skips the advance on its
            // first pass and goes straight to the barrier.
            _backOfficePhase = PHASE_DONE;
            _androidPayOption = false;
            _userToken = null;
            _idTag = null;
            _chargingSessionData = new ChargingStationSession(chargingStationId, connectorId, "");
            _chargingSessionData.setStationName(chargingStationName);
            _sessionStationName = chargingStationName;
            _sessionStationId = chargingStationId;
            _sessionConnectorId = connectorId;
            _sessionOccpConnectorNum = validateConnectorNum((int)_sessionConnectorId, REFERENCE_CONNECTOR);
            // Reads the outer _commModel as it is when this session starts.
            _isReachable = ((_commModel == StationCommunicationModelEnum.BLE_NO_CELLULAR) ||
                    (_commModel == StationCommunicationModelEnum.HYBRID_NONE)) ?
                false : OpConnectApplication.getBackOfficeIsReachable();
            _ocppClient = new OpConnectOcppClient(chargingStationName);
        }
        /**
         * Replay constructor. It uses the saved session object itself, so the station, connector
         * and name all come from that object.
         */
        BackOfficeCommunicationManager(ChargingStationSession sessionData) {
            _backOfficePhase = PHASE_DONE;
            _androidPayOption = false;
            _userToken = null;
            _idTag = null;
            _chargingSessionData = sessionData;
            _sessionStationName = sessionData.getStationName();
            _sessionStationId = _chargingSessionData.getStationId();
            _sessionConnectorId = (byte) _chargingSessionData.getConnectorId();
            _sessionOccpConnectorNum = validateConnectorNum((int)_sessionConnectorId, REFERENCE_CONNECTOR);
            _isReachable = ((_commModel == StationCommunicationModelEnum.BLE_NO_CELLULAR) ||
                    (_commModel == StationCommunicationModelEnum.HYBRID_NONE)) ?
                    false : OpConnectApplication.getBackOfficeIsReachable();
            _ocppClient = new OpConnectOcppClient(_sessionStationName);
        }

        private void setUserToken(String userToken) {

            _userToken = userToken;
        }

        private void usingAndroidPay(boolean pay) {

            _androidPayOption = pay;
        }

        /**
         * Read by the station thread in phases 2 and 4, after back-office phase 1 has stored the
         * idTag.
         */
        protected String getBackOfficeIdTag() {

            return _idTag;
        }

        /**
         * Read by station phase 4, after back-office phase 3 has stored the id.
         */
        protected long getTransactionId() {

            return _transactionId;
        }

        /**
         * Merges station-side data into this manager's session data. The first non-null value is
         * copied, later values are deep-merged into that copy, and a null argument only makes sure
         * a data object exists.
         */
        protected void setChargingSessionData(ChargingStationSession sessionData) {

            if (null != sessionData) {
                if (null == _chargingSessionData) {
                    _chargingSessionData = new ChargingStationSession(sessionData);
                }
                else {
                    _chargingSessionData.deepMerge(sessionData);
                }
            }
            else {
                if (null == _chargingSessionData) {
                    _chargingSessionData = new ChargingStationSession(_sessionStationId, _sessionConnectorId, "");
                }
            }
        }

        /**
         * Exceptions from the sleep are ignored, so an interruption only shortens the pause.
         */
        private void pauseBackOfficeComm(long millis) {
            try {
                TimeCounter.sleepCounter(millis);
            } catch (final Exception e) {
            }
        }
        /**
         * Logs in with the stored credentials and keeps the returned auth token. The call is
         * asynchronous: this method raises _pauseForApiResponse and the callbacks clear it, so the
         * caller must spin until the flag drops before it reads _userToken. A rejected login or a
         * network failure marks the session for termination.
         */
        private void getUserToken(String email, String password) {

            _pauseForApiResponse = true;

            try{
                LoginRequest loginRequest = new LoginRequest(email, password);

                // set up the call
                Call<SessionResponse> getToken = OpconnectApi.getOpconnectClient().loginSession(loginRequest);

                // enqueue the call
                getToken.enqueue(new Callback<SessionResponse>() {

                    @Override
                    public void onResponse(final Call<SessionResponse> call,
                                           final Response<SessionResponse> response) {

                        final int status = response.code();
                        if (!OpConnectApplication.isRelease) {
                            Log.v("API getUserToken", "1 status -->" + status);
                        }
                        if (status == 200) {
                            SessionResponse sessionResponse = Objects.requireNonNull(response.body());
                            // Only an authorizationCode of 1 counts as a successful login. Any
                            // other code, or any status other than 200, falls through to the
                            // rejection handling below.
                            if (sessionResponse.authorizationCode == 1) {
                                sessionResponse = response.body();
                                _userToken = sessionResponse.authToken;

                                // Cleared after the token is stored, so the waiting phase sees the
                                // token when it resumes.
                                _pauseForApiResponse = false;

                                if (null != _statusAnnouncer) {
                                    // Announce the connection to back office.
                                    _statusAnnouncer.announceStatusChange(30,
                                            _resources.getString(R.string.connectedToBackOfficePhrase));
                                }
                                return;
                            }
                        }
                        _pauseForApiResponse = false;

                        // The log in was not accepted.
                        if (null != _mainActivity) {
                            final String msg2 = _resources.getString(R.string.logInNotAcceptedTryAgainSentence);
                            // Toasts are shown only when an activity was given. On Android,
                            // Retrofit delivers these callbacks on the main thread.
                            Toast.makeText(_mainActivity, msg2, Toast.LENGTH_LONG).show();
                        }
                        if (null != _statusAnnouncer) {
                            _statusAnnouncer.announceStatusChange(50,
                                    _resources.getString(R.string.logInNotAcceptedTryAgainSentence));
                        }
                        // The caller still goes on to request an idTag. The session stops only at
                        // the next phase advance.
                        _commSession.terminateCommunication();
                    }
                    @Override
                    public void onFailure(final Call<SessionResponse> call, final Throwable t) {

                        _pauseForApiResponse = false;

                        // API call has failed for some reason.
                        if (null != _mainActivity) {
                            MainActivity.displayNetworkProblemToast(_mainActivity);
                        }
                        if (null != _statusAnnouncer) {
                            _statusAnnouncer.announceStatusChange(50,
                                    _resources.getString(R.string.networkProblemTryAgainSentence));
                        }
                        _commSession.terminateCommunication();
                    }
                });
            }
            catch (final Exception ex){

                _pauseForApiResponse = false;

                // Handle exception
                ex.printStackTrace();
            }
        }
        /**
         * Asks the back office to authorize a session on this station and connector, and stores
         * the approval flag, queued-config flag, error code and idTag. Like getUserToken, it
         * returns before the reply arrives, so the caller spins on _pauseForApiResponse.
         */
        private void getIdTag(final CommunicationSessionEnum sessionType) {

            _pauseForApiResponse = true;

            try{
                if (null != _statusAnnouncer) {
                    // Announce about asking BackOffice to authorize session.
                    _statusAnnouncer.announceStatusChange(30,
                            _resources.getString(R.string.authorizingPhrase));
                }

                // Station names are sent with an "OC" prefix. For example, "1234" becomes
                // "OC1234", while "OC1234" is left as is.
                String stationName = _sessionStationName;
                if (!stationName.startsWith("OC")) {
                    stationName = "OC" + _sessionStationName;
                }
                if (!OpConnectApplication.isRelease) {
                    Log.v("API", "getAuthRequest(stationName=" + stationName + ", connectorId=" + (int)_sessionConnectorId + ")");
                }
                // The raw connector id goes into this request, not the OCPP number from
                // validateConnectorNum.
                SessionRequest sessionRequest = new SessionRequest(stationName, _sessionConnectorId);

                // set up the call
                Call<ChargingSessionResponseV2> getSession = OpconnectApi.getOpconnectClient()
                        .ChargingSessionV2("Android", _userToken, sessionRequest);

                // enqueue the call
                getSession.enqueue(new Callback<ChargingSessionResponseV2>() {

                    @Override
                    public void onResponse(final Call<ChargingSessionResponseV2> call,
                                                     final Response<ChargingSessionResponseV2> response) {

                        final int status = response.code();

                        if (!OpConnectApplication.isRelease) {
                            Log.v("API", "1 status -->" + status);
                        }
                        if(status == 200){

                            final ChargingSessionResponseV2 sessionResponse =  response.body();

                            _approved = sessionResponse.isApproved();
                            _hasConfigChange = sessionResponse.isConfigQueued();
                            _mobileAuthBLEErrorCode = sessionResponse.getError();
                            _idTag = sessionResponse.idTag;

                            _sessionRating.receiveTokenAuthId(_sessionStationId, _sessionConnectorId,
                                    sessionResponse.TokenAuthId);

                            // Cleared only after all reply fields are stored, so
                            // phaseOneOperations reads a complete result once its wait ends.
                            _pauseForApiResponse = false;

                            if (_approved) {
                                if (null != _statusAnnouncer) {
                                    // Announce back office has approved of this charging session.
                                    _statusAnnouncer.announceStatusChange(30,
                                            _resources.getString(R.string.userAuthorizedConnectToStationSentence));
                                }
                            } else if (sessionType == CommunicationSessionEnum.START_CHARGING) {

                                // The authorization was not accepted.
                                String msg = _resources.getString(R.string.authorizationDeniedTryAgainSentence);
                                // Error codes are matched against MobileAuthError ordinals, so the
                                // enum's order has to match the codes the back office sends. An
                                // unmatched code keeps the general denial message.
                                if (_mobileAuthBLEErrorCode == MobileAuthError.TIMEOUT.ordinal()) {
                                    msg = _resources.getString(R.string.authorizationDeniedTimeoutSentence);
                                } else if (_mobileAuthBLEErrorCode == MobileAuthError.STATION_REJECT.ordinal()) {
                                    msg = _resources.getString(R.string.authorizationDeniedStationRejectSentence);
                                } else if (_mobileAuthBLEErrorCode == MobileAuthError.BALANCE.ordinal()) {
                                    msg = _resources.getString(R.string.authorizationDeniedBalanceSentence);
                                }else if (_mobileAuthBLEErrorCode == MobileAuthError.RESERVED.ordinal()) {
                                    msg = _resources.getString(R.string.authorizationDeniedReservedSentence);
                                }else if (_mobileAuthBLEErrorCode == MobileAuthError.PRIVATE_ACCESS_NOT_YET_GRANTED.ordinal()) {
                                    msg = _resources.getString(R.string.authorizationDeniedPrivateAccessNotYetGrantedSentence);
                                }else if (_mobileAuthBLEErrorCode == MobileAuthError.BLOCKED_USER.ordinal()) {
                                    msg = _resources.getString(R.string.authorizationDeniedBlockedUserSentence);
                                }else if (_mobileAuthBLEErrorCode == MobileAuthError.USER_NOT_VALIDATED.ordinal()) {
                                    msg = _resources.getString(R.string.authorizationDeniedUserNotValidatedSentence);
                                }
                                if (null != _mainActivity) {
                                    Toast.makeText(_mainActivity, msg, Toast.LENGTH_LONG).show();
                                }
                                if (null != _statusAnnouncer) {
                                    _statusAnnouncer.announceStatusChange(50, msg);
                                }
                                // When a configuration change is queued, the denied session is not
                                // terminated and runs through its remaining phases.
                                if (!_hasConfigChange) {
                                    // There will be no additional Back Office communications.
                                    // The session will be terminated.
                                    // This includes ending the existing Bluetooth communication
                                    _commSession.terminateCommunication();
                                }
                            }
                            else {
                                // The BackOffice is not able to authorize the user.
                                // BLE only authorization is available.
                                _idTag = "::" + BleUtility.generateIdTag();
                            }
                        }
                        else{
                            // Any status other than 200 is shown together with its code and ends
                            // the session at the next advance.
                            _pauseForApiResponse = false;

                            if (null != _mainActivity) {
                                String msg = _resources.getString(R.string.authorizationFailedTryAgainSentence) + " (" + status + ")";
                                Toast.makeText(_mainActivity, msg, Toast.LENGTH_LONG).show();
                            }
                            if (null != _statusAnnouncer) {
                                String msg = _resources.getString(R.string.authorizationFailedTryAgainSentence) + " (" + status + ")";
                                _statusAnnouncer.announceStatusChange(50, msg);
                            }
                            _commSession.terminateCommunication();
                        }
                    }
                    @Override
                    public void onFailure(final Call<ChargingSessionResponseV2> call, final Throwable t) {

                        // A network failure announces the problem but does not terminate the
                        // session. _idTag keeps its earlier value, and for START_CHARGING a null
                        // idTag makes station phase 2 return without sending a start request.
                        _pauseForApiResponse = false;

                        // API call has failed for some reason.
                        if (null != _mainActivity) {
                            MainActivity.displayNetworkProblemToast(_mainActivity);
                        }
                        if (null != _statusAnnouncer) {
                            _statusAnnouncer.announceStatusChange(50,
                                    _resources.getString(R.string.networkProblemTryAgainSentence));
                        }
                    }
                });
            }
            catch (final Exception ex){

                _pauseForApiResponse = false;

                // Handle exception
                ex.printStackTrace();
            }
        }
        /**
         * Fetches the queued configuration for this station. Through _sessionService it stores one
         * update header with the reply's config id and reset flag, plus one item for each changed
         * key, each item with status 1. Like the other calls, it uses the _pauseForApiResponse
         * handshake.
         */
        private void getConfigChanges() {

            _pauseForApiResponse = true;

            try{
                // set up the call
                Call<ChangeConfigurationResponse> getChanges = OpconnectApi
                        .getOpconnectClient()
                        .ChangeConfiguration(_userToken, _sessionStationId);

                // enqueue the call
                getChanges.enqueue(new Callback<ChangeConfigurationResponse>() {

                    @Override
                    public void onResponse(final Call<ChangeConfigurationResponse> call,
                                                     final Response<ChangeConfigurationResponse> response) {

                        final int status = response.code();

                        if (!OpConnectApplication.isRelease) {
                            Log.v("API", "1 status -->" + status);
                        }
                        if(status == 200){

                            final ChangeConfigurationResponse configResponse =  response.body();

                            // Store in database the change description
                            StationConfigUpdates configUpdates = new StationConfigUpdates();
                            // An id of 0 lets the object store assign a new id, as ObjectBox does
                            // for zero ids.
                            configUpdates.id = 0L;
                            configUpdates.stationId = _sessionStationId;
                            configUpdates.configId = configResponse.id;
                            configUpdates.reset = configResponse.reset;

                            _sessionService.addConfigurationChange(configUpdates);

                            // Store in database all the changes for Station
                            for (ConfigurationTerm item : configResponse.changes) {
                                StationConfigItems configItems = new StationConfigItems();
                                configItems.id = 0L;
                                configItems.stationId = _sessionStationId;
                                configItems.configId = configResponse.id;
                                configItems.key = item.configKey;
                                configItems.value = item.configValue;
                                configItems.status = 1;

                                _sessionService.addConfigurationItem(configItems);
                            }
                        }
                        // Cleared for every status, after the rows are stored. A reply other than
                        // 200 stores nothing.
                        _pauseForApiResponse = false;
                    }
                    @Override
                    public void onFailure(final Call<ChangeConfigurationResponse> call,
                                          final Throwable t) {

                        _pauseForApiResponse = false;

                        // API call has failed for some reason.
                        if (null != _mainActivity) {
                            MainActivity.displayNetworkProblemToast(_mainActivity);
                        }
                    }
                });
            }
            catch (final Exception ex){

                _pauseForApiResponse = false;

                // Handle exception
                ex.printStackTrace();
            }
        }
        /**
         * Phase loop of the back-office thread, mirroring the station thread's loop. It reports
         * the finished phase, meets the other thread at the barrier, reads the new phase and does
         * this side's work. In PHASE_6 it also saves session data for later upload and reports
         * done. The loop exits once the shared phase is PHASE_DONE.
         */
        @Override
        public void run() {

            // Short pause before reading the phase that the CurrentPhase constructor set.
            pauseBackOfficeComm(MINOR_PAUSE);

            CommunicationPhase phase = _commSession.getSessionPhase();
            CommunicationSessionEnum type = _commSession.getSessionType();
            // Collects session data for later upload. It is filled only in PHASE_6.
            AsyncBackOfficeCommunicationService asyncBackOffice = new AsyncBackOfficeCommunicationService();
            if (((type == CommunicationSessionEnum.BACK_OFFICE_START_CHARGING) ||
                    (type == CommunicationSessionEnum.BACK_OFFICE_STOP_CHARGING)) && !OpConnectApplication.isRelease) {
                Log.d("OCPP", "Using saved SessionData: " + _chargingSessionData.serialize(true));
            }
            _sessionService.dumpSessionList("COMM Start");
            while (phase != PHASE_DONE) {
                // False on the first pass because _backOfficePhase starts at PHASE_DONE, so the
                // first phase is entered without an advance.
                if (_commSession.getSessionPhase() == _backOfficePhase) {
                    // Both the ChargingStationCommunicationManager and
                    // the BackOfficeCommunicationManager
                    // operations are now set to a new phase.
                    _commSession.advanceToNextPhase(BACK_OFFICE_TOKEN);
                }
                try {
                    // Both threads pass the barrier together, so each one reads the phase set by
                    // the last advance before it starts its work.
                    _cyclicBarrier.await();
                } catch (BrokenBarrierException | InterruptedException e) {
                    // A broken or interrupted barrier is only logged, and the loop goes on with
                    // whatever phase is current.
                    android.util.Log.e("CyclicBarrier", e.toString());
                }
                phase = _commSession.getSessionPhase();
                _backOfficePhase = phase;

                if (!OpConnectApplication.isRelease) {
                    if (OpConnectApplication.getBackOfficeIsReachable()) {
                        Log.d(((_backOfficePhase == PHASE_1) || (_backOfficePhase == PHASE_2)) ? "API" : "OCPP",
                                "Start " + _backOfficePhase + " for Back Office");
                    } else {
                        Log.d(((_backOfficePhase == PHASE_1) || (_backOfficePhase == PHASE_2)) ? "API" : "OCPP",
                                "Collected " + _backOfficePhase + " data for async Back Office Service");
                    }
                }

                switch (_backOfficePhase) {
                    case PHASE_1: {
                        // User Authentication and Charging Session Authorization
                        phaseOneOperations(type);
                        break;
                    }
                    case PHASE_2: {
                        // Retrieve User Id and email
                        phaseTwoOperations(type);
                        break;
                    }
                    case PHASE_3: {
                        // Create a Charging Record at the Back Office
                        phaseThreeOperations(type);
                        break;
                    }
                    case PHASE_4: {
                        phaseFourOperations(type);
                        break;
                    }
                    case PHASE_5: {
                        phaseFiveOperations(type);
                        break;
                    }
                    case PHASE_6: {
                        // Transfer unacknowledged sessions to the back office
                        phaseSixOperations(type);
                        break;
                    }
                }

                // Generate SessionData and Save it for offline charging uploading if client does not get reply
                if (_backOfficePhase == PHASE_6) {
                    // The type code depends on the session type and on reachability. For example,
                    // START_CHARGING gets 16 when the back office was reachable at construction
                    // and 15 when it was not, while BLE stops and stops made while the back office
                    // is unreachable get 17.
                    boolean saveSessionData = false;
                    int sessionDataType = 0;
                    // A STOP_CHARGING session checks reachability live at this point, unlike the
                    // phase work, which uses _isReachable.
                    if ((type == CommunicationSessionEnum.BLE_STOP_CHARGING) ||
                            ((type == CommunicationSessionEnum.STOP_CHARGING) &&
                                    !OpConnectApplication.getBackOfficeIsReachable())) {
                        saveSessionData = true;
                        sessionDataType = 17;
                    } else if (type == CommunicationSessionEnum.START_CHARGING) {
                        saveSessionData = true;
                        sessionDataType = (_isReachable) ? 16 : 15;
                    } else if (type == CommunicationSessionEnum.BACK_OFFICE_START_CHARGING) {
                        saveSessionData = true;
                        sessionDataType = 16;
                    } else if (type == CommunicationSessionEnum.STOP_CHARGING) {
                        // CommunicationSessionEnum.STOP_CHARGING and is connected at this moment
                        // could be one of the following:
                        //      * a first attempt at stopping the charging session
                        //      * A recurrence after a failed re-connect procedure,
                        // Preference is to use the saved offline session (if available).
                        // Remove any similar offline session data.
                        _sessionService.removeBackOfficeData(_chargingSessionData);
                    }
                    if (saveSessionData) {
                        _chargingSessionData.setSessionDataType(sessionDataType);
                        if (!OpConnectApplication.isRelease) {
                            Log.d("OCPP", "Future OCPP SessionData: " + _chargingSessionData.serialize(true));
                        }
                        // The data object itself is handed over after its type code is set.
                        asyncBackOffice.addChargingSessionData(_chargingSessionData);
                    }
                }

                pauseBackOfficeComm(MINOR_PAUSE);

                // Reports done after PHASE_6 and again once the phase is PHASE_DONE, whether that
                // phase was reached normally or through an error.
                if ((_backOfficePhase == PHASE_6) || (_backOfficePhase == PHASE_DONE)) {
                    _commSession.signalDone(BACK_OFFICE_TOKEN);
                    _sessionService.dumpSessionList("COMM Done");
                }
            }
        }

        /**
         * Online START and BACK_OFFICE_START without the pay flag: logs in if no token is held,
         * requests authorization and puts the idTag into the session data. Offline START: keeps
         * the stored credentials and makes a local idTag. Stops and the other types do nothing in
         * this phase.
         */
        private void phaseOneOperations(CommunicationSessionEnum sessionType) {

            if (_isReachable) {
                if (sessionType == CommunicationSessionEnum.START_CHARGING ||
                        sessionType == CommunicationSessionEnum.BACK_OFFICE_START_CHARGING) {
                    if (!_androidPayOption) {
                        UserAccountService account = new UserAccountService();
                        final String email = account.getEmail();
                        final String password = account.getPassword();
                        final int userId = account.getUserId();
                        if (sessionType == CommunicationSessionEnum.START_CHARGING) {
                            // Credentials are stored in the session data only for a live start. A
                            // replayed start keeps whatever credentials it was saved with.
                            _chargingSessionData.setUserCredentials(email, password, userId);
                        }
                        if (null == _userToken) {
                            getUserToken(email, password);
                            // Spins until the login callback clears the flag. There is no timeout,
                            // so this thread waits as long as the call takes.
                            while (_pauseForApiResponse) {
                                pauseBackOfficeComm(MINOR_PAUSE);
                            }
                        }
                        getIdTag(sessionType);
                        while (_pauseForApiResponse) {
                            pauseBackOfficeComm(MINOR_PAUSE);
                        }
                        // Copies whatever _idTag holds after the reply, including null after a
                        // network failure.
                        _chargingSessionData.setIdTag(_idTag);
                        if (!OpConnectApplication.isRelease) {
                            Log.d("API", "Received idTag:" + _idTag);
                        }
                        while (_pauseForApiResponse) {
                            pauseBackOfficeComm(MINOR_PAUSE);
                        }
                    }
                }
            }
            else if (sessionType == CommunicationSessionEnum.START_CHARGING) {
                // Generate for further offline processing a user credentials object saved in memory,
                // as well as a generic IdTag.
                UserAccountService account = new UserAccountService();
                final String email = account.getEmail();
                final String password = account.getPassword();
                final int userId = account.getUserId();
                // Empty credentials stop the session, yet the local idTag is still made and stored
                // below.
                if (email.isEmpty() || password.isEmpty()) {
                    if (null != _statusAnnouncer) {
                        // Abort the communication session
                        _statusAnnouncer.announceStatusChange(50,
                                _resources.getString(R.string.userCredentialsEmptySentence));
                    }
                    _commSession.terminateCommunication();
                }
                else {
                    _chargingSessionData.setUserCredentials(email, password, userId);
                }
                // Both idTags generated locally in this class carry the "::" prefix.
                _idTag = "::" + BleUtility.generateIdTag();
                _chargingSessionData.setIdTag(_idTag);
                if (!OpConnectApplication.isRelease) {
                    Log.d("API", "Manufactured idTag:" + _idTag);
                }
            }
        }
        /**
         * Only a BLE stop has work in this phase: it attaches the stored credentials to the
         * session data when both the email and the password are non-empty.
         */
        private void phaseTwoOperations(final CommunicationSessionEnum sessionType) {

            if (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING) {
                UserAccountService account = new UserAccountService();
                final String email = account.getEmail();
                final String password = account.getPassword();
                final int userId = account.getUserId();

                if ((null != email) && !email.isEmpty() && (null != password) && !password.isEmpty()) {
                    _chargingSessionData.setUserCredentials(email, password, userId);
                }
            }
        }
        /**
         * When the back office is reachable, sends the OCPP start or stop transaction built from
         * the session data that the station thread merged in at the end of its PHASE_2. An offline
         * start gets BOGUS_TRANSACTION_ID, so station phase 4 confirms the start with the idTag.
         */
        private void phaseThreeOperations(CommunicationSessionEnum sessionType) {

            if (_isReachable) {
                long transId = _chargingSessionData.getTransactionId();
                if ((sessionType == CommunicationSessionEnum.START_CHARGING) ||
                        (sessionType == CommunicationSessionEnum.BACK_OFFICE_START_CHARGING)) {
                    long nowTime = _chargingSessionData.getStartTime();
                    // OCPP connector number; for example, raw connector 0 becomes 1 through
                    // validateConnectorNum.
                    final int connectorNumber = _sessionOccpConnectorNum;
                    Date now = new Date(nowTime);
                    StartTransactionReq startSession = new StartTransactionReq(connectorNumber, _chargingSessionData.getIdTag(),
                            _chargingSessionData.getMeterStart(), now);
                    // The OCPP client returns its reply directly, so this call needs no pause-flag
                    // wait.
                    StartTransactionConf startConf = _ocppClient.sendStartTransactionReq(_sessionStationId, startSession);
                    // Only an ACCEPTED reply gives a real transaction id, which station phase 4
                    // then sends to the station.
                    if (startConf.getStatus().equalsIgnoreCase(OcppConstants.ACCEPTED)) {
                        _transactionId = startConf.getTransactionId();
                        _chargingSessionData.setTransactionId(_transactionId);
                        if (sessionType == CommunicationSessionEnum.BACK_OFFICE_START_CHARGING) {
                            // Need to update the charging session record
                            // with the actual idTag and transactionId
                            _sessionService.overwriteBackOfficeStartTransaction(
                                    _chargingSessionData.getStationId(),
                                    _chargingSessionData.getConnectorId(),
                                    _chargingSessionData.getStartTime(),
                                    _idTag,
                                    _transactionId);
                        }
                        _sessionRating.sessionStarted(_sessionStationId, _sessionConnectorId,
                                (int)_transactionId, _chargingSessionData.getStartTime());
                    } else if (startConf.getStatus().equalsIgnoreCase(OcppConstants.EXPIRED)) {
                        // An EXPIRED reply still lets the session go on, with the marker id
                        // instead of a real one.
                        _transactionId = BOGUS_TRANSACTION_ID;
                    } else {
                        if (null != _statusAnnouncer) {
                            // Announce about connecting to Central Server
                            // but that the central server did NOT accept the charging session
                            _statusAnnouncer.announceStatusChange(50,
                                    _resources.getString(R.string.centralServerNotAcceptedSentence));
                        }
                        _commSession.terminateCommunication();
                    }
                } else if ((sessionType == CommunicationSessionEnum.STOP_CHARGING) ||
                        (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING)) {
                    // The zero-current field falls back to the stop time when the recorded
                    // zero-current time is earlier than the start. For example, a start of 5000
                    // with a zero-current time of 0 sends the stop time instead.
                    long nowTime = _chargingSessionData.getZeroCurrentTime();
                    if (nowTime < _chargingSessionData.getStartTime()) {
                        nowTime = _chargingSessionData.getStopTime();
                    }
                    // Both the meter value and the transaction id are narrowed to int for the OCPP
                    // request.
                    final int meterStop = (int) _chargingSessionData.getMeterStop();
                    Date now = new Date(_chargingSessionData.getStopTime());
                    Date nowZero = new Date(nowTime);
                    StopTransactionReq stopSession = new StopTransactionReq(meterStop, now, (int)transId, nowZero);
                    // Ids below 100 include the marker id 23, so stops carrying that marker also
                    // send the idTag.
                    if (transId < 100) {
                        // The idTag field is required for this transaction id.
                        stopSession.setIdTag(_chargingSessionData.getIdTag());
                    }
                    _ocppClient.sendStopTransactionReq(_sessionStationId, stopSession);
                }
            }
            else if (sessionType == CommunicationSessionEnum.START_CHARGING) {
                // Generate a BOGUS transaction Id.
                _transactionId = BOGUS_TRANSACTION_ID;
            }
        }
        /**
         * No back-office work in PHASE_4; the station thread sends the start or stop confirmation
         * in this phase.
         */
        private void phaseFourOperations(CommunicationSessionEnum sessionType) {
        }
        /**
         * Tells the back office that config change configId was applied on the station. On a 200
         * reply, the stored changes for that id are closed in _sessionService. Like the other
         * calls, it is asynchronous and uses the same _pauseForApiResponse handshake.
         */
        private void acceptConfigChanges(final int stationId, final int configId) {

            _pauseForApiResponse = true;

            try {
                // set up the call
                Call<Integer> acceptChanges = OpconnectApi
                        .getOpconnectClient()
                        .ModifiedConfiguration(_userToken, stationId, configId);

                // enqueue the call
                acceptChanges.enqueue(
                        new Callback<Integer>() {

                            @Override
                            public void onResponse(final Call<Integer> call,
                                                   final Response<Integer> response) {

                                final int status = response.code();

                                if (!OpConnectApplication.isRelease) {
                                    Log.v("API", "acceptConfigChanges() response status -->" + status);
                                }
                                if (status == 200) {

                                    // Changes have been successfully accepted by the back office.
                                    // Remove all the saved changes from the database.
                                    _sessionService.configurationChangesAreClosed(stationId, configId);
                                }
                                _pauseForApiResponse = false;
                            }
                            @Override
                            public void onFailure(final Call<Integer> call, final Throwable t) {

                                _pauseForApiResponse = false;

                                // API call has failed for some reason.
                                if (null != _mainActivity) {
                                    MainActivity.displayNetworkProblemToast(_mainActivity);
                                }
                            }
                        });
            } catch (final Exception ex) {

                _pauseForApiResponse = false;

                // Handle exception
                ex.printStackTrace();
            }
        }
        /**
         * For stops that have a real transaction id, sends the current and voltage readings that
         * the station thread downloaded in its PHASE_4 as an energy profile, together with the
         * start time and the reading interval.
         */
        private void phaseFiveOperations(CommunicationSessionEnum type) {

            if (_isReachable) {
                long transId = _chargingSessionData.getTransactionId();
                if (((type == CommunicationSessionEnum.STOP_CHARGING) ||
                        (type == CommunicationSessionEnum.BLE_STOP_CHARGING)) &&
                        (null != _chargingSessionData) && (transId != BOGUS_TRANSACTION_ID)) {
                    long startTime = _chargingSessionData.getStartTime();
                    int interval = _chargingSessionData.getReadingInterval();
                    float[] currentReadings = _chargingSessionData.getCurrentReadings();
                    float[] voltageReadings = _chargingSessionData.getVoltageReadings();
                    _ocppClient.sendEnergyProfileReq(_sessionStationName, _sessionStationId,
                        _sessionOccpConnectorNum, transId, startTime, interval, currentReadings, voltageReadings);
                }
            }
        }
        /**
         * Uploads the stored unacknowledged sessions of every station, not just this one, as saved
         * OCPP transactions. It is skipped for BLE stops and when the back office was unreachable
         * at construction.
         */
        private void phaseSixOperations(CommunicationSessionEnum type) {

            if (_isReachable) {
                if (type != CommunicationSessionEnum.BLE_STOP_CHARGING) {
                    // Transfer immediately all unacknowledgedSessions from the Charging station
                    // to the Central Server.
                    ArrayList<Integer> stationsForSessions = _sessionService.stationsWithUnacknowledgedSessionData();
                    for (int i = 0; i < stationsForSessions.size(); ++i) {
                        final int stationId = stationsForSessions.get(i);
                        final UserChargingStation station = _sessionService.getStationById(stationId);
                        final String stationName = station.getStationName();
                        final int stationRadMesh = station.getRadioMeshIdForBLE();
                        // The count is read once, and each pass asks for the first unacknowledged
                        // session. Progress therefore relies on the accepted and rejected moves
                        // below taking sessions out of that list.
                        final int cnt = _sessionService.getUnacknowledgedSessionCount(stationId);
                        for (int j = 0; j < cnt; ++j) {
                            final ChargingStationSession stationSession = _sessionService.getFirstUnacknowledgedSession(stationId);
                            if (null != stationSession) {
                                final int connectorNumber = validateConnectorNum(
                                        stationSession.getConnectorId(), REFERENCE_CONNECTOR);
                                long transactionId = stationSession.getTransactionId();
                                // Ids below 100 are sent as -1. For example, a session stored with
                                // the marker id 23 goes out as -1, and its meter values are not
                                // sent.
                                if (transactionId < 100) {
                                    transactionId = -1;
                                }
                                long zeroTime = stationSession.getZeroCurrentTime();
                                if (zeroTime < stationSession.getStartTime()) {
                                    zeroTime = stationSession.getStopTime();
                                }
                                // Sessions of this session's own station use the existing OCPP
                                // client; sessions of other stations get a client built from their
                                // own station name.
                                SavedTransactionResponse savedSessionConf = (stationId == _sessionStationId) ?
                                        _ocppClient.sendSavedTransactionReq(stationName,
                                                transactionId, stationRadMesh, connectorNumber,
                                                stationSession.getUserId(), stationSession.getStartTime(),
                                                stationSession.getStopTime(), zeroTime, stationSession.getEnergyUsed()) :
                                        new OpConnectOcppClient(stationName).sendSavedTransactionReq(stationName,
                                                transactionId, stationRadMesh, connectorNumber,
                                                stationSession.getUserId(), stationSession.getStartTime(),
                                                stationSession.getStopTime(), zeroTime, stationSession.getEnergyUsed());
                                if (savedSessionConf.getStatus().equalsIgnoreCase(OcppConstants.ACCEPTED)) {
                                    // Move saved session from Unacknowledged sessions for SessionId that is transaction send
                                    _sessionService.moveToAcknowledgedSession(stationId,
                                            stationSession.getSessionId());
                                } else if (savedSessionConf.getStatus().equalsIgnoreCase("CommunicationFailure")) {
                                    _commSession.terminateCommunication();
                                } else if (savedSessionConf.getStatus().equalsIgnoreCase(OcppConstants.REJECTED)) {
                                    // Move saved session from Unacknowledged sessions for SessionId that is transaction rejected
                                    _sessionService.moveToRejectedSession(stationId,
                                            stationSession.getSessionId());
                                }
                                List<MeterValueItems> meterItems = null;
                                // Meter values are sent only for accepted sessions with a real id,
                                // and each item is removed from storage once it has been sent.
                                if ((transactionId >= 100) &&
                                        savedSessionConf.getStatus().equalsIgnoreCase(OcppConstants.ACCEPTED)) {
                                    meterItems = _sessionService.getMeterValuesByTransactionId((int) transactionId);
                                }
                                if (null != meterItems) {
                                    for (MeterValueItems item : meterItems) {
                                        MeterValuesReq request = new MeterValuesReq(item.connectorId, new Date(item.timestamp));
                                        // The TransactionId, though optional, is required.
                                        request.setTransactionId((int) item.transactionId);
                                        // Sample codes 100, 101 and 102 carry the current, the
                                        // energy and the voltage, in that order.
                                        request.addSampleValue(new SampleValueRecord(1, 100, item.current));
                                        request.addSampleValue(new SampleValueRecord(1, 101, item.energy));
                                        request.addSampleValue(new SampleValueRecord(1, 102, item.voltage));
                                        if (stationId == _sessionStationId) {
                                            _ocppClient.sendMeterValues(request);
                                        } else {
                                            new OpConnectOcppClient(stationName).sendMeterValues(request);
                                        }
                                        _sessionService.removeMeterValueItemById(item.id);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        /**
         * Maps a connector id to the OCPP connector number. It returns 0 when reference is set;
         * otherwise it keeps ids 1 to 3 and returns 1 for anything else. For example, 2 stays 2,
         * while 0, 4 and -1 all become 1.
         */
        private int validateConnectorNum(int connectorId, boolean reference) {

            int connectorNumber;
            if (reference) {
                connectorNumber = 0;
            }
            else {
                connectorNumber = connectorId;
                if ((connectorId <= 0) || (connectorId >= 4)) {
                    connectorNumber = 1;
                }
            }
            return connectorNumber;
        }
    }

    /**
     * BLE worker. It does the clock sync and acknowledgement transfer in phase 1; the remote start
     * or stop and the station's transaction report in phase 2; the confirmation and reading
     * download in phase 4; the fetch of unacknowledged sessions and meter values in phase 5; and
     * the closing work in phase 6.
     */
    private class ChargingStationCommunicationManager implements Runnable {

        /**
         * 100 ms unit for the waits that let the station settle after a start or stop.
         */
        private static final long HUNDRED_MS = 100;
        private static final long MINOR_PAUSE = 50;

        private CommunicationPhase _chargingStationPhase;
        private final int _sessionStationId;
        private final byte _sessionConnectorId;
        /**
         * Number of unacknowledged sessions to fetch in PHASE_5; 0 means there is nothing new to
         * fetch.
         */
        private int _unackSessionCount;
        /**
         * Newest unacknowledged session id reported by the station. Only the synchronize path sets
         * it, so other types use the index-based fetch in PHASE_5.
         */
        private int _lastUnackSessionId;
        /**
         * Number of energy readings the station reported with the stop.
         */
        private int _sessionEnergyCount;
        /**
         * True when the station reported stored meter readings. It makes PHASE_4 skip the page
         * download and makes PHASE_5 query meter values for each fetched session.
         */
        private boolean _meterValuesAvailable;
        /**
         * Station-side copy of the session, null until phase 2 reads one. run() hands it to the
         * back office after every phase.
         */
        private ChargingStationSession _chargingSessionData;
        private final BleClient _bleClient;
        private BackOfficeCommunicationManager _officeComm;
        private final String[] _twoValueKeyList;

        ChargingStationCommunicationManager(int chargingStationId, byte connectorId) {
            // PHASE_DONE never equals the starting shared phase, so run() enters the first phase
            // without an advance.
            _chargingStationPhase = PHASE_DONE;
            _unackSessionCount = 0;
            _lastUnackSessionId = 0;
            _sessionEnergyCount = 0;
            _chargingSessionData = null;
            _officeComm = null;
            _sessionStationId = chargingStationId;
            _sessionConnectorId = connectorId;
            _bleClient = MainActivity.getBleClient();
            _twoValueKeyList = new String[4];
            _twoValueKeyList[0] = "op.cs.privateAccess_Weekday_";
            _twoValueKeyList[1] = "op.cs.privateAccess_Weekend_";
            _twoValueKeyList[2] = "op.payment.PlugNCharge_Weekday_";
            _twoValueKeyList[3] = "op.payment.PlugNCharge_Weekend_";
            _meterValuesAvailable = false;
        }

        protected boolean isBleConnected() {

            return (null != _bleClient) && _bleClient.isConnected();
        }

        /**
         * Called when a session leaves PHASE_6, except for synchronize sessions. It toggles the
         * link only while one exists, so a closed link is not reopened.
         */
        protected void terminateBleConnection() {

            if (isBleConnected()) {
                // BLE connection still exists.  Terminate it.
                _bleClient.toggleOnConnection(_sessionStationId);
            }
        }

        protected void setBackOfficeReference(BackOfficeCommunicationManager referenceToCommManager){

            _officeComm = referenceToCommManager;
        }

        private void pauseChargingStationComm(long millis) {
            try {
                TimeCounter.sleepCounter(millis);
            } catch (final Exception e) {
            }
        }
        /**
         * For START, STOP and synchronize sessions, sets the station clock from the phone's clock.
         * Unless the model is HYBRID_NONE, it then tells the station which of its sessions the
         * back office has already acknowledged.
         */
        private void phaseOneOperations(CommunicationSessionEnum sessionType) {

            if (sessionType == CommunicationSessionEnum.START_CHARGING ||
                    sessionType == CommunicationSessionEnum.STOP_CHARGING ||
                    sessionType == CommunicationSessionEnum.SYNCHRONIZE_CHARGING_SESSIONS) {

                // Synchronize time between control phone and system controller.
                final long nowTime = new Date().getTime();

                if (null != _statusAnnouncer) {
                    // Announce about connecting to Fetch Controller
                    _statusAnnouncer.announceStatusChange(30,
                            _resources.getString(R.string.connectingToStationPhrase));
                }
                _bleClient.sendSystemClockRequest(_sessionStationId, nowTime);

                // HYBRID_NONE stations skip the acknowledgement transfer, both here and in
                // PHASE_6.
                if (_commModel != StationCommunicationModelEnum.HYBRID_NONE) {

                    // Transfer first any acknowledge sessions for station.
                    int ackCnt = _sessionService.getAcknowledgeSessionCount(_sessionStationId);
                    if (ackCnt > 0) {
                        // Each pass takes the first acknowledged session. A session the station
                        // does not confirm stays first and is tried again, so ackCnt limits the
                        // number of attempts, not the number of sessions. For example, with 3
                        // sessions and the first failing once, only 2 get confirmed.
                        for (int i = 0; i < ackCnt; ++i) {
                            int sessionId = _sessionService.getFirstAcknowledgedSession(_sessionStationId);
                            if (sessionId == -1) {
                                break;
                            }
                            SetAcknowledgeSession setSession = _bleClient.sendSetAcknowledgedSessionReq(_sessionStationId, sessionId);
                            if ((null != setSession) && (setSession.stationId == _sessionStationId) && setSession.status) {
                                _sessionService.receivedAcknowledgedSession(_sessionStationId, sessionId);
                                pauseChargingStationComm(MINOR_PAUSE);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Runs the main station exchange for the session type: a remote start and the wait for the
         * station's start report, a remote stop and the wait for its stop report, the wait for a
         * stop the station started itself, or a read of the station's unacknowledged-session
         * state.
         */
        private void phaseTwoOperations(CommunicationSessionEnum sessionType) {

            if (sessionType == CommunicationSessionEnum.START_CHARGING) {
                final String idTag = _officeComm.getBackOfficeIdTag();
                // With no idTag, for example after a back-office network failure, the method
                // returns without terminating and the later phases still run.
                if (null == idTag) {
                    // No idTag is available to start the session.
                    return;
                }
                final int userId = new UserAccountService().getUserId();
                final boolean hybridNone = (_commModel == StationCommunicationModelEnum.HYBRID_NONE);
                final RemoteStartTransaction requestStart = _bleClient.sendRemoteStartTransactionReq(_sessionStationId,
                        _sessionConnectorId, idTag, userId, hybridNone);
                // The request is recorded locally whether or not the station accepted it.
                _sessionService.sendRemoteStartTransactionToStation(_sessionStationId, _sessionConnectorId, idTag);
                // On HYBRID_NONE stations the station reports authorization errors itself. This
                // branch announces the error but neither terminates the session nor skips the wait
                // for the start report below.
                if (hybridNone && (null != requestStart) && (requestStart.errorCode != 0)) {
                    // The station reported an authorization error.
                    String msg = "";
                    if (requestStart.errorCode == MobileAuthError.TIMEOUT.ordinal()) {
                        msg = _resources.getString(R.string.authorizationDeniedTimeoutSentence);
                    } else if (requestStart.errorCode == MobileAuthError.STATION_REJECT.ordinal()) {
                        msg = _resources.getString(R.string.authorizationDeniedStationRejectSentence);
                    } else if (requestStart.errorCode == MobileAuthError.BALANCE.ordinal()) {
                        msg = _resources.getString(R.string.authorizationDeniedBalanceSentence);
                    } else if (requestStart.errorCode == MobileAuthError.RESERVED.ordinal()) {
                        msg = _resources.getString(R.string.authorizationDeniedReservedSentence);
                    } else if (requestStart.errorCode == MobileAuthError.PRIVATE_ACCESS_NOT_YET_GRANTED.ordinal()) {
                        msg = _resources.getString(R.string.authorizationDeniedPrivateAccessNotYetGrantedSentence);
                    } else if (requestStart.errorCode == MobileAuthError.BLOCKED_USER.ordinal()) {
                        msg = _resources.getString(R.string.authorizationDeniedBlockedUserSentence);
                    } else if (requestStart.errorCode == MobileAuthError.USER_NOT_VALIDATED.ordinal()) {
                        msg = _resources.getString(R.string.authorizationDeniedUserNotValidatedSentence);
                    }
                    if (null != _statusAnnouncer) {
                        _statusAnnouncer.announceStatusChange(50, msg);
                        // The rating is marked failed only when an announcer is present.
                        _sessionRating.sessionFailed(_sessionStationId, _sessionConnectorId);
                    }
                } else if ((null != requestStart) && (requestStart.stationId == _sessionStationId)
                        && requestStart.status) {
                    if (null != _statusAnnouncer) {
                        // Announce that the user may plug in the power cable.
                        _statusAnnouncer.announceStatusChange(30,
                                _resources.getString(R.string.approvedPleasePlugInSentence));
                    }
                } else {
                    if (null != _statusAnnouncer) {
                        // Announce that station could not start the charging session
                        _statusAnnouncer.announceStatusChange(50,
                                _resources.getString(R.string.stationNotConnectPleaseTryAgainSentence));
                    }
                    _sessionRating.sessionFailed(_sessionStationId, _sessionConnectorId);
                    _commSession.terminateCommunication();
                }
                // Skips the wait when the session has just been marked for termination, either
                // here or by the back-office thread.
                if (!_commSession._terminateComm) {
                    final StartTransaction startSession = _bleClient.receiveStartTransactionReq();
                    if ((null != startSession) && (startSession.stationId == _sessionStationId)) {
                        _sessionService.receiveStartTransaction(_sessionStationId, _sessionConnectorId,
                                startSession.meterStart, startSession.timestamp);
                        ChargingStationSession savedSession = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);
                        _chargingSessionData = new ChargingStationSession(savedSession);
                        final int unackCnt = _sessionService.getStationUnacknowledgedCount(_sessionStationId);
                        _meterValuesAvailable = startSession.haveMeterReadings;
                        // Fetches only when the station's count differs from the count stored
                        // here. For example, 3 against a stored 3 gives 0, while 5 against a
                        // stored 3 fetches all 5.
                        if (startSession.unackSize == unackCnt) {
                            _unackSessionCount = 0;
                        } else {
                            _unackSessionCount = startSession.unackSize;
                        }
                    } else {
                        // Drops the locally recorded session that the start request created.
                        _sessionService.deleteSession(idTag);
                        if (null != _statusAnnouncer) {
                            // Announce station did not respond to the plug in
                            _statusAnnouncer.announceStatusChange(50,
                                    _resources.getString(R.string.stationNotRespondPlugInPleaseTryAgainSentence));
                        }
                        _sessionRating.sessionFailed(_sessionStationId, _sessionConnectorId);
                        _commSession.terminateCommunication();
                    }
                }
            }
            else if (sessionType == CommunicationSessionEnum.STOP_CHARGING) {
                final ChargingStationSession session = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);
                // A missing idTag only triggers an announcement and a return. The session is not
                // terminated and runs its later phases.
                if ((null == session.getIdTag()) || session.getIdTag().trim().isEmpty()) {
                    // Unable to stop this session without an idTag.
                    if (null != _statusAnnouncer) {
                        _statusAnnouncer.announceStatusChange(70,
                                _resources.getString(R.string.missingIDsSentence));
                    }
                    return;
                }
                // The stop request sends 0 as the transaction id and identifies the session by its
                // idTag.
                final RemoteStopTransaction requestStop = _bleClient.sendRemoteStopTransactionReq(_sessionStationId, 0L, session.getIdTag());
                if ((null != requestStop) && (requestStop.stationId == _sessionStationId)
                        && requestStop.status) {
                    // Change the Active Session Status in Database so if we lose connection we continue stop transaction.
                    _sessionService.changeActiveSessionStatus(_sessionStationId, _sessionConnectorId, 30);

                    if (null != _statusAnnouncer) {
                        // Announce to unplug power cable for the quick disconnect.
                        _statusAnnouncer.announceStatusChange(30,
                                _resources.getString(R.string.pleaseDisconnectFromStationSentence));
                    }
                } else {
                    if (null != _statusAnnouncer) {
                        // Announce that station could not stop the charging session
                        _statusAnnouncer.announceStatusChange(70,
                                _resources.getString(R.string.stationNotConnectPleaseTryAgainSentence));
                    }
                    _commSession.terminateCommunication();
                    return;
                }
                if (!_commSession._terminateComm) {
                    // Waits for the station's stop report that follows the remote stop request.
                    StopTransaction stopSession = _bleClient.receiveStopTransactionReq(_sessionStationId, true);
                    if ((null != stopSession) && (stopSession.stationId == _sessionStationId)) {
                        ChargingStationSession savedSession;
                        // The connector is removed from auto-terminate checking before the stop is
                        // recorded.
                        _autoTerminate.removeChargingConnector(_sessionStationId, _sessionConnectorId);
                        savedSession = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);
                        _sessionService.receiveStopTransaction(_sessionStationId, _sessionConnectorId, savedSession.getStartTime(),
                                stopSession.meterStop, stopSession.timestamp, stopSession.zeroCurrentTimestamp);
                        _unackSessionCount = stopSession.unackSize;
                        _meterValuesAvailable = stopSession.haveMeterReadings;
                        _sessionEnergyCount = stopSession.readings;
                        // Read again after receiveStopTransaction, so the copy below includes the
                        // stop values.
                        savedSession = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);
                        savedSession.setReadingInterval(stopSession.readingInterval);
                        _chargingSessionData = new ChargingStationSession(savedSession);
                        _sessionRating.sessionTerminated(_sessionStationId, _sessionConnectorId);
                    }
                    else {
                        if (null != _statusAnnouncer) {
                            // Announce station did not stop charging session
                            _statusAnnouncer.announceStatusChange(70,
                                    _resources.getString(R.string.stationNotStopPleaseTryAgainSentence));
                        }
                        _commSession.terminateCommunication();
                        return;
                    }
                }
            }
            else if (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING) {
                // The station started this stop itself, so no remote stop is sent. The status is
                // changed before the report is processed, and the connector is not removed from
                // auto-terminate checking in this branch.
                final StopTransaction stopSession = _bleClient.receiveStopTransactionReq(_sessionStationId, false);
                if ((null != stopSession) && (stopSession.stationId == _sessionStationId)) {
                    ChargingStationSession savedSession;
                    _sessionService.changeActiveSessionStatus(_sessionStationId, _sessionConnectorId, 30);
                    savedSession = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);
                    _sessionService.receiveStopTransaction(_sessionStationId, _sessionConnectorId, savedSession.getStartTime(),
                            stopSession.meterStop, stopSession.timestamp, stopSession.zeroCurrentTimestamp);
                    _unackSessionCount = stopSession.unackSize;
                    _meterValuesAvailable = stopSession.haveMeterReadings;
                    _sessionEnergyCount = stopSession.readings;
                    savedSession = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);
                    savedSession.setReadingInterval(stopSession.readingInterval);
                    _chargingSessionData = new ChargingStationSession(savedSession);
                    _sessionRating.sessionTerminated(_sessionStationId, _sessionConnectorId);
                } else {
                    if (null != _statusAnnouncer) {
                        // Announce station did not stop charging session
                        _statusAnnouncer.announceStatusChange(70,
                                _resources.getString(R.string.stationNotStopPleaseTryAgainSentence));
                    }
                    _commSession.terminateCommunication();
                    return;
                }
            }
            else if (sessionType == CommunicationSessionEnum.SYNCHRONIZE_CHARGING_SESSIONS) {

                // Get the unacknowledged session status of the controller.
                SetAcknowledgeSession ack = _bleClient.getUnacknowledgedSessionCount(_sessionStationId);
                if ((null != ack) && (ack.stationId == _sessionStationId)) {
                    _unackSessionCount = ack.unackSize;
                    _lastUnackSessionId = ack.sessionId;
                    _meterValuesAvailable = ack.haveMeterReading;
                    _sessionService.setStationUnacknowledgedCount(_sessionStationId, _unackSessionCount);
                }
            }
        }
        /**
         * Joins a two-part config value and sends it to the station under configItem's key. An
         * item whose key ends in "Start" fills the first slot and any other item fills the second;
         * the next later item in the list whose key starts with boxKey fills the empty slot. For
         * example, a Start item "08:00" with partner "17:00" sends "08:00::17:00", and a non-Start
         * item "17:00" with no partner sends "::17:00". On success both items get status 3.
         */
        private void handleTwoValueSingleKey(StationConfigUpdates remoteUpdate, List<StationConfigItems> configList,
                                             StationConfigItems configItem, String boxKey, int index) {

            final String boxDelimiter = "::";
            String boxVal1 = "";
            String boxVal2 = "";

            // Identify item and store to correct internal value.
            if (configItem.key.endsWith("Start")) {
                boxVal1 = configItem.value;
            } else {
                boxVal2 = configItem.value;
            }
            // Find the partner item of the two value key.
            StationConfigItems partnerItem = null;
            for (int i = index + 1; i < configList.size(); ++i) {
                final StationConfigItems candidate = configList.get(i);
                if (candidate.key.startsWith(boxKey)) {
                    partnerItem = candidate;
                    break;
                }
            }
            if (null != partnerItem) {
                if (boxVal1.isEmpty()) {
                    boxVal1 = partnerItem.value;
                } else {
                    boxVal2 = partnerItem.value;
                }
            }
            // Create back office formatted key value.
            final String boxValue = boxVal2.isEmpty() ? boxVal1.trim() : boxVal1.trim() + boxDelimiter + boxVal2.trim();
            if (_bleClient.sendChangeConfigurationRequest(_sessionStationId, remoteUpdate.configId,
                    configItem.key, boxValue)) {
                _sessionService.updateConfigurationItemStatus(configItem, 3);
                if (null != partnerItem) {
                    _sessionService.updateConfigurationItemStatus(partnerItem, 3);
                }
            }
        }
        /**
         * No station work in PHASE_3; the back office sends the OCPP transaction in this phase.
         */
        private void phaseThreeOperations(CommunicationSessionEnum sessionType) {
        }
        /**
         * For a start, confirms the start with the back office's transaction id, or with an idTag
         * when the id is the marker, then marks the connector as charging. For a stop, confirms
         * the stop, drops the session from the active list, marks the connector idle and downloads
         * the readings.
         */
        private void phaseFourOperations(CommunicationSessionEnum sessionType) {

            if (sessionType == CommunicationSessionEnum.START_CHARGING) {
                final ChargingStationSession startSession = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);
                // Set by back-office PHASE_3, which finished before this phase began.
                final long newTransId = _officeComm.getTransactionId();
                // Set the backOffice assigned transaction id to current charging session object.
                startSession.setTransactionId(newTransId);
                if (newTransId == BOGUS_TRANSACTION_ID) {
                    // If there is an idTag stored in the session then use it.
                    // Otherwise use the one received from the backOffice transaction.
                    String idTag = startSession.getIdTag();
                    if ((null == idTag) || idTag.isEmpty()) {
                        idTag = _officeComm.getBackOfficeIdTag();
                    }
                    if ((null != idTag) && !idTag.isEmpty()) {
                        try {
                            _bleClient.sendStartTransactionConf(_sessionStationId, _sessionConnectorId, idTag);
                        } catch (Throwable t) {
                            Log.e("D716", "_bleClient.sendStartTransactionConf(" + _sessionStationId + ", " + _sessionConnectorId + ", " +idTag +") FAILED. " + t);
                        }
                    }
                }
                else {
                    _bleClient.sendStartTransactionConf(_sessionStationId, _sessionConnectorId, newTransId);
                }

                // Change the Active Session Status in Database so if we lose connection we continue stop transaction.
                _sessionService.changeActiveSessionStatus(_sessionStationId, _sessionConnectorId, 20);
                _station.updateConnectorStatus(_sessionConnectorId, ConnectorStateEnum.CHARGING_STATE);
                // Allow time for station to make transition to the start charging state.
                pauseChargingStationComm(_unackSessionCount > 0 ? HUNDRED_MS * 10 : HUNDRED_MS * 4);
            } else if ((sessionType == CommunicationSessionEnum.STOP_CHARGING) ||
                    (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING)) {
                // Don't forget to acknowledge the charging session received from the station.
                _bleClient.sendStopTransactionConf(_sessionStationId, true);
                // Copied again so the data handed to the back office after this phase matches the
                // stored session. The readings below are added to this copy.
                ChargingStationSession savedSession = _sessionService.getActiveSessionByStationConnectorId(_sessionStationId, _sessionConnectorId);

                _chargingSessionData = new ChargingStationSession(savedSession);

                _activeSessionService.removeFromActiveSessionList(_sessionStationId, _sessionConnectorId);
                _station.updateConnectorStatus(_sessionConnectorId, ConnectorStateEnum.IDLE_STATE);
                // Allow time for station to make transition to the idle state.
                pauseChargingStationComm(_sessionEnergyCount > 0 /* Meter Values */ ||
                        _unackSessionCount > 0 ? HUNDRED_MS * 10 : HUNDRED_MS * 4);

                // Pages are downloaded only when the station did not report stored meter readings
                // and the model is not HYBRID_NONE.
                if ((_commModel != StationCommunicationModelEnum.HYBRID_NONE) &&
                        (_sessionEnergyCount > 0) && !_meterValuesAvailable) {
                    // Readings are downloaded in pages of 10.
                    final int maxNumReadings = 10;

                    // Download from station the charging session current readings.
                    int pageNum = _sessionEnergyCount / maxNumReadings + 1;
                    SessionReadings readings;
                    for (int i = 0; i < pageNum; ++i) {
                        int saveInterval = _chargingSessionData.getReadingInterval();
                        readings = _bleClient.sendGetCurrentReadingsRequest(_sessionStationId, i, saveInterval);
                        // Current pages are checked against the session data's station id, while
                        // voltage pages are checked against _sessionStationId.
                        if ((null != readings) && (readings.stationId == _chargingSessionData.getStationId())) {
                            for (int j = 0; j < readings.numReadings; ++j) {
                                _chargingSessionData.addCurrentReading(readings.readings[j]);
                            }
                        }
                        pauseChargingStationComm(MINOR_PAUSE);
                    }
                    // Download the voltage readings as well
                    for (int i = 0; i < pageNum; ++i) {
                        int saveInternal = _chargingSessionData.getReadingInterval();
                        readings = _bleClient.sendGetVoltageReadingsRequest(_sessionStationId, i, saveInternal);
                        if ((null != readings) && (readings.stationId == _sessionStationId)) {
                            for (int j = 0; j < readings.numReadings; ++j) {
                                _chargingSessionData.addVoltageReading(readings.readings[j]);
                            }
                        }
                        pauseChargingStationComm(MINOR_PAUSE);
                    }
                }
            }
        }
        /**
         * Unless the model is HYBRID_NONE, and for start, stop and synchronize sessions, fetches
         * the sessions the station still holds as unacknowledged, using either index-based
         * requests or an id-range request, and queries their meter values when the station has
         * them.
         */
        private void phaseFiveOperations(CommunicationSessionEnum sessionType) {

            if ((_commModel != StationCommunicationModelEnum.HYBRID_NONE) &&
                    ((sessionType == CommunicationSessionEnum.START_CHARGING) ||
                            (sessionType == CommunicationSessionEnum.STOP_CHARGING) ||
                            (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING) ||
                            (sessionType == CommunicationSessionEnum.SYNCHRONIZE_CHARGING_SESSIONS))) {
                // Check whether the service has any configuration items for this station.
                _sessionService.getConfigurationChangesForStation(_sessionStationId);
                if (_unackSessionCount > 0) {
                    // Fetch from station one or more charging sessions that need acknowledgement.
                    int savedLastId = _sessionService.getLastReadUnacknowlegedSessionId(_sessionStationId);
                    boolean singleSession = true;
                    int v3Cnt = 0;
                    // The id-range fetch needs both the station's newest id and the last id
                    // already read. For example, saved 40, newest 45 and count 5 give v3Cnt 5,
                    // which is not above 5, so ids 41 to 45 are fetched.
                    if ((_lastUnackSessionId != 0) && (savedLastId != 0)) {
                        v3Cnt = _lastUnackSessionId - savedLastId;
                        // When the id gap is larger than the count, for example saved 10, newest
                        // 45 and count 5, the index-based fetch of indices 0 to 4 is used instead.
                        if (v3Cnt <= _unackSessionCount) {
                            singleSession = false;
                        }
                    }
                    GetUnacknowledgedSession unackSession;
                    if (singleSession) {
                        // At most 20 indices are requested in one session.
                        if (_unackSessionCount > MAX_ATTEMPT_UNACKNOWLEDGED_SESSIONS){
                            _unackSessionCount = MAX_ATTEMPT_UNACKNOWLEDGED_SESSIONS;
                        }
                        for (int i = 0; i < _unackSessionCount; ++i) {
                            unackSession = _bleClient.sendGetUnacknowledgedSessionReq(_sessionStationId, i);
                            if ((null != unackSession) && unackSession.sessionIsValid() && (unackSession._stationId == _sessionStationId)) {
                                _sessionService.receiveUnacknowledgedSession(_sessionStationId, unackSession._connectorId,
                                        unackSession._transactionId, unackSession._idTag, unackSession._userId,
                                        unackSession._sessionId, unackSession._startTime, unackSession._stopTime,
                                        unackSession._zeroCurrentTime, unackSession._energyUsed);
                            }
                            // Meter values are queried for any reply that arrived, valid or not.
                            if (_meterValuesAvailable && (null != unackSession)) {
                                // Do a mass request of all meter values now.
                                queryForMeterValues(_sessionStationId, unackSession._connectorId, unackSession._transactionId);
                            }
                            pauseChargingStationComm(MINOR_PAUSE);
                        }
                    } else {
                        // A gap of 0 or less fetches nothing.
                        if (v3Cnt > 0) {
                            if (v3Cnt > MAX_ATTEMPT_UNACKNOWLEDGED_SESSIONS) {
                                // Caps the range at 20 ids; for example, saved 40 and newest 70
                                // fetch ids 41 to 60.
                                _lastUnackSessionId = savedLastId + MAX_ATTEMPT_UNACKNOWLEDGED_SESSIONS;
                            }
                            for (int i = savedLastId + 1; i <= _lastUnackSessionId; ++i) {
                                unackSession = _bleClient.sendGetUnacknowledgedSessionV3Req(_sessionStationId, i);
                                if ((null != unackSession) && unackSession.sessionIsValid() && (unackSession._stationId == _sessionStationId)) {
                                    _sessionService.receiveUnacknowledgedSession(_sessionStationId, unackSession._connectorId,
                                            unackSession._transactionId, unackSession._idTag, unackSession._userId,
                                            unackSession._sessionId, unackSession._startTime, unackSession._stopTime,
                                            unackSession._zeroCurrentTime, unackSession._energyUsed);
                                }
                                if (_meterValuesAvailable && (null != unackSession)) {
                                    // Do a mass request of all meter values now.
                                    queryForMeterValues(_sessionStationId, unackSession._connectorId, unackSession._transactionId);
                                }
                                pauseChargingStationComm(MINOR_PAUSE);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Downloads the stored meter readings of one transaction and stores one MeterValueItems
         * row per reading. The station's reply gives the reading count, the base time and the
         * interval. Current and voltage arrive in pages of 10 and energy in pages of 5, each page
         * filling the next slots.
         */
        private void queryForMeterValues(int stationId, int connId, long tid) {

            // Transaction ids up to 100 are skipped.
            if (tid <= 100) {
                return;
            }
            SetAcknowledgeSession ack = _bleClient.sendGetMeterValueRequest(stationId, tid);
            int numReadings = 0;
            long baseTime = 0;
            int interval = 0;
            if (null != ack) {
                // The acknowledgement reply type is reused, so unackSize carries the reading count
                // here.
                numReadings = ack.unackSize;
                baseTime = ack.timestamp;
                interval = ack.readingInterval;
            }
            int conn = connId;
            // Connector 0 is stored as 1.
            if (connId == 0) {
                conn = 1;
            }
            if (numReadings > 0) {
                MeterValueItems[] meterItems = new MeterValueItems[numReadings];
                for (int i = 0; i < numReadings; ++i) {
                    meterItems[i] = new MeterValueItems();
                    meterItems[i].stationId = stationId;
                    meterItems[i].connectorId = conn;
                    meterItems[i].transactionId = tid;
                    // Reading i is stamped baseTime + i·interval·1000; for example, interval 60
                    // gives 0, 60000 and 120000 past baseTime for the first three. The long cast
                    // comes first, so the product is computed in long and cannot overflow int.
                    meterItems[i].timestamp = (long)i * interval * 1000 + baseTime;
                }
                // For example, 12 readings need 2 pages of 10 here (offsets 0 and 10) and, below,
                // 3 pages of 5 (offsets 0, 5 and 10).
                int pages = numReadings / 10 + 1;
                int offset = 0;
                SessionReadings readings;
                for (int i = 0; i < pages; ++i) {
                    readings = _bleClient.sendGetMeterCurrentReadingsRequest(_sessionStationId, i, interval);
                    if ((null != readings) && (readings.stationId == _sessionStationId)) {
                        for (int j = 0; j < readings.numReadings; ++j) {
                            meterItems[offset + j].current = readings.readings[j];
                        }
                    }
                    // The offset advances by a full page even when a page is missing, so later
                    // readings keep their slots.
                    offset += 10;
                }
                offset = 0;
                for (int i = 0; i < pages; ++i) {
                    readings = _bleClient.sendGetMeterVoltageReadingsRequest(_sessionStationId, i, interval);
                    if ((null != readings) && (readings.stationId == _sessionStationId)) {
                        for (int j = 0; j < readings.numReadings; ++j) {
                            meterItems[offset + j].voltage = readings.readings[j];
                        }
                    }
                    offset += 10;
                }
                pages = numReadings / 5 + 1;
                offset = 0;
                for (int i = 0; i < pages; ++i) {
                    readings = _bleClient.sendGetMeterEnergyReadingsRequest(_sessionStationId, i, interval);
                    if ((null != readings) && (readings.stationId == _sessionStationId)) {
                        for (int j = 0; j < readings.numReadings; ++j) {
                            meterItems[offset + j].energy = readings.readings[j];
                        }
                    }
                    offset += 5;
                }
                pauseChargingStationComm(MINOR_PAUSE);
                // Rows are stored whether or not every page arrived; the slots of missing pages
                // keep their default values.
                for (int i = 0; i < numReadings; ++i) {
                    _sessionService.addMeterValue(meterItems[i]);
                }
            }
        }

        /**
         * A start puts the connector on the auto-terminate list and thanks the user. A stop sends
         * the acknowledged-session list to the station again, unless the model is HYBRID_NONE, and
         * only STOP_CHARGING announces the end.
         */
        private void phaseSixOperations(CommunicationSessionEnum sessionType) {

            if (sessionType == CommunicationSessionEnum.START_CHARGING) {
                // Queue up the charging session connector
                // for auto terminate condition checking.
                _autoTerminate.addChargingConnector(_sessionStationId, _sessionConnectorId);

                if (null != _statusAnnouncer) {
                    // Announce about starting charging session.
                    _statusAnnouncer.announceStatusChange(40,
                            _resources.getString(R.string.startChargingThankYouSentence));
                }
            } else if ((sessionType == CommunicationSessionEnum.STOP_CHARGING) ||
                    (sessionType == CommunicationSessionEnum.BLE_STOP_CHARGING)) {

                if (_commModel != StationCommunicationModelEnum.HYBRID_NONE) {
                    // Runs at the same time as the back office's PHASE_6 upload, so sessions that
                    // the upload acknowledges may only reach the station during a later session.
                    int ackCnt = _sessionService.getAcknowledgeSessionCount(_sessionStationId);
                    if (ackCnt > 0) {
                        for (int i = 0; i < ackCnt; ++i) {
                            int sessionId = _sessionService.getFirstAcknowledgedSession(_sessionStationId);
                            if (sessionId == -1) {
                                break;
                            }
                            SetAcknowledgeSession setAckSess = _bleClient.sendSetAcknowledgedSessionReq(_sessionStationId, sessionId);
                            if ((null != setAckSess) && (setAckSess.stationId == _sessionStationId) && setAckSess.status) {
                                _sessionService.receivedAcknowledgedSession(_sessionStationId, sessionId);
                                pauseChargingStationComm(MINOR_PAUSE);
                            }
                        }
                    }
                }
                if (sessionType == CommunicationSessionEnum.STOP_CHARGING) {
                    if (null != _statusAnnouncer) {
                        // Announce about stopping charging session
                        _statusAnnouncer.announceStatusChange(60,
                                _resources.getString(R.string.chargingSessionTerminatedSentence));
                    }
                }
            }
        }

        /**
         * Phase loop of the station thread, paired with the back-office loop through
         * advanceToNextPhase and the shared barrier. After each phase it hands its session data to
         * the back office, and it reports done in PHASE_6 and PHASE_DONE.
         */
        @Override
        public void run() {
            pauseChargingStationComm(MINOR_PAUSE);
            CommunicationPhase phase = _commSession.getSessionPhase();
            CommunicationSessionEnum type = _commSession.getSessionType();

            while (phase != PHASE_DONE) {
                // False on the first pass because _chargingStationPhase starts at PHASE_DONE.
                if (_commSession.getSessionPhase() == _chargingStationPhase) {
                    // Both the ChargingStationCommunicationManager and
                    // the BackOfficeCommunicationManager
                    // operations are now set to a new phase.
                    _commSession.advanceToNextPhase(CHARGING_STATION_TOKEN);
                }
                try {
                    _cyclicBarrier.await();
                } catch (BrokenBarrierException | InterruptedException e) {
                    android.util.Log.e("CyclicBarrier", e.toString());
                }
                phase = _commSession.getSessionPhase();
                _chargingStationPhase = phase;
                if (!OpConnectApplication.isRelease) {
                    Log.d("BLE", "Start " + phase + " for Charging Station");
                }
                switch (_chargingStationPhase) {
                    case PHASE_1: {
                        // Synchronize time between control phone and system controller.
                        phaseOneOperations(type);
                        break;
                    }
                    case PHASE_2: {
                        // Authorize Charging Session with system controller
                        phaseTwoOperations(type);
                        break;
                    }
                    case PHASE_3: {
                        phaseThreeOperations(type);
                        break;
                    }
                    case PHASE_4: {
                        // Start or Stop charging transaction
                        phaseFourOperations(type);
                        break;
                    }
                    case PHASE_5: {
                        // Fetch unacknowledged sessions and meter values from station
                        phaseFiveOperations(type);
                        break;
                    }
                    case PHASE_6: {
                        // Finish the start or stop of the charging session.
                        phaseSixOperations(type);
                        break;
                    }
                }
                // The data is handed over after each phase and before the next advance, so the
                // back office sees the phase 2 data in its PHASE_3 and the phase 4 readings in its
                // PHASE_5.
                final boolean isSessionFinished = (_chargingSessionData != null) && ((type == CommunicationSessionEnum.START_CHARGING) ||
                        (type == CommunicationSessionEnum.STOP_CHARGING) ||
                        (type == CommunicationSessionEnum.BLE_STOP_CHARGING));
                if (isSessionFinished) {
                    // Give the charging session data to the back office handler.
                    _officeComm.setChargingSessionData(_chargingSessionData);
                }
                pauseChargingStationComm(MINOR_PAUSE);
                if ((_chargingStationPhase == PHASE_6) || (_chargingStationPhase == PHASE_DONE)) {
                    _commSession.signalDone(CHARGING_STATION_TOKEN);
                }
            }
        }
    }

    /**
     * Phases in the order advanceToNextPhase steps through them. PHASE_DONE ends both worker loops
     * and is also the starting local phase of each manager.
     */
    public enum CommunicationPhase {
        PHASE_1,
        PHASE_2,
        PHASE_3,
        PHASE_4,
        PHASE_5,
        PHASE_6,
        PHASE_DONE
    }
}
