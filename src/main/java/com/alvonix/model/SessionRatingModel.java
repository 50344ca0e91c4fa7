/*
 * Keeps a persisted list of charging-session records and decides when a rating popup is due.
 * Callers report each step: sessionSelected, receiveTokenAuthId, sessionStarted, then
 * sessionFailed or sessionTerminated. Each step finds or adds the matching open record by station
 * and connector, updates it, and rewrites the whole list as JSON into AccountCreationData. A
 * record whose end time is stamped and that is not yet rated awaits rating. triggerRatingPopup,
 * the getters and sessionRatingPopupDisplayed all look at the first such record in list order. All
 * state lives in the object stored in _instance.
 */
package com.alvonix.model;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.opconnect.profile.AccountCreationData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Follows the user's charging sessions from the station selection to their end, and asks for the
 * "rate your session" popup once a session that the back office can identify (by its transaction id
 * or, when it never started, by its payment's token auth id) has ended and was not rated yet.
 * The getters describe that session.
 */
public class SessionRatingModel {
    /**
     * Set by the first constructor once the stored list is loaded; every method works on this
     * object's list and store, whichever object it is called on.
     */
    private static volatile SessionRatingModel _instance;
    /**
     * Static lock taken around every read or change of the list, so the list and what write
     * persists stay in step.
     */
    private static final Object _syncLock = new Object();

    /**
     * Transaction id of a record that no start report has reached yet.
     */
    private static final int NO_TRANSACTION_ID = -1;
    /**
     * Token auth id of a record that no payment has reached; sessionEnded treats any value at or
     * below it as absent.
     */
    private static final int NO_TOKEN_AUTH_ID = 0;
    /**
     * Upper bound that addSession enforces on the list after each addition.
     */
    private static final int MAXIMUM_SESSIONS = 10;

    private AccountCreationData _userData;
    /**
     * Records in the order they were added, oldest first; open-session lookups walk it from the
     * end and the rating lookup from the start.
     */
    private List<SessionRecord> _sessions;

    private static class SessionRecord {
        /**
         * Holds the stationId the callers pass; every lookup matches on it.
         */
        int radioId;
        /**
         * A value of 0 lets findOpenSession match the record on any connector; receiveTokenAuthId
         * and sessionStarted overwrite it with the reported connector.
         */
        int connectorId;
        String stationName = "";
        String locationName = "";
        int tokenAuthId = NO_TOKEN_AUTH_ID;
        int transactionId = NO_TRANSACTION_ID;
        String startTime = "";              // OCPP date, "" until known
        long startValidationTime = 0;       // when the session ended, 0 while it is open
        boolean isRated = false;

        boolean isOpen() { return startValidationTime == 0; }

        boolean awaitsRating() { return !isOpen() && !isRated; }

        /**
         * Writes every field under the ModelConstants names that parse reads, so the two must
         * change together.
         */
        String serialize() {
            JsonBuilder builder = new JsonBuilder();
            builder.addIntegerField(ModelConstants.RADIO_ID_STR, radioId);
            builder.addIntegerField(ModelConstants.CONNECTOR_ID_STR, connectorId);
            builder.addStringField(ModelConstants.STATION_NAME_STR, stationName);
            builder.addStringField(ModelConstants.LOCATION_NAME_STR, locationName);
            builder.addIntegerField(ModelConstants.TOKEN_AUTH_ID_STR, tokenAuthId);
            builder.addIntegerField(ModelConstants.TRANSACTION_ID_STR, transactionId);
            builder.addStringField(ModelConstants.SESSION_START_TIME_STR, startTime);
            builder.addLongField(ModelConstants.START_VALIDATION_TIME_STR, startValidationTime);
            builder.addBooleanField(ModelConstants.SESSION_IS_RATED_STR, isRated);
            return builder.serialize();
        }

        /**
         * Fields with an unknown name or an unexpected type are skipped and keep their defaults; a
         * record stored without a transaction id comes back with -1.
         */
        static SessionRecord parse(String json) {
            SessionRecord record = new SessionRecord();
            JsonParser parser = new JsonParser(json);
            int curToken = parser.peekAtNextToken();
            while (curToken != 0) {     // 0 marks the end of the input
                JsonToken token = parser.read();
                if (token.isName(ModelConstants.RADIO_ID_STR) && token.isNumericType()) {
                    record.radioId = token.getIntegerValue();
                } else if (token.isName(ModelConstants.CONNECTOR_ID_STR) && token.isNumericType()) {
                    record.connectorId = token.getIntegerValue();
                } else if (token.isName(ModelConstants.STATION_NAME_STR) && token.isStringType()) {
                    record.stationName = token.getStringValue();
                } else if (token.isName(ModelConstants.LOCATION_NAME_STR) && token.isStringType()) {
                    record.locationName = token.getStringValue();
                } else if (token.isName(ModelConstants.TOKEN_AUTH_ID_STR) && token.isNumericType()) {
                    record.tokenAuthId = token.getIntegerValue();
                } else if (token.isName(ModelConstants.TRANSACTION_ID_STR) && token.isNumericType()) {
                    record.transactionId = token.getIntegerValue();
                } else if (token.isName(ModelConstants.SESSION_START_TIME_STR) && token.isStringType()) {
                    record.startTime = token.getStringValue();
                } else if (token.isName(ModelConstants.START_VALIDATION_TIME_STR) && token.isNumericType()) {
                    record.startValidationTime = token.getLongValue();
                } else if (token.isName(ModelConstants.SESSION_IS_RATED_STR) && token.isBooleanType()) {
                    record.isRated = token.getBooleanValue();
                }
                curToken = parser.peekAtNextToken();
            }
            return record;
        }
    }

    /**
     * Each construction calls createInstance, but only the first one loads the stored list.
     */
    public SessionRatingModel() {
        createInstance();
    }

    private synchronized void createInstance() {
        if (_instance == null) {
            _userData = new AccountCreationData();
            _sessions = new ArrayList<>();

            // An empty stored string leaves the list empty.
            String sessionRatingStr = _userData.getSessionRatingModel();
            if (!sessionRatingStr.isEmpty()) {
                JsonParser parser = new JsonParser(sessionRatingStr);
                int curToken = parser.peekAtNextToken();
                while (curToken != 0) {     // 0 marks the end of the input
                    JsonToken token = parser.read();
                    // Only the array under RATING_LIST_STR is read, and in it only record
                    // elements; anything else is skipped.
                    if (token.isName(ModelConstants.RATING_LIST_STR) && token.isArrayType()) {
                        JsonParser.JsonArrayToken list = (JsonParser.JsonArrayToken) token;
                        while (list.peekAtNextToken() != 0) {
                            JsonToken element = list.read();
                            if (element.isRecordType()) {
                                _sessions.add(SessionRecord.parse(element.getTokenValue()));
                            }
                        }
                    }
                    curToken = parser.peekAtNextToken();
                }
            }

            // Set only after the list is filled; the field is volatile, so other threads see the
            // loaded list.
            _instance = this;
        }
    }

    public void userLoggedOff() {
        synchronized (_syncLock) {
            // Drops every record, including those still awaiting a rating, and persists the empty
            // array.
            _instance._sessions.clear();
            write();
        }
    }

    public void sessionSelected(String locationName, String stationName, int stationId, int connectorId) {
        synchronized (_syncLock) {
            // an earlier selection of this station that went no further is replaced
            for (int i = _instance._sessions.size() - 1; i >= 0; i--) {
                SessionRecord record = _instance._sessions.get(i);
                // Matches only a bare selection on this station, on any connector: open, with
                // neither a token auth id nor a transaction id.
                if (record.radioId == stationId && record.isOpen()
                        && record.tokenAuthId == NO_TOKEN_AUTH_ID && record.transactionId == NO_TRANSACTION_ID) {
                    _instance._sessions.remove(i);
                }
            }
            // The new record may push out an older one; see addSession.
            SessionRecord record = addSession(stationId, connectorId);
            record.locationName = locationName;
            record.stationName = stationName;
            write();
        }
    }

    public void receiveTokenAuthId(int stationId, int connectorId, int tokenAuthId) {
        synchronized (_syncLock) {
            // A selection made with connector 0 is matched here and then bound to the reported
            // connector.
            SessionRecord record = findOpenSession(stationId, connectorId);
            if (record == null) {
                record = addSession(stationId, connectorId);
            }
            record.connectorId = connectorId;
            record.tokenAuthId = tokenAuthId;
            // Keeps an existing start time; otherwise stamps the current time until sessionStarted
            // supplies the real one.
            if (record.startTime.isEmpty()) {
                record.startTime = OcppDateTime.valueOf(new Date().getTime());
            }
            write();
        }
    }

    public void sessionStarted(int stationId, int connectorId, int transactionId, long startTime) {
        synchronized (_syncLock) {
            String start = OcppDateTime.valueOf(startTime);
            // a session that is reported again keeps its record (and, once ended, is not asked about twice)
            for (SessionRecord record : _instance._sessions) {
                // Matched whether open or ended, so a repeat report for transaction 42 on station
                // 7 never adds a second record.
                if (record.transactionId == transactionId && record.radioId == stationId) {
                    // Only an open record takes a corrected start time, and the list is written
                    // only when it changed.
                    if (record.isOpen() && !record.startTime.equals(start)) {
                        record.startTime = start;
                        write();
                    }
                    return;
                }
            }
            // A first report attaches to the latest open record for the station and connector,
            // such as one made by sessionSelected or receiveTokenAuthId.
            SessionRecord record = findOpenSession(stationId, connectorId);
            if (record == null) {
                record = addSession(stationId, connectorId);
            }
            record.connectorId = connectorId;
            record.transactionId = transactionId;
            record.startTime = start;
            write();
        }
    }

    /**
     * Failure and termination end a session the same way, so a failed session that got a token
     * auth id can still be rated.
     */
    public void sessionFailed(int stationId, int connectorId) {
        sessionEnded(stationId, connectorId);
    }

    public void sessionTerminated(int stationId, int connectorId) {
        sessionEnded(stationId, connectorId);
    }

    /**
     * Only checks; nothing is marked until sessionRatingPopupDisplayed.
     */
    public boolean triggerRatingPopup() {
        synchronized (_syncLock) {
            return findSessionToRate() != null;
        }
    }

    /**
     * Marks the record the getters describe as rated, so the next triggerRatingPopup moves on to
     * the following one or returns false.
     */
    public void sessionRatingPopupDisplayed() {
        synchronized (_syncLock) {
            SessionRecord record = findSessionToRate();
            if (record != null) {
                record.isRated = true;
                write();
            }
        }
    }

    /**
     * Each getter searches again, so they describe the same record only while no report changes
     * the list between calls; read them before sessionRatingPopupDisplayed.
     */
    public String getStationName() {
        SessionRecord record = findSessionToRate();
        return (record == null) ? "" : record.stationName;
    }

    public String getLocationName() {
        SessionRecord record = findSessionToRate();
        return (record == null) ? "" : record.locationName;
    }

    public String getStartTime() {
        SessionRecord record = findSessionToRate();
        return (record == null) ? "" : record.startTime;
    }

    /**
     * -1 when nothing awaits rating, while getTokenAuthId returns 0 in that case.
     */
    public int getTransactionId() {
        SessionRecord record = findSessionToRate();
        return (record == null) ? NO_TRANSACTION_ID : record.transactionId;
    }

    public int getTokenAuthId() {
        SessionRecord record = findSessionToRate();
        return (record == null) ? NO_TOKEN_AUTH_ID : record.tokenAuthId;
    }

    private void sessionEnded(int stationId, int connectorId) {
        synchronized (_syncLock) {
            // Ends only an open record on this station and connector; an end report for an unknown
            // session changes nothing.
            SessionRecord record = findOpenSession(stationId, connectorId);
            if (record == null) {
                return;
            }
            // For example, a transaction id of -1 with a token auth id of 0 or less: the record is
            // dropped rather than kept for a rating.
            if (record.transactionId == NO_TRANSACTION_ID && record.tokenAuthId <= NO_TOKEN_AUTH_ID) {
                // nothing the back office could attach a rating to
                _instance._sessions.remove(record);
            } else {
                long now = new Date().getTime();
                // Stamping the end time closes the record and makes it await a rating.
                record.startValidationTime = now;
                // A session that never got a start time takes its end time as the start.
                if (record.startTime.isEmpty()) {
                    record.startTime = OcppDateTime.valueOf(now);
                }
            }
            write();
        }
    }

    // The latest open session on the station and connector; a selection (connector 0) matches any connector.
    private SessionRecord findOpenSession(int stationId, int connectorId) {
        // Walks from the end, so the most recently added matching record wins.
        for (int i = _instance._sessions.size() - 1; i >= 0; i--) {
            SessionRecord record = _instance._sessions.get(i);
            if (record.radioId == stationId && record.isOpen()
                    && (record.connectorId == connectorId || record.connectorId == 0)) {
                return record;
            }
        }
        return null;
    }

    private SessionRecord findSessionToRate() {
        synchronized (_syncLock) {
            // Scans from the start, so the oldest ended, unrated record is offered first.
            for (SessionRecord record : _instance._sessions) {
                if (record.awaitsRating()) {
                    return record;
                }
            }
            return null;
        }
    }

    private SessionRecord addSession(int stationId, int connectorId) {
        SessionRecord record = new SessionRecord();
        record.radioId = stationId;
        record.connectorId = connectorId;
        _instance._sessions.add(record);

        // keep the list short: the oldest sessions that no longer wait for a rating go first
        while (_instance._sessions.size() > MAXIMUM_SESSIONS) {
            // Searches all records but the just-added last one for the first that does not await a
            // rating; if none is found, index 0 is dropped. With eleven records where the first
            // three await a rating and the fourth is open, the fourth goes; if all ten older ones
            // await a rating, the first goes.
            int oldest = 0;
            for (int i = 0; i < _instance._sessions.size() - 1; i++) {
                if (!_instance._sessions.get(i).awaitsRating()) {
                    oldest = i;
                    break;
                }
            }
            _instance._sessions.remove(oldest);
        }
        return record;
    }

    /**
     * Rebuilds the whole list as one JSON array under RATING_LIST_STR; every caller holds
     * _syncLock.
     */
    private void write() {
        JsonBuilder builder = new JsonBuilder();

        builder.startArray(ModelConstants.RATING_LIST_STR);
        for (SessionRecord record : _instance._sessions) {
            builder.addRecordField(record.serialize());
        }
        builder.closeArray();

        String modelStr = builder.serialize();

        // Hands the text to AccountCreationData, from which createInstance reads it when the first
        // instance is built.
        _instance._userData.setSessionRatingModel(modelStr);
    }
}
