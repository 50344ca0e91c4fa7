/*
 * Tracks the user's charging sessions and keeps a display list of their live state, built from
 * persisted ActiveSessions records, back-office REST replies and nearby BLE station scans. Callers
 * add or remove sessions by radio and connector id. Each change updates the ObjectBox store, the
 * in-memory copy and the display list under one lock, then asks the monitor to refresh early. A
 * background thread starts when a session first exists and ends once none remain. On each pass it
 * drops stale BLE sessions, checks BLE station state, queries the back office for QR and hybrid
 * sessions, waits for the replies, adds placeholders, sorts newest first and hands copies to
 * registered listeners. All objects share one static instance, so every public entry point first
 * calls createInstance and then works through _instance.
 */
package com.alvonix.opconnect.pay;

import android.util.Log;

import com.syrorex.TimeCounter;
import com.syrorex.ble.ConnectorStateEnum;
import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.ChargingSessionData;
import com.alvonix.api.response.ActiveSessionsResponse;
import com.alvonix.manager.UserAccountService;
import com.alvonix.model.SessionRatingModel;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.IOnBackOfficeIsReachableChange;
import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.ActiveSessions;
import com.alvonix.opconnect.objectbox.ActiveSessions_;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only the first object created holds working state; later objects leave their own fields unset
 * and route all work through _instance. It listens for nearby-station and back-office reachability
 * changes, so stop-button state can change between monitor passes.
 */
public class ActiveSessionsService implements IOnNearbyStationChange, IOnBackOfficeIsReachableChange
{
    private static final long STALE_TIME = 24 * 60 * 60 * 1000;  // 1 day limit for BLE/QR active/charging sessions
    /**
     * Evaluates to 120,000 ms. Every timeout check adds it to a session's creation time, so a
     * session made at t counts as timed out only once now exceeds t + 120,000.
     */
    private static final long PLUG_IN_TIME = 30 * 4 * 1000;    // stations time out waiting to be plugged in in 2 minutes, so leave the marker on theirr stop button until it's definitely too late
    /**
     * Poll step, in ms, for the 45-second wait on back-office replies in
     * refreshActiveSessionsList.
     */
    private static final long ONE_SECOND = 1000;
    /**
     * Current at or below which a session with meter values hides its charging animation.
     */
    private static final float MIN_CURRENT = 0.5f;

    /**
     * Shared singleton set by the first createInstance call; every method reads and writes state
     * through it rather than through this.
     */
    private static ActiveSessionsService _instance = null;

    /**
     * In-memory mirror of the persisted ActiveSessions records. It is loaded from the box at
     * start-up and changed only together with the box in the add and remove methods.
     */
    private ArrayList<ActiveSessions> _activeSessionsList;
    private Box<ActiveSessions> _activeSessionsBox;
    /**
     * Listeners that get a copy of the display list after each refresh. Guarded by _syncLock and
     * copied before delivery.
     */
    private Set<IOnActiveSessionsRefresh> _uiEmitTo;
    /**
     * Display data sent to listeners, matched by radio and connector id. A new entry is added only
     * when no entry for that pair exists; otherwise replies are merged into the existing one.
     */
    private ArrayList<ChargingSessionData> _activeChargingSessionsList;
    /**
     * True while the monitor thread should keep looping. addToActiveSessionList and
     * startActiveSessionMonitor set it; the monitor clears it when no sessions remain.
     */
    private volatile boolean _monitorIsRunning;
    /**
     * Transaction ids of sessions removed through removeFromActiveSessionList. A back-office reply
     * carrying one of these ids removes the session again, and an empty 200 reply clears the list.
     */
    private volatile ArrayList<Integer> _stoppedSessionsList;

    /**
     * Query over the InitialStartUp box; its first result is where a lost back-office connection
     * is stored.
     */
    private Query<InitialStartUp>_initialStartUpQuery;
    private Box<InitialStartUp> _initialStartUpBox;
    private UserAccountService _accountService;

    private NearbyChargingStationService _nearbyService = null;
    private SessionRatingModel _rateSessionModel;

    private final Object _syncLock = new Object();
    /**
     * Source of batch numbers for rounds of back-office requests; it starts at 1, so every batch
     * number is positive.
     */
    private final AtomicInteger _backEndRequestBatchNumber = new AtomicInteger(1);
    /**
     * Outstanding reply count per batch. Each back-office callback decrements its batch's counter
     * while refreshActiveSessionsList polls it.
     */
    private final ConcurrentHashMap<Integer, AtomicInteger> _backEndRequests = new ConcurrentHashMap<>();

    /**
     * Set to cut the monitor's wait short so the next pass runs at once; the monitor clears it
     * after each wait.
     */
    private volatile boolean _forceRefreshNow;

    private BackOfficeReachableStatusChangeService _backOfficeReachableStatusChangeService;


    /**
     * Every construction calls createInstance, but only the first builds state, so later objects
     * act as handles on the shared one.
     */
    public ActiveSessionsService() {
        createInstance();
    }

    /**
     * Builds the shared state once: it opens the ObjectBox boxes, loads every persisted session
     * into memory and creates the helper services. If sessions survive from before, it runs one
     * refresh on the calling thread and then starts the monitor. On that first refresh the display
     * list is still empty, so queryForExistingOcppSessions returns 0, no back-office call is made,
     * and only placeholders are added.
     */
    private synchronized void createInstance()
    {
        if (_instance == null) {
            _uiEmitTo = new HashSet<>();
            _activeSessionsList = new ArrayList<>();
            _activeChargingSessionsList = new ArrayList<>();
            _activeSessionsBox = ObjectBox.get().boxFor(ActiveSessions.class);
            _activeSessionsList.addAll(_activeSessionsBox.query().build().find());
            _initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
            _initialStartUpQuery = _initialStartUpBox.query().build();
            _forceRefreshNow = false;
            _accountService = new UserAccountService();
            _nearbyService = new NearbyChargingStationService();
            _backOfficeReachableStatusChangeService = new BackOfficeReachableStatusChangeService();
            _stoppedSessionsList = new ArrayList<>();
            _rateSessionModel = new SessionRatingModel();

            // _instance must be set before the refresh below, because every helper it calls reads
            // state through _instance.
            _instance = this;
            if (haveActiveSessionList()) {
                refreshActiveSessionsList();
                startActiveSessionMonitor();
            }
        }
    }

    /**
     * Marks the monitor as running, subscribes this object to back-office and nearby-station
     * changes, and starts the monitor loop on its own named thread. It is called only at start-up
     * or when addToActiveSessionList finds the monitor not running.
     */
    private void startActiveSessionMonitor()
    {
        _instance._monitorIsRunning = true;
        _instance._backOfficeReachableStatusChangeService.registerForBackOfficeIsReachableChanges(this);
        _instance._nearbyService.registerForStationChanges(this);
        new Thread(null, activeSessionsMonitor, "OpCAcSesMon").start();
    }

    /**
     * Asks the monitor to begin its next pass now instead of finishing its wait of up to 60
     * seconds; no refresh runs on the calling thread.
     */
    public synchronized void forceRefreshOfActiveSessionsNow()
    {
        createInstance();
        _instance._forceRefreshNow = true;
    }

    /**
     * Handles a stop press. The first entry matching the radio and connector is marked stopped,
     * its animation is hidden, and its stop button is shown but disabled. Nothing changes and no
     * refresh is requested if no entry matches.
     */
    public void stopButtonSelected(int radioId, int connectorId)
    {
        createInstance();
        boolean isChanged = false;
        synchronized (_instance._syncLock) {
            if (!_instance._activeChargingSessionsList.isEmpty()) {
                for (ChargingSessionData cs : _instance._activeChargingSessionsList) {
                    if (cs.RadioId == radioId && cs.ConnectorId == connectorId) {
                        isChanged = true;
                        cs.isStopped = true;
                        cs.chargingAnimationIsVisible = false;
                        cs.stopButtonIsEnabled = false;
                        cs.stopButtonIsVisible = true;
                        break;
                    }
                }
            }
        }
        if (isChanged) // need to be out of synchronized block
            forceRefreshOfActiveSessionsNow();
    }

    /**
     * Reverses stopButtonSelected for the first matching entry after a stop attempt fails: not
     * stopped, animation shown, stop button enabled and visible. A refresh is requested only when
     * an entry matched.
     */
    public void stopButtonFailure(int radioId, int connectorId)
    {
        createInstance();
        boolean isChanged = false;
        synchronized (_instance._syncLock) {
            if (!_instance._activeChargingSessionsList.isEmpty()) {
                for (ChargingSessionData cs : _instance._activeChargingSessionsList) {
                    if (cs.RadioId == radioId && cs.ConnectorId == connectorId) {
                        isChanged = true;
                        cs.isStopped = false;
                        cs.chargingAnimationIsVisible = true;
                        cs.stopButtonIsEnabled = true;
                        cs.stopButtonIsVisible = true;
                        break;
                    }
                }
            }
        }
        if (isChanged) // need to be out of synchronized block
            forceRefreshOfActiveSessionsNow();
    }

    /**
     * Debug builds only. Logs the radio and connector of each session, read through
     * queryForActiveSessionList, which takes the lock itself.
     */
    private void dumpActiveSessionList(String text)
    {
        if (!OpConnectApplication.isRelease) {
            List<ActiveSessions> activeSessionsList = queryForActiveSessionList();
            Log.d("ActSessionSvc", text + " have " + activeSessionsList.size() + " sessions:");

            int i = 0;
            for (ActiveSessions as : activeSessionsList) {
                Log.d("ActSessionSvc", "   activeSession[" + i + "] radioId:" + as.radioId + ", connectorId:" + as.connectorId);
                i++;
            }
        }
    }

    /**
     * Records a session for a radio and connector, replacing any earlier one for the same pair in
     * both the store and memory, then requests an immediate refresh. If the monitor was not
     * running, this call starts it. Any exception is printed and swallowed, so callers get no
     * failure signal.
     */
    public void addToActiveSessionList(ActiveSessions activeSession)
    {
        createInstance();
        try {
            boolean isFirstItem;
            dumpActiveSessionList("start of addToActiveSessionList()");
            synchronized (_instance._syncLock) {
                // The flag is read and set under the lock, so among concurrent adds only the first
                // sees isFirstItem true and starts the monitor.
                isFirstItem = !_instance._monitorIsRunning;
                _instance._monitorIsRunning = true;
                // first remove any existing sessions for this radio
                for (ActiveSessions as : _instance._activeSessionsBox.query().equal(ActiveSessions_.radioId, activeSession.radioId).equal(ActiveSessions_.connectorId, activeSession.connectorId).build().find()) {
                    _instance._activeSessionsBox.remove(as);
                }
                // Removing inside the loop below works only because the loop breaks at once, so at
                // most one in-memory entry is dropped.
                ActiveSessions sessionToRemove = null;
                for (ActiveSessions as : _instance._activeSessionsList) {
                    if (as.radioId == activeSession.radioId && as.connectorId == activeSession.connectorId) {
                        sessionToRemove = as;
                        _instance._activeSessionsList.remove(sessionToRemove);
                        break;
                    }
                }
                // The new record goes into memory and the box together, so both copies stay in
                // step.
                _instance._activeSessionsList.add(activeSession);
                _instance._activeSessionsBox.put(activeSession);
            }
            if (isFirstItem) {
                startActiveSessionMonitor();
            }
            dumpActiveSessionList("end of addToActiveSessionList()");
            forceRefreshOfActiveSessionsNow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes a radio and connector's session from the store, the in-memory list and the display
     * list, keeping its transaction id so later back-office replies for it remove it again. It
     * then updates the shared BLE scan flag and requests a refresh. checkBleStationStatus and
     * removeStaleBleSessions call it while holding _syncLock; this works because Java monitors are
     * reentrant.
     */
    public void removeFromActiveSessionList(int radioId, int connectorId)
    {
        createInstance();
        try {
            dumpActiveSessionList("start of removeFromActiveSessionList()");
            synchronized (_instance._syncLock) {
                for (ActiveSessions as : _instance._activeSessionsBox.query().equal(ActiveSessions_.radioId, radioId).equal(ActiveSessions_.connectorId, connectorId).build().find()) {
                    // The rating model is told about each persisted session ended this way before
                    // its record is deleted.
                    _instance._rateSessionModel.sessionTerminated(as.radioId, as.connectorId);
                    _instance._activeSessionsBox.remove(as);
                }
                ActiveSessions sessionToRemove = null;
                for (ActiveSessions as : _instance._activeSessionsList) {
                    if (as.radioId == radioId && as.connectorId == connectorId) {
                        sessionToRemove = as;
                        break;
                    }
                }
                if (sessionToRemove != null)
                    _instance._activeSessionsList.remove(sessionToRemove);

                ChargingSessionData sessionDataToRemove = null;
                for (ChargingSessionData cs : _instance._activeChargingSessionsList) {
                    if (cs.RadioId == radioId && cs.ConnectorId == connectorId) {
                        // Only the first matching display entry is removed and its transaction id
                        // recorded.
                        _instance._stoppedSessionsList.add(cs.TransactionId);
                        sessionDataToRemove = cs;
                        break;
                    }
                }
                if (sessionDataToRemove != null) {
                    _instance._activeChargingSessionsList.remove(sessionDataToRemove);
                }
            }
            // Runs only while the scan is not cancelled. If any BLE-counted sessions remain, the
            // flag is set; otherwise MainActivity decides whether to disable scanning.
            if (!MainActivity._cancelBLEScan) {
                int sessionCount = queryForExistingBleSessions();
                if (sessionCount > 0) {
                    MainActivity._cancelBLEScan = true;
                } else {
                    MainActivity.checkToDisableBleScan();
                }
            }
            dumpActiveSessionList("end of removeFromActiveSessionList()");
            forceRefreshOfActiveSessionsNow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a copy of the in-memory sessions taken under the lock, so callers can iterate it
     * freely. On an exception the list may be empty or partial.
     */
    public List<ActiveSessions> queryForActiveSessionList()
    {
        createInstance();
        List<ActiveSessions> ret = new ArrayList<>();
        try {
            synchronized (_instance._syncLock) {
                ret.addAll(_instance._activeSessionsList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (ret);
    }

    /**
     * True when at least one session is held in memory.
     */
    public boolean haveActiveSessionList()
    {
        createInstance();
        synchronized (_instance._syncLock) {
            return _instance._activeSessionsList.size() > 0;
        }
    }

    /**
     * True when the display list already has an entry for this session's radio and connector.
     */
    private boolean activeSessionAlreadyKnown(ActiveSessions activeSession)
    {
        synchronized (_instance._syncLock) {
            if (!_instance._activeChargingSessionsList.isEmpty()) {
                for (ChargingSessionData cs : _instance._activeChargingSessionsList) {
                    if (cs.RadioId == activeSession.radioId && cs.ConnectorId == activeSession.connectorId) {
                        return (true);
                    }
                }
            }
        }
        return (false);
    }

    /**
     * Counts QR or hybrid sessions that already have a display entry, and only while the back
     * office is reachable; otherwise the result is 0. refreshActiveSessionsList uses this count as
     * the number of replies to wait for.
     */
    private int queryForExistingOcppSessions()
    {
        int ret = 0;
        try {
            boolean haveBackOfficeConnection = OpConnectApplication.getBackOfficeIsReachable();
            if (_instance._activeSessionsList.size() > 0) {
                // for ocpp no need to scan for already charging, instead look for at least one QR or OCPP station type
                for (ActiveSessions as : _instance._activeSessionsList) {
                    if (activeSessionAlreadyKnown(as)) {
                        if (as.isQRSession || (as.stationCommModel == ActiveSessions.HYBRID_STATION)) {
                            if (haveBackOfficeConnection)
                                ret += 1;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (ret);
    }

    /**
     * Counts sessions that need BLE watching: every non-QR session, plus hybrid sessions while the
     * back office is unreachable. A plain QR session never counts, and a hybrid QR session counts
     * only while offline.
     */
    private int queryForExistingBleSessions()
    {
        int ret = 0;
        try {
            boolean haveBackOfficeConnection = OpConnectApplication.getBackOfficeIsReachable();
            if (_instance._activeSessionsList.size() > 0) {
                // for ble need to scan for sessions that cannot be viewed by QR or viewable only via BLE/BackOffice (e.g. because there is no connection)
                for (ActiveSessions as : _instance._activeSessionsList) {
                    if ((as.stationCommModel == ActiveSessions.HYBRID_STATION) && !haveBackOfficeConnection) {
                        ret += 1;
                    } else if (!as.isQRSession) {
                        ret += 1;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (ret);
    }

    /**
     * Starts one asynchronous back-office request for each QR or hybrid session with a positive
     * radio id, while the back office is reachable. All requests share one batch number, and the
     * method returns without waiting.
     */
    private void queryForOcppSessionData(int batchNumber)
    {
        try {
            boolean haveBackOfficeConnection = OpConnectApplication.getBackOfficeIsReachable();
            if (_instance._activeSessionsList.size() > 0) {
                // for ocpp no need to scan for already charging, instead look for at least one QR or OCPP station type
                for (ActiveSessions as : _instance._activeSessionsList) {
                    if (as.isQRSession || (as.stationCommModel == ActiveSessions.HYBRID_STATION)) {
                        if (haveBackOfficeConnection) {
                            if (as.radioId > 0)
                                getChargingSessionDataFromBackOffice(as.radioId, as, batchNumber);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the back office's active sessions for one radio and merges the reply into the
     * display list. The current time and the session's creation time are captured before the call,
     * so timeout checks in the callback measure against when the request was made. Both callbacks
     * end by decrementing this batch's counter, which lets refreshActiveSessionsList stop waiting.
     */
    private void getChargingSessionDataFromBackOffice(final int radioId, final ActiveSessions activeSession, final Integer batchNumber)
    {
        final String authVal = _instance._accountService.getUserAuthorization();
        final long now = new Date().getTime();
        final long sessionStart = activeSession.recordCreated.getTime();
        OpconnectApi.getOpconnectClient().ChargingActiveSessions(authVal, radioId).enqueue(new Callback<List<ActiveSessionsResponse>>() {
            @Override
            public void onResponse(Call<List<ActiveSessionsResponse>> call, Response<List<ActiveSessionsResponse>> response) {
                List<ActiveSessionsResponse> activeSessionsList = response.body();
                // Only a 200 reply is processed; any other status leads only to the counter
                // decrement below.
                if (response.code() == 200) {
                    if (activeSessionsList.isEmpty()) {
                        // An empty reply removes the session once it is older than the plug-in
                        // window. A session created 3 minutes before the request (180,000 ms >
                        // 120,000 ms) is removed; one created 1 minute before is kept.
                        if ((sessionStart > 0) && (sessionStart + PLUG_IN_TIME < now)) {
                            // means that the session has timed out
                            removeFromActiveSessionList(radioId, activeSession.connectorId);
                        }
                        // An empty reply also clears every stored stopped transaction id.
                        _instance._stoppedSessionsList.clear();
                        // NO DATA TO PROCESS.   session may have not started or maybe has finished and been removed.
                    } else {
                        // Each reply entry is handled on its own, and removeSession is reset for
                        // each one.
                        boolean removeSession = false;
                        boolean isHyridStation = activeSession.stationCommModel == ActiveSessions.HYBRID_STATION;
                        for (ActiveSessionsResponse as : activeSessionsList) {
                            int transId = as.ID;
                            removeSession = false;
                            // An entry whose id matches a session removed earlier causes the local
                            // session for this radio and connector to be removed again.
                            if ((_instance._stoppedSessionsList != null) && !_instance._stoppedSessionsList.isEmpty()) {
                                int listSize = _instance._stoppedSessionsList.size();
                                for (int i = 0; i < listSize; i++) {
                                    if (transId == _instance._stoppedSessionsList.get(i)) {
                                        removeSession = true;
                                        break;
                                    }
                                }
                            }
                            if (removeSession) {
                                removeFromActiveSessionList(radioId, activeSession.connectorId);
                            } else if ((transId == 0) && (as.Receptacle == 0) && (as.Start.isEmpty())) {
                                // An entry with id 0, receptacle 0 and an empty start carries no
                                // session data. Like an empty reply, it removes the local session
                                // only after the plug-in window.
                                if ((sessionStart > 0) && (sessionStart + PLUG_IN_TIME < now)) {
                                    // means that the session has timed out
                                    removeFromActiveSessionList(radioId, activeSession.connectorId);
                                }
                                // sometimes there is no data at the back-office for a valid station
                                continue;
                            } else if (as.Receptacle == activeSession.connectorId) {
                                // Only the entry for this session's connector is used; entries for
                                // other receptacles of the same radio are skipped. The built data
                                // is marked as a QR session.
                                ChargingSessionData newData = new ChargingSessionData();
                                newData.RadioId = radioId;
                                newData.TransactionId = transId;
                                newData.StationName = activeSession.stationName;
                                newData.StartTime = as.Start;
                                newData.ConnectorId = as.Receptacle;
                                newData.EndTime = as.Stop;
                                newData.Energy = as.EnergyUsed;
                                newData.Current = as.Current;
                                newData.Voltage = as.Voltage;
                                newData.Cost = as.Cost;
                                newData.haveMeterValues = as.haveMeterValues;
                                newData.haveIterativeBilling = as.haveIterativeBilling;
                                newData.isQrSession = true;
                                // The rating model is told of the session start using the
                                // back-office start time.
                                _instance._rateSessionModel.sessionStarted(radioId, activeSession.connectorId, transId, OcppDateTime.valueOf(as.Start));
                                try {
                                    newData.StartTime = as.Start;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Merges into an existing display entry for the same radio and
                                // connector, copying the live readings and transaction id. A new
                                // entry, not stopped and with its stop button enabled, is added
                                // only when none matches.
                                boolean haveMatch = false;
                                synchronized (_instance._syncLock) {
                                    for (ChargingSessionData cs : _instance._activeChargingSessionsList) {
                                        if (cs.RadioId.equals(newData.RadioId) && cs.ConnectorId.equals(newData.ConnectorId)) {
                                            haveMatch = true;
                                            cs.Energy = newData.Energy;
                                            cs.Current = newData.Current;
                                            cs.Voltage = newData.Voltage;
                                            cs.Cost = newData.Cost;
                                            cs.haveMeterValues = newData.haveMeterValues;
                                            cs.haveIterativeBilling = newData.haveIterativeBilling;
                                            cs.EndTime = newData.EndTime;
                                            cs.StartTime = newData.StartTime;
                                            cs.TransactionId = newData.TransactionId;
                                            // An entry marked stopped keeps the stop button that
                                            // stopButtonSelected set; any other entry has its
                                            // button re-enabled on every reply.
                                            if (!cs.isStopped) {
                                                cs.stopButtonIsEnabled = true;
                                                cs.stopButtonIsVisible = true;
                                            }
                                            // The animation follows the current only when meter
                                            // values exist. With Current 0.3 it is hidden; with
                                            // 6.0 it is shown; without meter values it is left as
                                            // it was.
                                            if (cs.haveMeterValues && (cs.Current <= MIN_CURRENT)) {
                                                cs.chargingAnimationIsVisible = false;
                                            } else if (cs.haveMeterValues && (cs.Current > MIN_CURRENT)) {
                                                cs.chargingAnimationIsVisible = true;
                                            }
                                            if (isHyridStation)
                                                cs.isQrSession = true;  // because this is really the QR code session and NOT the BLE session
                                            break;
                                        }
                                    }
                                    if (!haveMatch) {
                                        newData.isStopped = false;
                                        newData.stopButtonIsEnabled = true;
                                        newData.stopButtonIsVisible = true;
                                        _instance._activeChargingSessionsList.add(newData);
                                    }
                                }
                            }
                        }
                    }
                }
                // Counts this reply as done for its batch; requireNonNull throws if the batch
                // entry is missing.
                AtomicInteger reqCounter = _instance._backEndRequests.get(batchNumber);
                Objects.requireNonNull(reqCounter);
                reqCounter.decrementAndGet();
            }

            // Only connection-refused and unknown-host failures change state, and only on the
            // switch from reachable. The flag is cleared in the application and in the first
            // stored InitialStartUp record, listeners are notified, and the QR entry for this
            // radio and connector gets a visible but disabled stop button. Every failure still
            // counts the request as done.
            @Override
            public void onFailure(Call<List<ActiveSessionsResponse>> call, Throwable t) {
                if ((t instanceof ConnectException) || (t instanceof UnknownHostException)) {
                    boolean haveBackOfficeConnection = OpConnectApplication.getBackOfficeIsReachable();
                    if (haveBackOfficeConnection) {
                        OpConnectApplication.setBackOfficeIsReachable(false);
                        // Requires at least one stored InitialStartUp record; get(0) throws if
                        // there is none.
                        InitialStartUp startup = _instance._initialStartUpQuery.find().get(0);
                        startup.isBackOfficeReachable = false;
                        _instance._initialStartUpBox.put(startup);
                        BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                        synchronized (_instance._syncLock) {
                            for (ChargingSessionData cs : _instance._activeChargingSessionsList) {
                                if (cs.RadioId.equals(radioId) && cs.ConnectorId.equals(activeSession.connectorId)) {
                                    if (cs.isQrSession) {
                                        cs.stopButtonIsEnabled = false;
                                        cs.stopButtonIsVisible = true;
                                    }
                                }
                            }
                        }
                    }
                }
                AtomicInteger reqCounter = _instance._backEndRequests.get(batchNumber);
                Objects.requireNonNull(reqCounter);
                reqCounter.decrementAndGet();
            }
        });
    }

    /**
     * Adds a placeholder display entry for each in-memory session that has none yet. It has zero
     * readings, the animation on, and a start time taken from the record's creation time. Hybrid
     * and BLE placeholders get an enabled stop button and switch BLE scanning back on. A plain QR
     * placeholder's button is enabled and visible only while the back office is reachable.
     */
    private void addNewSessionData()
    {
        try {
            boolean haveBackOfficeConnection = OpConnectApplication.getBackOfficeIsReachable();
            if (_instance._activeSessionsList.size() > 0) {
                for (ActiveSessions as : _instance._activeSessionsList) {
                    if (!activeSessionAlreadyKnown(as)) {
                        // add empty place holder data
                        ChargingSessionData cs = new ChargingSessionData();
                        cs.RadioId = as.radioId;
                        cs.StationName = as.stationName;
                        cs.StartTime = OcppDateTime.valueOf(as.recordCreated.getTime());
                        cs.Energy = 0f;
                        cs.ConnectorId = as.connectorId;
                        cs.Current = 0f;
                        cs.Voltage = 0f;
                        cs.Cost = 0f;
                        cs.haveMeterValues = false;
                        cs.haveIterativeBilling = false;
                        cs.isQrSession = as.isQRSession;
                        cs.isStopped = false;
                        cs.chargingAnimationIsVisible = true;
                        if (as.stationCommModel == ActiveSessions.HYBRID_STATION) {
                            if (MainActivity._cancelBLEScan)
                                MainActivity._cancelBLEScan = false;  // need to make sure we scan for BLE
                            cs.stopButtonIsEnabled = true;
                            cs.stopButtonIsVisible = true;
                            // A hybrid placeholder counts as QR only while the back office is
                            // reachable; offline it behaves as a BLE session.
                            cs.isQrSession = haveBackOfficeConnection;
                        } else if (as.isQRSession) {
                            cs.stopButtonIsEnabled = haveBackOfficeConnection;
                            cs.stopButtonIsVisible = haveBackOfficeConnection;
                        } else {
                            if (MainActivity._cancelBLEScan)
                                MainActivity._cancelBLEScan = false;  // need to make sure we scan for BLE so long as we have a BLE session to monitor
                            cs.stopButtonIsEnabled = true;
                            cs.stopButtonIsVisible = true;
                        }
                        synchronized (_instance._syncLock) {
                            _instance._activeChargingSessionsList.add(cs);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Monitor loop run on its own thread. On each pass, if any session needs BLE watching, stale
     * BLE entries are dropped and BLE station state is checked; then the list is refreshed and
     * sent to listeners. The loop ends once the in-memory list is empty and then unsubscribes from
     * back-office changes. An exception inside a pass is printed, and the loop goes on.
     */
    final private Runnable activeSessionsMonitor = () ->
    {
        try {
            while (_instance._monitorIsRunning) {
                try {
                    boolean haveBleSessions = (_instance.queryForExistingBleSessions() > 0);
                    if (haveBleSessions) {
                        _instance.removeStaleBleSessions();
                        _instance.checkBleStationStatus();
                    }
                    _instance.refreshActiveSessionsList();
                    synchronized (_instance._syncLock) {
                        // Checked under the lock, so a concurrent addToActiveSessionList either
                        // lands before the check and keeps the loop alive, or finds the flag
                        // cleared and starts a new monitor.
                        if (_instance._activeSessionsList.size() == 0) {
                            // means we've removed the last item
                            _instance._monitorIsRunning = false;
                            break;
                        }
                    }
                    // Waits between passes in 100 ms steps, 600 of them making 60 seconds, and
                    // leaves early as soon as a refresh is forced.
                    for (int idx = 0; idx < 600; idx++) {
                        if (_instance._forceRefreshNow)
                            break;
                        try {
                            TimeCounter.sleepCounter(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared only after the wait, so a refresh requested during a pass also cuts
                    // the following wait short.
                    _instance._forceRefreshNow = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Inside the lambda, this is the enclosing object that subscribed itself in
            // startActiveSessionMonitor.
            _instance._backOfficeReachableStatusChangeService.unregisterForBackOfficeIsReachableChanges(this);
        } catch (Exception e) {
                e.printStackTrace();
        }
    };

    /**
     * Runs one refresh cycle on the calling thread. When known QR or hybrid sessions can be
     * queried, it opens a new batch, sends the back-office requests and polls up to 45 seconds for
     * the replies. It then adds placeholders for new sessions, sorts the display list newest first
     * and sends each listener its own copy.
     */
    private void refreshActiveSessionsList()
    {
        int ocppSessionCount = queryForExistingOcppSessions();
        if (ocppSessionCount > 0) {
            // now try and call through to the back-office to get charging session details for everything
            Integer batchNumber = _instance._backEndRequestBatchNumber.getAndIncrement();
            // The batch counter starts at the number of replies expected, as counted by
            // queryForExistingOcppSessions.
            _instance._backEndRequests.put(batchNumber, new AtomicInteger(ocppSessionCount));
            queryForOcppSessionData(batchNumber);
            // now wait while the back-end runs our rest calls, wait a maximum of 45 seconds before giving up...
            if (batchNumber > 0) {
                AtomicInteger reqCounter = _instance._backEndRequests.get(batchNumber);
                Objects.requireNonNull(reqCounter);
                int counter = reqCounter.get();
                int maxWaitSeconds = 45;
                // Polls once a second and stops as soon as the counter reaches 0, or after 45
                // checks, about 45 seconds.
                while ((maxWaitSeconds > 0) && (counter > 0)) {
                    try {
                        TimeCounter.sleepCounter(ONE_SECOND);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    maxWaitSeconds--;
                    reqCounter = _instance._backEndRequests.get(batchNumber);
                    Objects.requireNonNull(reqCounter);
                    counter = reqCounter.get();
                }
                // If replies are still outstanding, every listener is first sent null; the cycle
                // then goes on and still delivers the current list below.
                if (counter > 0) {
                    // abort all incoming data
                    synchronized (_instance._syncLock) {
                        if (!OpConnectApplication.isRelease) {
                            Log.d("ActSessionSvc", "Did not complete all requests, sending nothing to listeners");
                        }
                        for (IOnActiveSessionsRefresh x : _instance._uiEmitTo) {
                            x.activeSessionsRefreshed(null);
                        }
                    }
                }
            }
        }
        // Placeholders are added after the back-office merge, so a session that got back-office
        // data in this cycle is already known and gets no placeholder.
        addNewSessionData();
        // newest sessions first
        synchronized (_instance._syncLock) {
            // Sorts by start time, newest first: entries starting at 2,000 and 1,000 end up in
            // that order, because the comparison result is negated.
            if (_instance._activeChargingSessionsList.size() > 1) {
                Collections.sort(_instance._activeChargingSessionsList, (o1, o2) -> {
                    long d1 = OcppDateTime.valueOf(o1.StartTime);
                    long d2 = OcppDateTime.valueOf(o2.StartTime);
                    return Long.compare(d1, d2) * -1;
                });
            }
        }
        List<IOnActiveSessionsRefresh> clonedEmitList;
        // Listeners are copied under the lock and called outside it, so a listener can register or
        // unregister while being notified.
        synchronized (_instance._syncLock) {
            clonedEmitList = new ArrayList<>(_instance._uiEmitTo);
        }
        for (IOnActiveSessionsRefresh f : clonedEmitList) {
            f.activeSessionsRefreshed(new ArrayList<>(_instance._activeChargingSessionsList));
        }
    }

    // IOnBackOfficeIsReachableChange

    @Override
    public void backOfficeIsReachableChange()
    {
        // When reachability changes, the stop button of every QR entry not already stopped is
        // enabled if the back office is now reachable and disabled if not.
        boolean isOverride = OpConnectApplication.getBackOfficeIsReachable();
        synchronized (_instance._syncLock) {
            for (ChargingSessionData cs : _instance._activeChargingSessionsList) {
                if ((cs.isQrSession) && !cs.isStopped) {
                    cs.stopButtonIsEnabled = isOverride;
                }
            }
        }
    }

    // IOnNearbyStationChange

    @Override
    public void nearbyStationListChanged()
    {
        // Re-checks BLE state each time the nearby station list changes, outside the monitor's
        // schedule.
        createInstance();
        checkBleStationStatus();
    }

    /**
     * Reconciles display entries with the nearby BLE station lists, skipping plain QR entries. The
     * stop button is enabled while the station is in BLE range, and disabled once the station is
     * not seen and the plug-in window has passed. After that window, the session is removed when
     * the station reports the connector idle. A refresh is forced only when a stop button's
     * enabled state changed.
     */
    private synchronized void checkBleStationStatus()
    {
        long now = new Date().getTime();

        boolean stopListRefreshsForsure = false;
        synchronized (_instance._syncLock) {
            // Iterates a copy, because removeFromActiveSessionList removes from the display list
            // during the loop.
            for (ChargingSessionData cs : new ArrayList<>(_instance._activeChargingSessionsList)) {
                int csRadioId = cs.RadioId;
                int csConnectorId = cs.ConnectorId;
                long csBleStartTime = 0;
                boolean isHybrid = false;
                // The matching in-memory session supplies the start time for the plug-in window
                // and the hybrid flag. With no match the start stays 0, and the time-based steps
                // are skipped.
                for (ActiveSessions as : _instance._activeSessionsList) {
                    if ((as.radioId == csRadioId) && (as.connectorId == csConnectorId)) {
                        csBleStartTime = as.recordCreated.getTime();
                        if (as.stationCommModel == ActiveSessions.HYBRID_STATION)
                            isHybrid = true;
                        break;
                    }
                }
                // skip checking for QR locations since their status in never going to change since the backend handles any stop requests
                if (cs.isQrSession && !isHybrid)
                    continue;
                // Connector ids above 0 become a 0-based index for the station's connector status;
                // 0 stays 0. For example, connector 2 becomes index 1 and is turned back into 2
                // before removal.
                boolean isAConnectorLocation = false;
                int endOfListConnectorId = csConnectorId;
                if (csConnectorId > 0) {
                    isAConnectorLocation = true;
                    endOfListConnectorId -= 1;
                }
                boolean exists = false;
                // first check if still active
                List<UserChargingStation> cslBleList = _instance._nearbyService.getChargingStationList();
                for (UserChargingStation cs2 : cslBleList) {
                    if (csRadioId == cs2.getStationId()) {
                        exists = true;
                        cs.stopButtonIsVisible = true;
                        // The enabled state follows BLE range, and a refresh is flagged only when
                        // it actually changes.
                        if (cs.stopButtonIsEnabled != cs2.isInBleRange()) {
                            cs.stopButtonIsEnabled = cs2.isInBleRange();
                            stopListRefreshsForsure = true;
                        }
                        if (isHybrid)
                            cs.isQrSession = false; // force it to look like a Ble session since its outside the range of the back-end for the delete-qr call to work
                        break;
                    }
                }
                if (!exists) {
                    // only disable the stop button if enough time has passed (e.g. the station may be plugged in but not charging)
                    if ((csBleStartTime > 0) && (csBleStartTime + PLUG_IN_TIME < now)) {
                        cs.stopButtonIsVisible = true;
                        if (cs.stopButtonIsEnabled) {
                            cs.stopButtonIsEnabled = false;
                            stopListRefreshsForsure = true;
                        }
                    }
                }
                // BLE only location - remove from list, need to wait a bit to be sure the charger starts
                if ((csBleStartTime > 0) && (csBleStartTime + PLUG_IN_TIME < now)) {
                    // A station in the idle list removes the session when its connector at this
                    // index is idle, or when the index is past the station's connector count. For
                    // example, index 1 on a one-connector station counts as idle.
                    List<UserChargingStation> bleStatusList = _instance._nearbyService.getIdleStationList();
                    for (UserChargingStation cs2 : bleStatusList) {
                        if ((csRadioId == cs2.getStationId()) && ((endOfListConnectorId >= cs2.getNumConnector()) || cs2.getConnectorStatus(endOfListConnectorId).equals(ConnectorStateEnum.IDLE_STATE))) {
                            // this call also purges the matching connector from the cached session list
                            if (isAConnectorLocation)
                                endOfListConnectorId += 1;
                            removeFromActiveSessionList(csRadioId, endOfListConnectorId);
                            break;
                        }
                    }
                    // Same check against the QR-code idle list, using the QR idle state.
                    List<UserChargingStation> qrCodeBleStatusList = _instance._nearbyService.getQrCodeIdleStationList();
                    for (UserChargingStation cs2 : qrCodeBleStatusList) {
                        if ((csRadioId == cs2.getStationId()) && ((endOfListConnectorId >= cs2.getNumConnector()) || cs2.getConnectorStatus(endOfListConnectorId).equals(ConnectorStateEnum.QR_CODE_IDLE_STATE))) {
                            if (isAConnectorLocation)
                                endOfListConnectorId += 1;
                            removeFromActiveSessionList(csRadioId, endOfListConnectorId);
                            break;
                        }
                    }
                }
            }
        }
        // Requested after the lock is released.
        if (stopListRefreshsForsure)
            _instance.forceRefreshOfActiveSessionsNow();
    }

    /**
     * Adds a listener and at once sends it a copy of the current display list, so it need not wait
     * for the next cycle. A listener already in the set is not added twice.
     */
    public void registerForActiveSessionsRefreshes(IOnActiveSessionsRefresh refreshTo)
    {
        createInstance();
        synchronized (_instance._syncLock) {
            _instance._uiEmitTo.add(refreshTo);
        }
        ArrayList<ChargingSessionData> clonedSessionDataList;
        synchronized (_instance._syncLock) {
            clonedSessionDataList = new ArrayList<>(_instance._activeChargingSessionsList);
        }
        refreshTo.activeSessionsRefreshed(clonedSessionDataList);
    }

    /**
     * Removes a listener added through registerForActiveSessionsRefreshes.
     */
    public void unregisterForStationChanges(IOnActiveSessionsRefresh refreshTo)
    {
        createInstance();
        synchronized (_instance._syncLock) {
            _instance._uiEmitTo.remove(refreshTo);
        }
    }

    /**
     * Removes every non-QR display entry whose start time is more than a day old: an entry started
     * at t is removed once now passes t + 86,400,000 ms. A start time of 0 or less is never
     * treated as stale.
     */
    private void removeStaleBleSessions()
    {
        long now = new Date().getTime();
        synchronized (_instance._syncLock) {
            // Iterates a copy because removeFromActiveSessionList edits the display list; calling
            // it while holding _syncLock works because the lock is reentrant.
            for (ChargingSessionData cs : new ArrayList<>(_instance._activeChargingSessionsList)) {
                if (!cs.isQrSession) {
                    int radioId = cs.RadioId;
                    int connectorId = cs.ConnectorId;
                    long startTime = OcppDateTime.valueOf(cs.StartTime);
                    if ((startTime > 0) && (startTime + STALE_TIME < now))
                        removeFromActiveSessionList(radioId, connectorId);
                }
            }
        }
    }
}
