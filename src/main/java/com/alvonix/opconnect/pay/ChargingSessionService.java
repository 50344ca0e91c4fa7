package com.alvonix.opconnect.pay;

import android.util.Log;

import com.syrorex.ble.ConnectorStateEnum;
import com.alvonix.manager.UserAccountService;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.DataStrings;
import com.alvonix.opconnect.objectbox.MeterValueItems;
import com.alvonix.opconnect.objectbox.MeterValueItems_;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.StationChargingSessions;
import com.alvonix.opconnect.objectbox.StationChargingSessions_;
import com.alvonix.opconnect.objectbox.StationConfigItems;
import com.alvonix.opconnect.objectbox.StationConfigItems_;
import com.alvonix.opconnect.objectbox.StationConfigUpdates;
import com.alvonix.opconnect.objectbox.StationConfigUpdates_;
import com.alvonix.opconnect.objectbox.UserStations;
import com.alvonix.opconnect.objectbox.UserStations_;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * One store for the whole process: the fields below are only meaningful on the object held in
 * _instance, so callers may construct short-lived objects and still reach the same boxes.
 */
public class ChargingSessionService {
    // status of session data packet
    public final static int RECEIVED_FROM_BACK_OFFICE       = 1;
    public final static int SENT_TO_CHARGING_STATION        = 2;
    public final static int ACKNOWLEDGED_BY_CHARGING_STATION = 3;
    public final static int COMPLETELY_SENT                 = 4;

    /**
     * Log tag for every debug line written here; each logging site first checks
     * OpConnectApplication.isRelease and skips the log when it is set.
     */
    private static final String SERVICE = "ChgSessionSvc";

    /**
     * Set once, by the first constructor call that gets through createInstance, and never cleared;
     * its non-null value is what makes every later createInstance call return without work.
     */
    private static ChargingSessionService _instance = null;
    private Box<UserStations>           _userStationsBox;
    private Box<StationChargingSessions> _chargingSessionsBox;
    private Box<StationConfigUpdates>   _stationConfigBox;
    private Box<StationConfigItems>     _stationConfigItemBox;
    private Box<MeterValueItems>        _stationMeterValuesBox;
    /**
     * User whose unacknowledged sessions peekFirstBackOfficeData looks for; it is read at first
     * construction and re-read only by that method, so saveForStopSession sees whichever value was
     * read last.
     */
    private int _activeUserId;
    /**
     * Session being built up across calls; it is held only in memory and is null after start-up.
     * getActiveSessionByStationConnectorId, overwriteBackOfficeStartTransaction,
     * sendRemoteStartTransactionToStation and receiveStartTransaction replace it, and
     * setTransactionId does nothing while it is null.
     */
    private ChargingStationSession _activeSession;

    // Constructor
    public ChargingSessionService() {
        // Only the first call does any work; an object built later keeps null fields of its own
        // and relies on _instance.
        createInstance();
    }

    /**
     * Runs the one-time set-up and the import of the older text formats; most methods call it
     * again first, where the guard makes it a no-op.
     */
    private synchronized void createInstance() {
        if (_instance != null) {
            return;
        }

        // Receives the parsed user data string; it is only filled when that string is non-empty.
        UserSessions userSessions = new UserSessions();
        ArrayList<StationSessions> sessionList = new ArrayList<>();
        _activeSession = null;
        // Captures whoever is logged in at this moment; peekFirstBackOfficeData re-reads it
        // because the login can happen after construction.
        _activeUserId = new UserAccountService().getUserId();

        // see if we have old session data or get boxes
        Box<DataStrings> dataStringsBox = ObjectBox.get().boxFor(DataStrings.class);
        // Query over all DataStrings rows; only the first row it returns is ever used below.
        Query<DataStrings> dataStringsQuery = dataStringsBox.query().build();
        _userStationsBox = ObjectBox.get().boxFor(UserStations.class);
        _chargingSessionsBox = ObjectBox.get().boxFor(StationChargingSessions.class);
        _stationConfigBox = ObjectBox.get().boxFor(StationConfigUpdates.class);
        _stationConfigItemBox = ObjectBox.get().boxFor(StationConfigItems.class);
        _stationMeterValuesBox = ObjectBox.get().boxFor(MeterValueItems.class);
        // Must be set before the import below, because addOrMergeUserStation and
        // addOrMergeChargingSession reach the boxes through _instance and would dereference null
        // otherwise.
        _instance = this;

        List<DataStrings> dataStringsList = dataStringsQuery.find();
        if (dataStringsList.size() == 0) {  // force dataStrings init
            // Guarantees that get(0) below has a row to read, so a first install goes through the
            // same path as an upgrade.
            dataStringsBox.put(new DataStrings());
            dataStringsList = dataStringsQuery.find();
        }

        boolean oldSessionsExist  = false;
        // Older format: an outer [ ... ] holding one <...> block per station, each with the
        // station and its unacknowledged and acknowledged session lists.
        String oldSessionDataString = dataStringsList.get(0).sessionDataString;
        int oldSessionDataStart, oldSessionDataEnd;
        // Taking the first '[' and the last ']' keeps brackets nested inside the station blocks
        // within the slice.
        oldSessionDataStart = oldSessionDataString.indexOf("[");
        oldSessionDataEnd = oldSessionDataString.lastIndexOf("]");

        if (oldSessionDataStart != -1 && oldSessionDataEnd != -1) {
            oldSessionsExist = true;
            // populate new stations / session data using old data
            String stringData = oldSessionDataString.substring(oldSessionDataStart+1, oldSessionDataEnd);
            int stationDataStart, stationDataEnd;
            stationDataStart = stringData.indexOf("<");
            stationDataEnd = stringData.indexOf(">");

            // Walks the station blocks pairwise. For "<a><b>" the first pass takes "a" between
            // indexes 0 and 2, the next searches start at 3 and take "b" between 3 and 5, and the
            // following '>' search returns -1 and ends the loop.
            while (stationDataEnd != -1) {
                String readString = stringData.substring(stationDataStart + 1, stationDataEnd);
                sessionList.add(new StationSessions(readString));
                // Stepping past the '>' just used keeps the next search from finding the same
                // character again.
                stationDataEnd++;
                stationDataStart = stringData.indexOf("<", stationDataEnd);
                stationDataEnd = stringData.indexOf(">", stationDataEnd);
            }

            // Stations are stored before their sessions; each session's acknowledged flag comes
            // from the list it was read from, overriding whatever the parsed session held.
            for (StationSessions stationSessions : sessionList) {
                addOrMergeUserStation(copyOfUserStation(stationSessions._station));
                for (ChargingStationSession chargingSession : stationSessions._unackedSessionList) {
                    StationChargingSessions stationChargingSessions = copyOfSessionData(chargingSession);
                    stationChargingSessions.acknowledged = false;
                    addOrMergeChargingSession(stationChargingSessions);
                }
                for (ChargingStationSession chargingSession : stationSessions._ackedSessionList) {
                    StationChargingSessions stationChargingSessions = copyOfSessionData(chargingSession);
                    stationChargingSessions.acknowledged = true;
                    addOrMergeChargingSession(stationChargingSessions);
                }
            }
        }

        // import any active session data from old mechanism
        boolean activeSessionsExist = false;
        // Second older format, holding the user's own stations and in-progress sessions; all of
        // its sessions are stored as unacknowledged.
        String sessionDataString = dataStringsList.get(0).userDataString;
        if (!sessionDataString.isEmpty()) {
            activeSessionsExist = true;
            userSessions.readUserSessionData(sessionDataString);
            for (UserChargingStation userChargingStation : userSessions._activeStations) {
                addOrMergeUserStation(copyOfUserStation(userChargingStation));
            }
            for (ChargingStationSession chargingStationSession : userSessions._activeSessions) {
                StationChargingSessions stationChargingSessions = copyOfSessionData(chargingStationSession);
                stationChargingSessions.acknowledged = false;
                addOrMergeChargingSession(stationChargingSessions);
            }
        }

        // Blanking both strings once anything was imported stops the next start-up from importing
        // the same data again; when neither string held data the row is not rewritten.
        if (oldSessionsExist || activeSessionsExist) {
            dataStringsList.get(0).sessionDataString = "";
            dataStringsList.get(0).userDataString = "";
            dataStringsBox.put(dataStringsList.get(0));
        }

        // Logs the merged result, in debug builds only.
        dumpSessionList("createInstance()");
    }

    /**
     * Field-by-field copy from a parsed or in-memory station to a new entity; the entity id is not
     * set here, so the row it maps to is decided by addOrMergeUserStation.
     */
    private UserStations copyOfUserStation(UserChargingStation userChargingStation) {
        UserStations copyStation = new UserStations();
        copyStation.stationId = userChargingStation.getStationId();
        copyStation.name = userChargingStation.getStationName();
        copyStation.location = userChargingStation.getStationLocation();
        copyStation.unackSize = userChargingStation.getUnackedSize();
        copyStation.lastReceived = userChargingStation.getLastReceived();
        copyStation.macAddress = userChargingStation.getMacAddress();
        return copyStation;
    }

    /**
     * Stations are keyed by exact, case-sensitive name, not by stationId: no match adds the row,
     * exactly one match is merged with the new data and written back, and two or more matches
     * write nothing.
     */
    private void addOrMergeUserStation(UserStations userStations) {
        List<UserStations> existingData = _instance._userStationsBox.query().equal(UserStations_.name, userStations.name, QueryBuilder.StringOrder.CASE_SENSITIVE).build().find();
        if (existingData.isEmpty()) { // add
            _instance._userStationsBox.put(userStations);
        } else if (existingData.size() == 1) {   // merge
            UserStations exist = existingData.get(0);
            exist.merge(userStations);
            _instance._userStationsBox.put(exist);
        }
    }

    /**
     * Reverse copy, used whenever a stored station is handed out; the entity id is not carried
     * over to the returned object.
     */
    private UserChargingStation copyOfUserStation(UserStations userStations) {
        UserChargingStation copyStation = new UserChargingStation(userStations.stationId);
        copyStation.setStationName(userStations.name);
        copyStation.setStationLocation(userStations.location);
        copyStation.setUnackSize(userStations.unackSize);
        copyStation.setLastReceivedTime(userStations.lastReceived);
        copyStation.setMacAddress(userStations.macAddress);
        return copyStation;
    }

    /**
     * Copies a session into a new entity for storing. An empty station name is filled first from a
     * UserChargingStation built from the id, and that fill also changes the caller's session
     * object.
     */
    private StationChargingSessions copyOfSessionData(ChargingStationSession chargingStationSession) {
        StationChargingSessions copySession = new StationChargingSessions();
        copySession.stationId = chargingStationSession.getStationId();
        if (chargingStationSession.getStationName().isEmpty())
            chargingStationSession.setStationName(new UserChargingStation(chargingStationSession.getStationId()).getStationName());
        copySession.stationName = chargingStationSession.getStationName();
        copySession.connectorId = chargingStationSession.getConnectorId();
        copySession.sessionState = chargingStationSession.getSessionState();
        copySession.transactionId = chargingStationSession.getTransactionId();
        copySession.idTag = chargingStationSession.getIdTag();
        copySession.userId = chargingStationSession.getUserId();
        copySession.sessionId = chargingStationSession.getSessionId();
        copySession.startTime = chargingStationSession.getStartTime();
        copySession.zeroCurrentTime = chargingStationSession.getZeroCurrentTime();
        copySession.endTime = chargingStationSession.getStopTime();
        copySession.meterStart = chargingStationSession.getMeterStart();
        copySession.meterEnd = chargingStationSession.getMeterStop();
        copySession.energyUsed = chargingStationSession.getEnergyUsed();
        copySession.acknowledged = chargingStationSession.isAcknowledged();
        copySession.userEmail = chargingStationSession.getEmail();
        copySession.userPassword = chargingStationSession.getPassword();
        copySession.sessionDataType = chargingStationSession.getSessionDataType();
        return copySession;
    }

    /**
     * Finds the row a session belongs to in up to three tries: same station and connector with a
     * start time within 5000 of this one; then, only if that found nothing, the same transaction
     * id when one is set, or else the same station, connector and non-empty idTag. Example: a
     * session starting at 100000 matches a stored one on the same connector starting anywhere from
     * 95000 to 105000, both ends included.
     */
    private void addOrMergeChargingSession(StationChargingSessions chargingSession) {
        List<StationChargingSessions> existingData = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, chargingSession.stationId).
                equal(StationChargingSessions_.connectorId, chargingSession.connectorId).
                between(StationChargingSessions_.startTime, chargingSession.startTime-5000, chargingSession.startTime+5000).build().find();

        QueryBuilder<StationChargingSessions> query;
        if (existingData.isEmpty()) {   // see if matching 1st transaction request
            query = _instance._chargingSessionsBox.query();
            // -1 marks a session without a transaction id; a real id is matched on its own, across
            // every station and connector.
            if (chargingSession.transactionId != -1L) {
                existingData = query.equal(StationChargingSessions_.transactionId, chargingSession.transactionId).build().find();
            } else if (chargingSession.idTag != null && !chargingSession.idTag.isEmpty()) {
                // When neither start time nor transaction id gives a match, the idTag on the same
                // connector links the rows; a session with neither an id nor a tag gets no further
                // lookup and is added as new.
                existingData = query.equal(StationChargingSessions_.stationId, chargingSession.stationId).
                        equal(StationChargingSessions_.connectorId, chargingSession.connectorId).
                        equal(StationChargingSessions_.idTag, chargingSession.idTag, QueryBuilder.StringOrder.CASE_SENSITIVE).build().find();
            }
        }

       // With several matches, all rows after the first are deleted and the incoming data is
       // merged into the first, so one row remains for the session.
       if(existingData.isEmpty()) { // add
           _instance._chargingSessionsBox.put(chargingSession);
       } else { // merge, remove duplicates
           StationChargingSessions exist = existingData.get(0);
           for (int i=1; i<existingData.size(); i++) {
               StationChargingSessions dupe = existingData.get(i);
               _instance._chargingSessionsBox.remove(dupe);
           }
           exist.merge(chargingSession);
           _instance._chargingSessionsBox.put(exist);
       }
    }

    /**
     * Rebuilds an in-memory session from a stored row; startTransaction and stopTransaction are
     * the calls used here to put back the stored meter values and times.
     */
    private ChargingStationSession copyOfSessionData(StationChargingSessions stationChargingSessions) {
        ChargingStationSession chargingSession = new ChargingStationSession();
        chargingSession.setStationId(stationChargingSessions.stationId);
        chargingSession.setStationName(stationChargingSessions.stationName);
        chargingSession.setConnectorId(stationChargingSessions.connectorId);
        chargingSession.setSessionStatus(stationChargingSessions.sessionState);
        chargingSession.setTransactionId(stationChargingSessions.transactionId);
        chargingSession.setIdTag(stationChargingSessions.idTag);
        chargingSession.setUserCredentials(stationChargingSessions.userEmail, stationChargingSessions.userPassword, stationChargingSessions.userId);
        chargingSession.setSessionId(stationChargingSessions.sessionId);
        chargingSession.startTransaction(stationChargingSessions.meterStart, stationChargingSessions.startTime);
        chargingSession.stopTransaction(stationChargingSessions.meterEnd, stationChargingSessions.endTime, stationChargingSessions.zeroCurrentTime);
        chargingSession.setEnergyUsed(stationChargingSessions.energyUsed);
        chargingSession.setAcknowledged(stationChargingSessions.acknowledged);
        chargingSession.setSessionDataType(stationChargingSessions.sessionDataType);
        return chargingSession;
    }

    /**
     * Debug listing of every stored session with a label. A sessionState from 20 to 40, the range
     * of the codes changeActiveSessionStatus acts on, is labelled as the user's current session
     * before the acknowledged flag is checked.
     */
    public void dumpSessionList(String fromCall) {
        if (OpConnectApplication.isRelease) {
            return;
        }

        List<StationChargingSessions> sessions = _instance._chargingSessionsBox.query().build().find();
        if (sessions.isEmpty()) {
            Log.d(SERVICE, fromCall+" have no user session data");
        } else {
            int i=0;
            for (StationChargingSessions stationChargingSessions : sessions) {
                String elementInfo = fromCall + " session[" + i + "] ";
                if (stationChargingSessions.sessionState >= 20 &&
                        stationChargingSessions.sessionState <= 40)
                    elementInfo += "USER SESSION: ";    // current active session from user
                else if (stationChargingSessions.acknowledged)
                    elementInfo += "ACKED SESSION: ";   // acknowledged session data from station
                else
                    elementInfo += "UNACKED SESSION: ";

                elementInfo += stationChargingSessions.serialize();
                i++;
                Log.d(SERVICE, elementInfo);
            }
        }
    }

    /**
     * Returns a station only when exactly one stored row has this exact, case-sensitive name; zero
     * or several matches give null.
     */
    private UserChargingStation getStationByName(String stationName) {
        List<UserStations> userStations = _instance._userStationsBox.query().equal(UserStations_.name, stationName, QueryBuilder.StringOrder.CASE_SENSITIVE).build().find();
        if (userStations.size() == 1) {
            return copyOfUserStation(userStations.get(0));
        }
        return null;
    }

    /**
     * Always returns a station: the stored one when exactly one row has this id, otherwise a fresh
     * UserChargingStation for the id that is also stored, so zero or several matches each add one
     * more row.
     */
    UserChargingStation getStationById(int stationId) {
        UserChargingStation userChargingStation = null;
        boolean isStationExist = false;

        createInstance();
        List<UserStations> userStations = _instance._userStationsBox.query().equal(UserStations_.stationId, stationId).build().find();
        if (userStations.size() == 1) {
            userChargingStation = copyOfUserStation(userStations.get(0));
            isStationExist = true;
        }

        if (! isStationExist) {
            userChargingStation = new UserChargingStation(stationId);
            _instance._userStationsBox.put(copyOfUserStation(userChargingStation));
        }
        return userChargingStation;
    }

    /**
     * Candidates are the unacknowledged rows on this connector whose startTime is above -1, and
     * the last one the query returns wins. With none, a new unstored session with an empty idTag
     * is used; either way the result becomes _activeSession.
     */
    ChargingStationSession getActiveSessionByStationConnectorId(int stationId, int connectorId) {
        ChargingStationSession chargingSession = null;
        List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, stationId).equal(StationChargingSessions_.connectorId, connectorId).equal(StationChargingSessions_.acknowledged, false).build().find();
        for (int i=0; i<chargingSessionsList.size(); i++) {
            StationChargingSessions stationChargingSessions = chargingSessionsList.get(i);
            // Rows with a startTime of -1 or lower are skipped.
            if (stationChargingSessions.startTime > -1L) {
                chargingSession = copyOfSessionData(stationChargingSessions);
            }
        }

        if (chargingSession == null) {
            chargingSession = new ChargingStationSession(stationId, connectorId, "");
        }
        _instance._activeSession = chargingSession;
        return chargingSession;
    }

    /**
     * Applies a user-side status code to the current session on a connector: 20 marks it charging
     * and reports the connector as charging, 30 marks it terminating, 40 rated, and any other code
     * leaves the session as it was. The session is found as in
     * getActiveSessionByStationConnectorId, but _activeSession is left untouched, and the result
     * is always written, so a missing session is created here.
     */
    void changeActiveSessionStatus(int stationId, int connectorId, int status) {
        // getStationById stores a station row when none exists, so the lookup also ensures the
        // station is known.
        UserChargingStation userChargingStation = _instance.getStationById(stationId);
        // Every status except 20 reports the connector as idle.
        ConnectorStateEnum connectorState = ConnectorStateEnum.IDLE_STATE;

        ChargingStationSession chargingSession = null;
        List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, stationId).equal(StationChargingSessions_.connectorId, connectorId).equal(StationChargingSessions_.acknowledged, false).build().find();
        for (int i=0; i<chargingSessionsList.size(); i++) {
            StationChargingSessions stationChargingSessions = chargingSessionsList.get(i);
            if (stationChargingSessions.startTime > -1L) {
                chargingSession = copyOfSessionData(stationChargingSessions);
            }
        }

        if (chargingSession == null) {
            chargingSession = new ChargingStationSession(stationId, connectorId, "");
        }
        if (status == 20) {
            chargingSession.sessionIsCharging();
            connectorState = ConnectorStateEnum.CHARGING_STATE;
        } else if (status == 30) {
            chargingSession.sessionIsTerminating();
        }else if (status == 40) {
            chargingSession.sessionIsRated();
        }

        if (userChargingStation != null) {
            userChargingStation.updateConnectorStatus(connectorId, connectorState);
        }

        addOrMergeChargingSession(copyOfSessionData(chargingSession));
    }


    /**
     * Sets each connector of the named station back to idle, for connector ids 0 up to
     * getNumConnector() minus one. Connectors with no started unacknowledged session are skipped
     * without a write, and an unknown or ambiguous name does nothing.
     */
    void changeActiveSessionStatusToIdleForStation(String stationName) {
        UserChargingStation userChargingStation = _instance.getStationByName(stationName);
        if (userChargingStation != null) {
            int stationId = userChargingStation.getStationId();
            for (int connectorId=0; connectorId<userChargingStation.getNumConnector(); connectorId++) {
                ChargingStationSession chargingSession = null;
                List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, stationId).equal(StationChargingSessions_.connectorId, connectorId).equal(StationChargingSessions_.acknowledged, false).build().find();
                for (int i=0; i<chargingSessionsList.size(); i++) {
                    StationChargingSessions stationChargingSessions = chargingSessionsList.get(i);
                    if (stationChargingSessions.startTime > -1L) {
                        chargingSession = copyOfSessionData(stationChargingSessions);
                    }
                }

                if (chargingSession != null) {
                    chargingSession.sessionIsIdle();
                    userChargingStation.updateConnectorStatus(connectorId, ConnectorStateEnum.IDLE_STATE);
                    addOrMergeChargingSession(copyOfSessionData(chargingSession));
                }
            }
        }
    }

    /**
     * True when peekFirstBackOfficeData finds anything; calling it also refreshes _activeUserId.
     */
    protected boolean haveBackOfficeData() {
        createInstance();
        return (_instance.peekFirstBackOfficeData() != null);
    }

    // first unacknowledged session of the active user waiting for the back office,
    // data types 15, 17 and 42 come before type 16
    protected ChargingStationSession peekFirstBackOfficeData() {
        createInstance();
        // the user now logged in (the service may have been made before the login)
        _instance._activeUserId = new UserAccountService().getUserId();
        // Two passes over the same list enforce the priority: with rows of type 16 and then type
        // 42, the first pass already returns the type 42 row even though it comes later. Rows of
        // any type other than 15, 16, 17 or 42 are never returned.
        List<StationChargingSessions> stationChargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.userId, _instance._activeUserId).equal(StationChargingSessions_.acknowledged, false).build().find();
        for (StationChargingSessions stationChargingSessions : stationChargingSessionsList) {
            int sessionDataType = stationChargingSessions.sessionDataType;
            if (sessionDataType == 15 || sessionDataType == 17 || sessionDataType == 42) {
                return copyOfSessionData(stationChargingSessions);
            }
        }
        for (StationChargingSessions stationChargingSessions : stationChargingSessionsList) {
            if (stationChargingSessions.sessionDataType == 16) {
                return copyOfSessionData(stationChargingSessions);
            }
        }
        return null;
    }

    // marks the matching unacknowledged session of the active user as stop transaction data (type 16),
    // or adds the given session with that type if none matches
    protected void saveForStopSession(ChargingStationSession stopTransactionSession) {
        // Uses _activeUserId as last read, without re-reading it. A match needs the same station,
        // connector and exact start time, and only the first match is updated.
        createInstance();
        boolean foundBackOfficeSession = false;
        List<StationChargingSessions> stationChargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.userId, _instance._activeUserId).equal(StationChargingSessions_.acknowledged, false).build().find();
        for (StationChargingSessions stationChargingSessions : stationChargingSessionsList) {
            ChargingStationSession chargingSession = copyOfSessionData(stationChargingSessions);
            if (chargingSession.getStationId() == stopTransactionSession.getStationId() &&
                    chargingSession.getConnectorId() == stopTransactionSession.getConnectorId() &&
                    chargingSession.getStartTime() == stopTransactionSession.getStartTime()) {
                foundBackOfficeSession = true;
                chargingSession.setSessionDataType(16);
                addOrMergeChargingSession(copyOfSessionData(chargingSession));
                break;
            }
        }

        if (!foundBackOfficeSession) {  // no match, create entry
            // The caller's object itself is given type 16 before it is copied and stored.
            stopTransactionSession.setSessionDataType(16);
            addOrMergeChargingSession(copyOfSessionData(stopTransactionSession));
        }
    }

    /**
     * Exact start-time lookup, with no time window and no acknowledged filter, for finding the row
     * a stop transaction or back office message refers to.
     */
    private List<StationChargingSessions> getStoredSession(int stationId, int connectorId, long startTime) {
        return _instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, stationId).equal(StationChargingSessions_.connectorId, connectorId).equal(StationChargingSessions_.startTime, startTime).build().find();
    }

    /**
     * Deletes every row with this station, connector and exact start time, whatever its user, data
     * type or acknowledged flag.
     */
    protected void removeBackOfficeData(ChargingStationSession session) {
        createInstance();
        List<StationChargingSessions> stationChargingSessions = getStoredSession(session.getStationId(), session.getConnectorId(), session.getStartTime());
        for (StationChargingSessions stationChargingSession : stationChargingSessions) {
            _instance._chargingSessionsBox.remove(stationChargingSession.id);
        }
    }

    /**
     * Stores or merges a session handed over from the back office; the copy step can fill an empty
     * station name on the caller's object.
     */
    protected void addBackOfficeData(ChargingStationSession stationChargingSession) {
        createInstance();
        addOrMergeChargingSession(copyOfSessionData(stationChargingSession));
    }

    // sets the transaction id of the active session and stores it
    public void setTransactionId(long transactionId) {
        createInstance();
        // Relies on an earlier call having set _activeSession; without one, the transaction id is
        // dropped and nothing is stored.
        if (_instance._activeSession != null) {
            _instance._activeSession.setTransactionId(transactionId);
            addOrMergeChargingSession(copyOfSessionData(_instance._activeSession));
        }
    }

    /**
     * Replaces the idTag and transaction id of the row with this exact station, connector and
     * start time and makes that session the active one. With zero or several matching rows nothing
     * changes, _activeSession included.
     */
    protected void overwriteBackOfficeStartTransaction(int stationId, int connectorId, long startTime, String idTag, long transactionId) {
        createInstance();
        List<StationChargingSessions> stationChargingSessions = getStoredSession(stationId, connectorId, startTime);
        if (stationChargingSessions.size() == 1) {
            _instance._activeSession = copyOfSessionData(stationChargingSessions.get(0));
            _instance._activeSession.setIdTag(idTag);
            _instance._activeSession.setTransactionId(transactionId);
            addOrMergeChargingSession(copyOfSessionData(_instance._activeSession));
        }
    }

    /**
     * Distinct ids of stations that have finished unacknowledged sessions, endTime above 0, in the
     * order first seen; rows for stations 5, 3 and 5 give [5, 3].
     */
    protected ArrayList<Integer> stationsWithUnacknowledgedSessionData() {
        createInstance();
        ArrayList<Integer> unackedStationSessionList = new ArrayList<>();
        List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.acknowledged, false).greater(StationChargingSessions_.endTime, 0).build().find();
        for (StationChargingSessions session : chargingSessionsList) {
            int stationId = session.stationId;
            boolean found = false;
            for (int id : unackedStationSessionList) {
                if (id == stationId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                unackedStationSessionList.add(stationId);
            }
        }
        return unackedStationSessionList;
    }

    /**
     * Same filter as stationsWithUnacknowledgedSessionData, for one station; sessions still open,
     * with endTime 0 or lower, are left out.
     */
    private List<StationChargingSessions> getUnacknowledgedSessionsByStationId(int stationId) {
        return _instance._chargingSessionsBox.query().equal(StationChargingSessions_.acknowledged, false).greater(StationChargingSessions_.endTime, 0).equal(StationChargingSessions_.stationId, stationId).build().find();
    }

    /**
     * Written with a plain put, without the merge or duplicate check used for sessions.
     */
    public void addMeterValue(MeterValueItems meterValue) {
        createInstance();
        _instance._stationMeterValuesBox.put(meterValue);
    }

    /**
     * All readings stored under this transaction id, in the order the box returns them.
     */
    public List<MeterValueItems> getMeterValuesByTransactionId(int transactionId) {
        createInstance();
        return _instance._stationMeterValuesBox.query().equal(MeterValueItems_.transactionId, transactionId).build().find();
    }

    /**
     * Removes by entity id, not by transaction id.
     */
    public void removeMeterValueItemById(long id) {
        createInstance();
        _instance._stationMeterValuesBox.remove(id);
    }

    /**
     * Counts only finished unacknowledged sessions, so sessions still open on the station do not
     * raise the count.
     */
    int getUnacknowledgedSessionCount(int stationId) {
        createInstance();
        List<StationChargingSessions> chargingSessionsList = getUnacknowledgedSessionsByStationId(stationId);
        return chargingSessionsList.size();
    }

    /**
     * First finished unacknowledged session the query returns, or null when the station has none.
     */
    ChargingStationSession getFirstUnacknowledgedSession(int stationId) {
        ChargingStationSession chargingSession;
        createInstance();
        List<StationChargingSessions> chargingSessionsList = getUnacknowledgedSessionsByStationId(stationId);
        if (chargingSessionsList.size() == 0) {
            chargingSession = null;
        } else {
           chargingSession = copyOfSessionData(chargingSessionsList.get(0));
        }
        return chargingSession;
    }

    /**
     * Sets acknowledged on every row with this station and session id and passes each through
     * addOrMergeChargingSession, whose start-time window includes the row itself among its
     * candidates.
     */
    void moveToAcknowledgedSession(int stationId, int sessionId) {
        createInstance();
        List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, stationId).equal(StationChargingSessions_.sessionId, sessionId).build().find();
        for (StationChargingSessions session : chargingSessionsList) {
            session.acknowledged = true;
            if (!OpConnectApplication.isRelease) {
                Log.d(SERVICE, "moveToAcknowledgedSession(): " + session.serialize());
            }
            addOrMergeChargingSession(session);
        }
    }

    /**
     * Same steps as moveToAcknowledgedSession, with only the log text differing; a rejected
     * session is also stored with acknowledged set.
     */
    void moveToRejectedSession(int stationId, int sessionId) {
        createInstance();
        List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, stationId).equal(StationChargingSessions_.sessionId, sessionId).build().find();
        for (StationChargingSessions session : chargingSessionsList) {
            session.acknowledged = true;
            if (!OpConnectApplication.isRelease) {
                Log.d(SERVICE, "moveToRejectedSession(): " + session.serialize());
            }
            addOrMergeChargingSession(session);
        }
    }

    /**
     * Plain put, with no lookup of an existing change for the same station and configId.
     */
    public void addConfigurationChange(StationConfigUpdates configChange) {
        createInstance();
           _instance._stationConfigBox.put(configChange);
    }

    /**
     * Plain put; configurationChangesToClose later counts these items by station and configId.
     */
    public void addConfigurationItem(StationConfigItems configItem) {
        createInstance();
        _instance._stationConfigItemBox.put(configItem);
    }

    // config changes of a station that are not resets and have no config items left,
    // null if there are none
    public List<StationConfigUpdates> configurationChangesToClose(int stationId) {
        createInstance();
        List<StationConfigUpdates> updateList = _instance._stationConfigBox.query().equal(StationConfigUpdates_.stationId, stationId).build().find();
        ArrayList<StationConfigUpdates> closeList = null;
        for (StationConfigUpdates configChange : updateList) {
            if (!configChange.reset) {   // resets are never closed here
                // Items are matched on both stationId and configId; updateConfigurationItemStatus
                // removes an item when it reaches status 3, which is what empties this list.
                List<StationConfigItems> items = _instance._stationConfigItemBox.query().equal(StationConfigItems_.stationId, stationId).
                        equal(StationConfigItems_.configId, configChange.configId).build().find();
                if (items.size() == 0) {  // no items left, close it
                    if (closeList == null) {
                        closeList = new ArrayList<>();
                    }
                    closeList.add(configChange);
                }
            }
        }
        return closeList;
    }

    /**
     * Removes only the first change found for this station and configId; its items in the other
     * box are not touched.
     */
    public void configurationChangesAreClosed(int stationId, int configId) {
        createInstance();
        StationConfigUpdates configChanges = _instance._stationConfigBox.query().equal(StationConfigUpdates_.stationId, stationId).equal(StationConfigUpdates_.configId, configId).build().findFirst();
        if (configChanges != null) {
            _instance._stationConfigBox.remove(configChanges);
        }
    }

    // notes a new session as the active one when a remote start transaction is sent
    void sendRemoteStartTransactionToStation(int stationId, int connectorId, String idTag) {
        createInstance();
        // Called for its side effect of making sure a station row exists for this id.
        getStationById(stationId);
        // Replaces any earlier active session, even one on another connector; the new one carries
        // only the ids and the tag until the station reports a start.
        _instance._activeSession = new ChargingStationSession(stationId, connectorId, idTag);
        addOrMergeChargingSession(copyOfSessionData(_instance._activeSession));
    }

    /**
     * getStationById never returns null, so for an unknown id this stores a new station and
     * returns that station's initial count.
     */
    int getStationUnacknowledgedCount(int stationId) {
        createInstance();
        UserChargingStation station = getStationById(stationId);
        return station.getUnackedSize();
    }

    /**
     * Fetches or creates the station, sets the count on that copy and writes it back; the write is
     * keyed by name, so it reaches the stored row only when exactly one row has that name.
     */
    void setStationUnacknowledgedCount(int stationId, int unacknowledged) {
        createInstance();
        UserChargingStation station = getStationById(stationId);
        station.setUnackSize(unacknowledged);
        if (!OpConnectApplication.isRelease) {
            Log.d(SERVICE, "setStationUnacknowledgedCount() station=" + station);
        }
        addOrMergeUserStation(copyOfUserStation(station));
    }

    // continues the active session if it is for this station and connector,
    // otherwise creates the session from the values received
    void receiveStartTransaction(int stationId, int connectorId, long meterStart, long startTime) {
        createInstance();
        // Continuing keeps the idTag and transaction id already on the active session, so the
        // write below can still match the row from a remote start by transaction id or idTag when
        // its stored start time is outside the window.
        if (_instance._activeSession != null && _instance._activeSession.getStationId() == stationId && _instance._activeSession.getConnectorId() == connectorId) {
            _instance._activeSession.startTransaction(meterStart, startTime);
        } else {
            getStationById(stationId);
            // A start with no matching active session gets a new one from the reported meter value
            // and time, with 0L as its last argument; the station row is ensured first.
            _instance._activeSession = new ChargingStationSession(stationId, connectorId, startTime, meterStart, 0L);
        }
        // Marked charging in both cases before it is stored.
        _instance._activeSession.sessionIsCharging();
        addOrMergeChargingSession(copyOfSessionData(_instance._activeSession));
    }


    // finds the stored session by its start time, or creates one if missing
    void receiveStopTransaction(int stationId, int connectorId, long startTime, long meterStop, long stopTime, long zeroCurrent) {
        createInstance();
        ChargingStationSession session;
        // Needs the exact start time reported at the start; if several rows match, the first one
        // is used.
        List<StationChargingSessions> stationChargingSessions = getStoredSession(stationId, connectorId, startTime);
        if (stationChargingSessions.size() == 0) { // shouldn't occur
            if (!OpConnectApplication.isRelease) {
                Log.d(SERVICE, "Can't find active session by ids, creating new session data, likely lost data");
            }
            session = new ChargingStationSession(stationId, connectorId, startTime, meterStop, stopTime);
        } else {
            session = copyOfSessionData(stationChargingSessions.get(0));
        }
        // Applied last, so a session created just above also ends up with the reported meter
        // value, stop time and zero-current time.
        session.stopTransaction(meterStop, stopTime, zeroCurrent);
        addOrMergeChargingSession(copyOfSessionData(session));
    }

    // stores an unacknowledged session read from the charging station (data type 100)
    void receiveUnacknowledgedSession(int stationId, int connectorId, long transactionId, String idTag, int userId, int sessionId, long startTime, long stopTime, long zeroCurrentTime, long energyUsed) {
        createInstance();
        ChargingStationSession chargingSession = new ChargingStationSession(stationId, connectorId, transactionId, idTag, userId, sessionId, startTime, stopTime, zeroCurrentTime, energyUsed);
        chargingSession.setSessionDataType(100);
        chargingSession.setAcknowledged(false);
        // If a row for this station and connector already lies within the start-time window, the
        // station's data is merged into it instead of adding a row.
        addOrMergeChargingSession(copyOfSessionData(chargingSession));
    }

    /**
     * Rows with sessionId -1 are excluded, so acknowledged sessions without a session id are
     * neither counted nor returned.
     */
    private List<StationChargingSessions> getAcknowledgedSessionByStationId(int stationId) {
        return _instance._chargingSessionsBox.query().equal(StationChargingSessions_.acknowledged, true).equal(StationChargingSessions_.stationId, stationId).notEqual(StationChargingSessions_.sessionId, -1L).build().find();
    }

    int getAcknowledgeSessionCount(int stationId) {
        createInstance();
        List<StationChargingSessions> chargingSessionsList = getAcknowledgedSessionByStationId(stationId);
        return chargingSessionsList.size();
    }

    /**
     * Largest sessionId among this station's unacknowledged rows, open ones included; 0 when there
     * are none or every id is 0 or below. For ids 3, 7 and 5 it returns 7.
     */
    int getLastReadUnacknowlegedSessionId(int stationId) {
        int lastReadUnacknowlegedSessionId = 0;
        createInstance();
        List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.acknowledged, false).equal(StationChargingSessions_.stationId, stationId).build().find();
        for (StationChargingSessions session : chargingSessionsList) {
            if (session.sessionId > lastReadUnacknowlegedSessionId) {
                lastReadUnacknowlegedSessionId = session.sessionId;
            }
        }
        return lastReadUnacknowlegedSessionId;
    }

    /**
     * -1 when the station has no acknowledged session with a session id; otherwise the id of the
     * first such row the query returns.
     */
    int getFirstAcknowledgedSession(int stationId) {
        createInstance();
        List<StationChargingSessions> chargingSessionsList = getAcknowledgedSessionByStationId(stationId);
        if (chargingSessionsList.isEmpty())
            return -1;
        return chargingSessionsList.get(0).sessionId;
    }

    /**
     * Deletes the acknowledged rows with this session id. After each delete, if the station has no
     * session rows of any kind left, its station rows are deleted as well, so the station is
     * forgotten together with its last session.
     */
    void receivedAcknowledgedSession(int stationId, int sessionId) {
        createInstance();
        List<StationChargingSessions> chargingSessionsList = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.acknowledged, true).equal(StationChargingSessions_.stationId, stationId).equal(StationChargingSessions_.sessionId, sessionId).build().find();
        for (StationChargingSessions session : chargingSessionsList) {
            _instance._chargingSessionsBox.remove(session.id);
            // last usage of station in sessions, clean it up from the station list
            if (_instance._chargingSessionsBox.query().equal(StationChargingSessions_.stationId, stationId).build().find().isEmpty()) {
                List<UserStations> userStations = _instance._userStationsBox.query().equal(UserStations_.stationId, stationId).build().find();
                for(UserStations userStation : userStations) {
                    _instance._userStationsBox.remove(userStation.id);
                }
            }
        }
    }

    public List<StationConfigUpdates> getConfigurationChangesForStation(int stationId) {
        createInstance();
        return _instance._stationConfigBox.query().equal(StationConfigUpdates_.stationId, stationId).build().find();
    }

    public List<StationConfigItems> getConfigurationItemList(int stationId, int configId) {
        createInstance();
        return _instance._stationConfigItemBox.query().equal(StationConfigItems_.stationId, stationId).equal(StationConfigItems_.configId, configId).build().find();
    }

    /**
     * Plain put; an object read from this box keeps its id, so the stored row is overwritten
     * rather than duplicated.
     */
    public void updateConfigurationChange(StationConfigUpdates configUpdates) {
        createInstance();
        _instance._stationConfigBox.put(configUpdates);
    }

    /**
     * Ignores a null item and any status outside 1 to 4; status 3 deletes the item instead of
     * storing it, while 1, 2 and 4 are saved on the item.
     */
    public void updateConfigurationItemStatus(StationConfigItems configItem, int newStatus) {
        createInstance();
        // check validity of changes, must be a configItem and a valid status
        if ((configItem == null) || (newStatus < 1) || (newStatus > 4))
            return;

        // Deleting here is what lets configurationChangesToClose treat a change as finished once
        // each of its items has reached status 3.
        if (newStatus == 3) {
            _instance._stationConfigItemBox.remove(configItem);
        } else {
            configItem.status = newStatus;
            _instance._stationConfigItemBox.put(configItem);
        }
    }

    public void deleteSession(String idtag) {
        if (idtag == null || idtag.trim().isEmpty())
            return;

        // Removes every session with exactly this idTag, case-sensitive, across all stations,
        // users and acknowledged states; a null or blank tag returns before any query.
        List<StationChargingSessions> chargingSessions = _instance._chargingSessionsBox.query().equal(StationChargingSessions_.idTag, idtag, QueryBuilder.StringOrder.CASE_SENSITIVE).build().find();
        for (StationChargingSessions session : chargingSessions) {
            _instance._chargingSessionsBox.remove(session);
        }
    }

    // index of the ']' that closes the '[' at start (a session's readings are lists of their own), -1 if none
    private static int listEnd(String s, int start) {
        // Counts nesting depth from start: for "[a[b]c]" with start 0 the depth goes 1, 2, 1, 0
        // and 6 is returned. A start of -1 from a failed indexOf skips the loop and gives -1, as
        // does a string that ends before the depth returns to 0.
        int depth = 0;
        for (int i = start; i >= 0 && i < s.length(); i++) {
            if (s.charAt(i) == '[') {
                depth++;
            } else if ((s.charAt(i) == ']') && (--depth == 0)) {
                return i;
            }
        }
        return -1;
    }

    // Use for reading old data during upgrade
    class UserSessions {
        /**
         * Stations and sessions parsed from the user data string; createInstance copies both into
         * the boxes.
         */
        private final ArrayList<UserChargingStation>_activeStations;
        private final ArrayList<ChargingStationSession>_activeSessions;

        UserSessions() {
            _activeStations = new ArrayList<>();
            _activeSessions = new ArrayList<>();
        }

        //########################################################################
        // private methods
        //########################################################################
        private void readUserSessionData(String readString) {
            // All stations read from the string; only those with an active session are copied into
            // _activeStations.
            ArrayList<UserChargingStation>readStations = new ArrayList<>();
            int stationDataStart, stationDataEnd;
            int sessionDataStart, sessionDataEnd;
            int overlordDataStart, overlordDataEnd;

            // remove overlord data
            overlordDataStart = readString.indexOf("{");
            // The outer braces, first '{' to last '}', are cut away when both exist; otherwise the
            // whole string is parsed.
            overlordDataEnd = readString.lastIndexOf("}");

            String stringData;
            if (overlordDataStart != -1 && overlordDataEnd != -1) {
                stringData = readString.substring(overlordDataStart+1, overlordDataEnd);
            } else {
                stringData = readString;
            }

            // The station list ends at the first ']', so station entries must not contain ']'; the
            // session list after it is bounded with listEnd, which allows nested lists.
            stationDataStart = stringData.indexOf("[");
            stationDataEnd = stringData.indexOf("]");

            // get station list
            if (stationDataStart != -1 && stationDataEnd != -1) {
                String stationData = stringData.substring(stationDataStart+1, stationDataEnd);
                int stationStart = stationData.indexOf("{");
                int stationEnd = stationData.indexOf("}");
                while (stationEnd != -1) {
                    String station = stationData.substring(stationStart+1, stationEnd);
                    readStations.add(new UserChargingStation(station));
                    stationEnd++;
                    stationStart = stationData.indexOf("{", stationEnd);
                    stationEnd = stationData.indexOf("}", stationEnd);
                }
            }

            // When no ']' was found this turns -1 into 0, so the session list is then searched for
            // from the start of the string.
            stationDataEnd++;
            sessionDataStart = stringData.indexOf("[", stationDataEnd);
            sessionDataEnd = listEnd(stringData, sessionDataStart);

            // get active sessions
            if (sessionDataStart != -1 && sessionDataEnd != -1) {
                String sessionData = stringData.substring(sessionDataStart+1, sessionDataEnd);
                int sessionStart = sessionData.indexOf("{");
                int sessionEnd = sessionData.indexOf("}");
                while (sessionEnd != -1) {
                    String stationSessionData = sessionData.substring(sessionStart+1, sessionEnd);
                    ChargingStationSession stationSession =  new ChargingStationSession(stationSessionData);
                    _activeSessions.add(stationSession);
                    // Each station with the session's id is added once per session, so a station
                    // with two active sessions appears twice; addOrMergeUserStation later merges
                    // the repeats by name.
                    for (int i=0; i<readStations.size(); i++) {
                        UserChargingStation userChargingStation = readStations.get(i);
                        if (stationSession.getStationId() == userChargingStation.getStationId()) {
                            _activeStations.add(userChargingStation);
                        }
                    }
                    sessionEnd++;
                    sessionStart = sessionData.indexOf("{", sessionEnd);
                    sessionEnd = sessionData.indexOf("}", sessionEnd);
                }
            }
        }
    }   // class UserSessions

    /**
     * One station block of the older format: the station, then its unacknowledged list, then its
     * acknowledged list, each parsed only if the part before it was found.
     */
    private class StationSessions {
        private ArrayList<ChargingStationSession> _unackedSessionList;
        private ArrayList<ChargingStationSession> _ackedSessionList;
        UserChargingStation _station;

        StationSessions() {
            emptyStationSessions();
        }

        // read in a complete stationSessions
        StationSessions(String stringData) {
            // Resetting first means both lists exist even when the text holds no sessions.
            emptyStationSessions();

            int stationStringStart, stationStringEnd;
            int dataStart, dataEnd;
            // The enclosing <...> is optional; createInstance passes text with those marks already
            // stripped, which then is used whole.
            stationStringStart = stringData.indexOf("<");
            stationStringEnd = stringData.indexOf(">");

            String stationData;
            if (stationStringStart != -1 && stationStringEnd != -1) {
                stationData = stringData.substring(stationStringStart+1, stationStringEnd);
            } else {
                stationData = stringData;
            }

            dataStart = stationData.indexOf("{");
            dataEnd = stationData.indexOf("}");

            if (dataStart != -1 && dataEnd != -1) {
                String stationDataFragment = stationData.substring(dataStart + 1, dataEnd);
                _station = new UserChargingStation(stationDataFragment);
                dataEnd++;
                // The unacknowledged list is the first '[' after the station's '}', bounded with
                // listEnd so lists nested inside sessions stay within it.
                dataStart = stationData.indexOf("[", dataEnd);
                dataEnd = listEnd(stationData, dataStart);
            }

            if (dataStart != -1 && dataEnd != -1) {
                String stationSessionData = stationData.substring(dataStart + 1, dataEnd);
                // Sessions are split at the first '}' after each '{', so a session's own text must
                // not contain '}'.
                int sessionStart = stationSessionData.indexOf("{");
                int sessionEnd = stationSessionData.indexOf("}");
                while (sessionEnd != -1) {
                    String sessionData = stationSessionData.substring(sessionStart + 1, sessionEnd);
                    ChargingStationSession session = new ChargingStationSession(sessionData);
                    _unackedSessionList.add(session);
                    sessionEnd++;
                    sessionStart = stationSessionData.indexOf("{", sessionEnd);
                    sessionEnd = stationSessionData.indexOf("}", sessionEnd);
                }
                // The acknowledged list is searched for after the closing ']' of the
                // unacknowledged one.
                dataEnd++;
                dataStart = stationData.indexOf("[", dataEnd);
                dataEnd = listEnd(stationData, dataStart);
            }

            if (dataStart != -1 && dataEnd != -1) {
                String ackedSessionData = stationData.substring(dataStart+1, dataEnd);
                int ackStart = ackedSessionData.indexOf("{");
                int ackEnd = ackedSessionData.indexOf("}");
                while (ackEnd != -1) {
                    String ackedSession = ackedSessionData.substring(ackStart + 1, ackEnd);
                    ChargingStationSession session = new ChargingStationSession(ackedSession);
                    _ackedSessionList.add(session);
                    //seek to next session
                    ackEnd++;
                    ackStart = ackedSessionData.indexOf("{", ackEnd);
                    ackEnd = ackedSessionData.indexOf("}", ackEnd);
                }
            }
        }   //StationSessions()

        /**
         * Shared by both constructors; the lists start empty rather than null so createInstance
         * can loop over them without checks.
         */
        private void emptyStationSessions() {
            _station = null;
            _unackedSessionList = new ArrayList<>();
            _ackedSessionList = new ArrayList<>();
        }

    }
}
