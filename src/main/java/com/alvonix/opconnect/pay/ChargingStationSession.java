/*
 * Holds one charging session for a single station connector: its ids, start and stop times, meter
 * values, energy, periodic current and voltage readings, user credentials, station name and a data
 * type code. A session starts out empty, is built from parts, is copied from another session, or
 * is parsed from the brace-wrapped, comma-separated text that serialize writes. merge and
 * deepMerge fill fields still unset here from another session of the same station and connector.
 * serialize and the String constructor share one positional layout, so a field added to one must
 * be added to the other at the same index.
 */
package com.alvonix.opconnect.pay;

import com.syrorex.ocpp.OcppDateTime;

import java.util.ArrayList;

class ChargingStationSession {

    private static final String DELIMITITOR = ",";
    private static final String EMPTY_STR = "";
    /**
     * Marks an unset station, connector, transaction or session id; merge and deepMerge treat it
     * as "not yet known" and replace it from the other session.
     */
    protected static final int INVALID_ID = -1;
    /**
     * Count of base values stationId through acknowledged, indexes 0 to 11 of the parsed text.
     */
    private static final int NUM_FIELDS = 12;
    /**
     * Base values plus reading interval, current list, voltage list, email, password, station name
     * and data type, indexes 12 to 18; serialize always writes at least this many.
     */
    private static final int ALL_FIELDS = 19;

    //0 idle
    //10 new session
    //20 charging
    //30 terminating
    //40 rated
    //100 initial post all fields
    private int _sessionState;


    private int _stationId;
    /**
     * Long, but set to INVALID_ID (-1) while no transaction is known.
     */
    private long _transctionId;
    private String _idTag;
    private int _sessionId;

    private int _connectorId;

    private long _startTime;
    private long _endTime;
    private long _meterStart;
    private long _meterEnd;

    /**
     * stopTransaction sets this to meterStop minus _meterStart; startTransaction resets it to 0.
     */
    private long _energyUsed;

    /**
     * merge and deepMerge copy this from the other session even when it is false there.
     */
    private boolean _acknowledged;

    /**
     * Zero means unset; deepMerge only replaces a zero value.
     */
    private int _readingIntervalInMinutes = 0;

    /**
     * Written in insertion order; serialize emits each list in that order and the String
     * constructor reads it back the same way.
     */
    private ArrayList<Float> _currentReadings;
    private ArrayList<Float> _voltageReadings;

    private String _stationName;
    private String _userEmail;
    private String _userPassword;
    /**
     * Only 0, 15, 16, 17 or 42 when set through setSessionDataType; deepMerge combines two codes
     * into one.
     */
    private int _sessionDataType;
    private int _userId;

    /**
     * Zero means unset; serialize writes it only when above zero.
     */
    private long _zeroCurrentTime;

    /**
     * Every field takes the unset markers from emptySession.
     */
    ChargingStationSession() {
        emptySession();
    }

    /**
     * Starts a new session in state 10 with only station, connector and id tag known.
     */
    ChargingStationSession(int stationId, int connectorId, String idTag) {
        emptySession();
        _stationId = stationId;
        _connectorId = connectorId;
        _sessionState = 10;
        _idTag = idTag;
    }

    /**
     * Restores a session in state 100 with ids, user, times and energy known; meter start and end
     * stay 0.
     */
    ChargingStationSession(int stationId, int connectorId,
                           long transactionId, String idTag,
                           int userId, int sessionId,
                           long startTime, long endTime,
                           long zeroCurrentTime,
                           long energyUsed) {
        emptySession();
        _stationId = stationId;
        _connectorId = connectorId;
        _sessionState = 100;
        _transctionId = transactionId;
        _idTag = idTag;
        _userId = userId;
        _sessionId = sessionId;
        _startTime = startTime;
        _endTime = endTime;

        _zeroCurrentTime = zeroCurrentTime;
        _energyUsed = energyUsed;
    }

    /**
     * Sets meter end equal to meter start so the meter span reads zero until stopTransaction
     * records the real end value.
     */
    ChargingStationSession(int stationId, int connectorId,
                           long startTime,
                           long meterStart, long endTime) {
        emptySession();
        _stationId = stationId;
        _connectorId = connectorId;
        _sessionState = 10;
        _startTime = startTime;
        _endTime = endTime;
        _meterStart = meterStart;
        _meterEnd = meterStart;
    }

    /**
     * A null source yields an empty session. Reading lists are rebuilt as new lists from the
     * arrays the getters return, so the copy and the source do not share a list.
     */
    ChargingStationSession(ChargingStationSession copySession) {
        if (copySession == null) {
            emptySession();
        }
        else {
            _stationId = copySession.getStationId();
            _connectorId = copySession.getConnectorId();
            _sessionState = copySession.getSessionState();
            _transctionId = copySession.getTransactionId();
            _idTag = copySession.getIdTag();
            _sessionId = copySession.getSessionId();

            _userId = copySession.getUserId();
            _startTime = copySession.getStartTime();
            _zeroCurrentTime = copySession.getZeroCurrentTime();
            _endTime = copySession.getStopTime();
            _meterStart = copySession.getMeterStart();
            _meterEnd = copySession.getMeterStop();
            _energyUsed = copySession.getEnergyUsed();

            // No getter is called here; the field is read directly from the other instance.
            _acknowledged = copySession._acknowledged;

            _readingIntervalInMinutes = copySession.getReadingInterval();
            _currentReadings = new ArrayList<>();
            _voltageReadings = new ArrayList<>();
            float[] currentReadings = copySession.getCurrentReadings();

            for (float f : currentReadings) {
                _currentReadings.add(f);
            }

            float[] voltageReadings = copySession.getVoltageReadings();
            for (float f : voltageReadings) {
                _voltageReadings.add(f);
            }

            _userEmail = copySession.getEmail();
            _userPassword = copySession.getPassword();
            _stationName = copySession.getStationName();
            _sessionDataType = copySession.getSessionDataType();
        }
    }

    /**
     * Parses the text serialize(false) produces, choosing which optional fields to read from the
     * number of comma-separated values; a non-numeric value where a number is expected throws
     * NumberFormatException out of the constructor.
     */
    ChargingStationSession(String jsonSession) {
        String[] sessionValues;
        String modifiedJSONSession;
        int indexCharacter = 0;
        int closingIndex;

        emptySession();

        // get the substring between { and }
        indexCharacter = jsonSession.indexOf("{");
        // indexOf finds the first '}', so only text up to the first closing brace is parsed.
        closingIndex = jsonSession.indexOf("}");

        // If either brace is missing the whole string is split as it is.
        if (indexCharacter == -1 || closingIndex == -1) {
            modifiedJSONSession = jsonSession;
        } else {
            modifiedJSONSession = jsonSession.substring(indexCharacter + 1, closingIndex);
        }

        // the readings lists hold ", " between their values
        sessionValues = modifiedJSONSession.replace(", ", ";").split(DELIMITITOR);

        // With fewer than 12 values the base fields keep the unset markers from emptySession.
        if (sessionValues.length >= NUM_FIELDS) {
            _stationId = Integer.parseInt(sessionValues[0]);
            _connectorId = Integer.parseInt(sessionValues[1]);
            _sessionState = Integer.parseInt(sessionValues[2]);
            _transctionId = Long.parseLong(sessionValues[3]);
            _idTag = sessionValues[4];
            _sessionId = Integer.parseInt(sessionValues[5]);
            _startTime = Long.parseLong(sessionValues[6]);
            _endTime = Long.parseLong(sessionValues[7]);
            _meterStart = Long.parseLong(sessionValues[8]);
            _meterEnd = Long.parseLong(sessionValues[9]);
            _energyUsed = Long.parseLong(sessionValues[10]);
            _acknowledged = Boolean.parseBoolean(sessionValues[11]);
        }

        // Walks the optional fields that follow the base twelve; each read moves it forward by
        // one.
        int currentIndex = NUM_FIELDS;

        // Exactly 13 values: the thirteenth, index 12, is the user id.
        if (sessionValues.length == NUM_FIELDS + 1) {
            _userId = Integer.parseInt(sessionValues[currentIndex++]);
        }

        // Exactly 14 values: index 13 is read as zeroCurrentTime and index 12 is not read.
        if (sessionValues.length == NUM_FIELDS + 2) {
            _zeroCurrentTime = Long.parseLong(sessionValues[NUM_FIELDS + 1]);
            currentIndex = NUM_FIELDS + 2;
        }

        // 19 or more values follow serialize's full layout: interval at 12, readings at 13 and 14,
        // then email, password, station name and data type at 15 to 18.
        if (sessionValues.length >= ALL_FIELDS) {
            _readingIntervalInMinutes = Integer.parseInt(sessionValues[currentIndex++]);

            float f;
            // serialize writes "null" for an empty list, which leaves the list empty here.
            if (!sessionValues[currentIndex].equalsIgnoreCase("null")) {
                indexCharacter = sessionValues[currentIndex].indexOf("[");
                closingIndex = sessionValues[currentIndex].indexOf("]");

                // Without both brackets the whole value is treated as the list body.
                if (indexCharacter == -1 || closingIndex == -1) {
                    modifiedJSONSession = sessionValues[currentIndex];
                } else {
                    modifiedJSONSession = sessionValues[currentIndex].substring(indexCharacter + 1, closingIndex);
                }

                // After the ", " rewrite, "[230.0, 231.5]" arrives as "[230.0;231.5]", so the body
                // "230.0;231.5" splits into 230.0 and 231.5.
                for (String m : modifiedJSONSession.split(";")) {
                    f = Float.valueOf(m);
                    _currentReadings.add(f);
                }
            }
            currentIndex++;

            if (!sessionValues[currentIndex].equalsIgnoreCase("null")) {
                indexCharacter = sessionValues[currentIndex].indexOf("[");
                closingIndex = sessionValues[currentIndex].indexOf("]");

                if (indexCharacter == -1 || closingIndex == -1) {
                    modifiedJSONSession = sessionValues[currentIndex];
                } else {
                    modifiedJSONSession = sessionValues[currentIndex].substring(indexCharacter + 1, closingIndex);
                }

                for (String m : modifiedJSONSession.split(";")) {
                    f = Float.valueOf(m);
                    _voltageReadings.add(f);
                }
            }
            currentIndex++;

            _userEmail = sessionValues[currentIndex++];

            _userPassword = sessionValues[currentIndex++];

            _stationName = sessionValues[currentIndex++];

            _sessionDataType = Integer.parseInt(sessionValues[currentIndex++]);
        }

        // serialize writes the user id after the data type only when it is above zero: 20 values
        // is user id alone, 22 is user id plus two zero-current-time values, so in both cases it
        // sits at index 19.
        if (sessionValues.length == NUM_FIELDS + 8 || sessionValues.length == NUM_FIELDS + 10) {
            _userId = Integer.parseInt(sessionValues[currentIndex++]);
        }

        // 21 values is zero-current time alone, read from index 19; with 22 the user id came
        // first, so index 20, the first of the two zero-time copies, is read.
        if (sessionValues.length >= NUM_FIELDS + 9) {
            _zeroCurrentTime = Long.parseLong(sessionValues[currentIndex++]);
        }
    }

    /**
     * Sets the unset markers merge and deepMerge test for: INVALID_ID for ids, 0 for numbers and
     * the data type, EMPTY_STR for strings, and fresh empty reading lists that the adders and
     * deepMerge can append to.
     */
    private void emptySession() {
        _stationId = INVALID_ID;
        _connectorId = INVALID_ID;
        _sessionState = 0;
        _transctionId = INVALID_ID;
        _idTag = EMPTY_STR;
        _userId = 0;
        _sessionId = INVALID_ID;
        _startTime = 0;
        _zeroCurrentTime = 0;
        _endTime = 0;
        _meterStart = 0;
        _meterEnd = 0;
        _energyUsed = 0;
        _acknowledged = false;

        _readingIntervalInMinutes = 0;
        _currentReadings = new ArrayList<>();
        _voltageReadings = new ArrayList<>();

        _userEmail = EMPTY_STR;
        _userPassword = EMPTY_STR;

        _stationName = EMPTY_STR;
        _sessionDataType = 0;
    }

    int getStationId() {
        return _stationId;
    }

    int getConnectorId() {
        return _connectorId;
    }

    int getSessionState() {
        return _sessionState;
    }

    long getTransactionId() {
        return _transctionId;
    }

    String getIdTag() {
        return _idTag;
    }

    int getUserId() {
        return _userId;
    }

    int getSessionId() {
        return _sessionId;
    }

    long getMeterStart() {
        return _meterStart;
    }

    long getStartTime() {
        return _startTime;
    }

    long getZeroCurrentTime() {
        return _zeroCurrentTime;
    }

    long getMeterStop() {
        return _meterEnd;
    }

    long getEnergyUsed() {
        return _energyUsed;
    }

    long getStopTime() {
        return _endTime;
    }

    int getReadingInterval() {
        return _readingIntervalInMinutes;
    }

    /**
     * Returns a new array on each call, never null; no readings gives a zero-length array.
     */
    float[] getCurrentReadings() {
        if (_currentReadings == null || _currentReadings.size() < 1) {
            return new float[0];
        }

        float[] arrayReadings = new float[_currentReadings.size()];
        for (int i = 0; i < _currentReadings.size(); i++) {
            arrayReadings[i] = _currentReadings.get(i);
        }
        return arrayReadings;
    }

    /**
     * Returns a new array on each call, never null; no readings gives a zero-length array.
     */
    float[] getVoltageReadings() {
        if (_voltageReadings == null || _voltageReadings.size() < 1) {
            return new float[0];
        }

        float[] arrayReadings = new float[_voltageReadings.size()];
        for (int i = 0; i < _voltageReadings.size(); i++) {
            arrayReadings[i] = _voltageReadings.get(i);
        }
        return arrayReadings;
    }

    /**
     * A null stored through setUserCredentials is reported as EMPTY_STR, which is what deepMerge
     * compares against.
     */
    String getEmail() {
        return _userEmail == null ? "" : _userEmail;
    }

    String getPassword() {
        return _userPassword == null ? "" : _userPassword;
    }

    String getStationName() {
        return _stationName == null ? "" : _stationName;
    }

    int getSessionDataType() {
        return _sessionDataType;
    }

    boolean isAcknowledged() { return _acknowledged; }

    void setStationId(int value) {
        _stationId = value;
    }

    void setConnectorId(int value) {
        _connectorId = value;
    }

    void setTransactionId(long value) {
        _transctionId = value;
    }

    /**
     * Only meter start and start time change; meter end keeps its earlier value until
     * stopTransaction.
     */
    void startTransaction(long meterStart, long startTime) {
        _meterStart = meterStart;
        _startTime = startTime;
        _energyUsed = 0;
    }

    /**
     * Energy is the meter span, e.g. meterStart 1200 and meterStop 5700 give 4500; if meterStart
     * was never set it is 0 and energy equals meterStop.
     */
    void stopTransaction(long meterStop, long stopTime, long zeroCurrentTime) {
        _meterEnd = meterStop;
        _endTime = stopTime;
        _zeroCurrentTime = zeroCurrentTime;
        _energyUsed = meterStop - _meterStart;
    }

    void setIdTag(String value) {
        _idTag = value;
    }

    /**
     * No range check; any int is stored as the state.
     */
    public void setSessionStatus(int value) {
        _sessionState = value;
    }

    void sessionIsIdle() {
        setSessionStatus(0);
    }

    void sessionIsCharging() {
        setSessionStatus(20);
    }

    void sessionIsTerminating() {
        setSessionStatus(30);
    }

    void sessionIsRated() {
        setSessionStatus(40);
    }

    /**
     * The parameter shadows the field, so this. is needed to assign the field.
     */
    void setReadingInterval(int _readingIntervalInMinutes) {
        this._readingIntervalInMinutes = _readingIntervalInMinutes;
    }

    /**
     * Appends in call order; the null check recreates the list if it was ever cleared to null.
     */
    void addCurrentReading(float currentReading) {
        if (_currentReadings == null) {
            _currentReadings = new ArrayList<>();
        }
        _currentReadings.add(currentReading);
    }

    void addVoltageReading(float voltageReading) {
        if (_voltageReadings == null) {
            _voltageReadings = new ArrayList<>();
        }
        _voltageReadings.add(voltageReading);
    }

    /**
     * Values are stored as given, including null.
     */
    void setUserCredentials(String email, String password, int userId) {
        _userEmail = email;
        _userPassword = password;
        _userId = userId;
    }

    void setStationName(String stationName) {
        _stationName = stationName;
    }

    /**
     * Only 15, 16, 17 and 42 are kept; any other code becomes 0, which deepMerge treats as unset.
     */
    void setSessionDataType(int sessionDataType) {
        if (
                sessionDataType == 15 ||
                        sessionDataType == 17 ||
                        sessionDataType == 42 ||
                        sessionDataType == 16
        ) {
            _sessionDataType = sessionDataType;
        } else {
            _sessionDataType = 0;
        }
    }

    void setEnergyUsed(long _energyUsed) {
        this._energyUsed = _energyUsed;
    }

    void setSessionId(int value) {
        _sessionId = value;
    }

    void setAcknowledged(boolean value) { _acknowledged = value; }

    /**
     * Takes values from another session of the same station and connector, filling only fields
     * still at their unset marker here. Session state and acknowledged are taken from the other
     * session once the ids match; readings, interval, credentials, station name and data type are
     * left alone, see deepMerge for those.
     */
    protected void merge(ChargingStationSession tempSession) {
        ChargingStationSession session;

        if (tempSession == null) {
            return;
        }

        session = this;
        // A session for a different station or connector is ignored entirely.
        if (session._stationId != tempSession.getStationId() || session._connectorId != tempSession.getConnectorId()) {
            return;
        }
        // Example: this transaction id -1 and the other's 4711 gives 4711; if this already holds
        // 12 it stays 12.
        if (session._transctionId == INVALID_ID && tempSession.getTransactionId() != INVALID_ID) {
            session._transctionId = tempSession.getTransactionId();
        }
        if (session._idTag.equals(EMPTY_STR) && !tempSession.getIdTag().equals(EMPTY_STR)) {
            session._idTag = tempSession.getIdTag();
        }
        // Overwritten unconditionally, even with the other session's state 0.
        session._sessionState = tempSession.getSessionState();


        if (session._userId == 0 && tempSession.getUserId() != 0) {
            session._userId = tempSession.getUserId();
        }
        if (session._sessionId == INVALID_ID && tempSession.getSessionId() != INVALID_ID) {
            session._sessionId = tempSession.getSessionId();
        }
        if (session._startTime == 0 && tempSession.getStartTime() != 0) {
            session._startTime = tempSession.getStartTime();
        }
        if (session._endTime == 0 && tempSession.getStopTime() != 0) {
            session._endTime = tempSession.getStopTime();
        }
        if (session._meterStart == 0 && tempSession.getMeterStart() != 0) {
            session._meterStart = tempSession.getMeterStart();
        }

        if (session._zeroCurrentTime == 0 && tempSession.getZeroCurrentTime() != 0) {
            session._zeroCurrentTime = tempSession.getZeroCurrentTime();
        }

        if (session._meterEnd == 0 && tempSession.getMeterStop() != 0) {
            session._meterEnd = tempSession.getMeterStop();
        }
        if (session._energyUsed == 0 && tempSession.getEnergyUsed() != 0) {
            session._energyUsed = tempSession.getEnergyUsed();
        }

        session._acknowledged = tempSession._acknowledged;
    }

    /**
     * Does everything merge does, then also fills the reading interval, reading lists, email,
     * password and station name where they are unset here, and combines the data type codes.
     */
    protected void deepMerge(ChargingStationSession tempSession) {
        ChargingStationSession session;

        if (tempSession == null) {
            return;
        }

        session = this;
        if (session._stationId != tempSession.getStationId() || session._connectorId != tempSession.getConnectorId()) {
            return;
        }
        if (session._transctionId == INVALID_ID && tempSession.getTransactionId() != INVALID_ID) {
            session._transctionId = tempSession.getTransactionId();
        }
        if (session._idTag.equals(EMPTY_STR) && !tempSession.getIdTag().equals(EMPTY_STR)) {
            session._idTag = tempSession.getIdTag();
        }
        session._sessionState = tempSession.getSessionState();

        if (session._userId == 0 && tempSession.getUserId() != 0) {
            session._userId = tempSession.getUserId();
        }
        if (session._sessionId == INVALID_ID && tempSession.getSessionId() != INVALID_ID) {
            session._sessionId = tempSession.getSessionId();
        }
        if (session._startTime == 0 && tempSession.getStartTime() != 0) {
            session._startTime = tempSession.getStartTime();
        }
        if (session._endTime == 0 && tempSession.getStopTime() != 0) {
            session._endTime = tempSession.getStopTime();
        }
        if (session._meterStart == 0 && tempSession.getMeterStart() != 0) {
            session._meterStart = tempSession.getMeterStart();
        }

        if (session._zeroCurrentTime == 0 && tempSession.getZeroCurrentTime() != 0) {
            session._zeroCurrentTime = tempSession.getZeroCurrentTime();
        }

        if (session._meterEnd == 0 && tempSession.getMeterStop() != 0) {
            session._meterEnd = tempSession.getMeterStop();
        }
        if (session._energyUsed == 0 && tempSession.getEnergyUsed() != 0) {
            session._energyUsed = tempSession.getEnergyUsed();
        }

        session._acknowledged = tempSession._acknowledged;

        if (session._readingIntervalInMinutes == 0 && tempSession._readingIntervalInMinutes != 0) {
            session._readingIntervalInMinutes = tempSession._readingIntervalInMinutes;
        }
        // A list is copied whole only when this one is empty; lists that both hold readings are
        // not joined.
        if (session._currentReadings.isEmpty() && tempSession._currentReadings != null && !tempSession._currentReadings.isEmpty()) {
            session._currentReadings.addAll(tempSession._currentReadings);
        }

        if (session._voltageReadings.isEmpty() && tempSession._voltageReadings != null && !tempSession._voltageReadings.isEmpty()) {
            session._voltageReadings.addAll(tempSession._voltageReadings);
        }

        // The getters map null to EMPTY_STR, so a null here counts as unset.
        if (session.getEmail().equals(EMPTY_STR) && !tempSession.getEmail().equals(EMPTY_STR)) {
            session._userEmail = tempSession.getEmail();
        }

        if (session.getPassword().equals(EMPTY_STR) && !tempSession.getPassword().equals(EMPTY_STR)) {
            session._userPassword = tempSession.getPassword();
        }

        if (session.getStationName().equals(EMPTY_STR) && !tempSession.getStationName().equals(EMPTY_STR)) {
            session._stationName = tempSession.getStationName();
        }

        // An unset code (0) takes the other's code. Otherwise differing codes combine: 15 with 17
        // either way gives 42, 15 or 17 with 42 gives 42, 15 with 16 gives 16, 16 with 17 gives
        // 17; any other pair, or an other code of 0, keeps this code. Example: this 17 and other
        // 15 become 42.
        if (session._sessionDataType == 0 && tempSession.getSessionDataType() != 0) {
            session._sessionDataType = tempSession.getSessionDataType();
        } else if (session._sessionDataType != tempSession.getSessionDataType()) {
            if (session._sessionDataType == 15 && tempSession.getSessionDataType() == 17) {
                session._sessionDataType = 42;
            } else if (session._sessionDataType == 15 && tempSession.getSessionDataType() == 42) {
                session._sessionDataType = 42;
            } else if (session._sessionDataType == 15 && tempSession.getSessionDataType() == 16) {
                session._sessionDataType = 16;
            } else if (session._sessionDataType == 0 && tempSession.getSessionDataType() == 16) {
                session._sessionDataType = 16;
            } else if (session._sessionDataType == 17 && tempSession.getSessionDataType() == 15) {
                session._sessionDataType = 42;
            } else if (session._sessionDataType == 17 && tempSession.getSessionDataType() == 42) {
                session._sessionDataType = 42;
            } else if (session._sessionDataType == 16 && tempSession.getSessionDataType() == 17) {
                session._sessionDataType = 17;
            }
        }
    }

    /**
     * Builds "{v0,v1,...}" in the order the String constructor reads. With readableTime false all
     * values are raw and can be parsed back; with true, nonzero times go through
     * OcppDateTime.valueOf and email and password are masked.
     */
    public String serialize(boolean readableTime) {
        String currentSession = EMPTY_STR;

        currentSession += "{" + _stationId + DELIMITITOR;
        currentSession += _connectorId + DELIMITITOR;
        currentSession += _sessionState + DELIMITITOR;

        currentSession += _transctionId + DELIMITITOR;
        currentSession += _idTag + DELIMITITOR;

        currentSession += _sessionId + DELIMITITOR;
        // A zero time stays numeric even in readable output.
        if (readableTime && _startTime != 0) {
            currentSession += OcppDateTime.valueOf(_startTime) + DELIMITITOR;
        } else {
            currentSession += _startTime + DELIMITITOR;
        }
        if (readableTime && _endTime != 0) {
            currentSession += OcppDateTime.valueOf(_endTime) + DELIMITITOR;
        } else {
            currentSession += _endTime + DELIMITITOR;
        }

        currentSession += _meterStart + DELIMITITOR;

        currentSession += _meterEnd + DELIMITITOR;
        currentSession += _energyUsed + DELIMITITOR;
        currentSession += _acknowledged + DELIMITITOR;

        currentSession += _readingIntervalInMinutes + DELIMITITOR;
        // ArrayList's text form is "[1.0, 2.0]"; its ", " separators are why the parser rewrites
        // ", " to ";" before splitting.
        if (_currentReadings != null && !_currentReadings.isEmpty()) {
            currentSession += _currentReadings + DELIMITITOR;
        } else {
            currentSession += "null" + DELIMITITOR;
        }

        if (_voltageReadings != null && !_voltageReadings.isEmpty()) {
            currentSession += _voltageReadings + DELIMITITOR;
        } else {
            currentSession += "null" + DELIMITITOR;
        }

        // In readable output, mask the part of the e-mail before the '@'
        if (readableTime) {
            boolean keepEmail = false;
            String hideEmail = EMPTY_STR;
            for (int i = 0; i < _userEmail.length(); i++) {
                if (_userEmail.charAt(i) == '@') {
                    keepEmail = true;
                }
                if (keepEmail) {
                    hideEmail += _userEmail.charAt(i);
                } else {
                    hideEmail += '*';
                }
            }
            currentSession += hideEmail + DELIMITITOR;
        } else {
            currentSession += _userEmail + DELIMITITOR;
        }

        String maskedPassword = EMPTY_STR;
        if (readableTime) {
            // One '*' per password character, so only the length shows.
            for (int i = 0; i < _userPassword.length(); i++) {
                maskedPassword += '*';
            }
            currentSession += maskedPassword + DELIMITITOR;
        } else {
            currentSession += _userPassword + DELIMITITOR;
        }
        currentSession += _stationName + DELIMITITOR;
        // The data type is the last of the 19 fixed values and has no trailing delimiter; optional
        // fields add their own leading delimiter.
        currentSession += String.valueOf(_sessionDataType);

        // Adding the user id makes 20 values, the count the parser uses to find it.
        if (_userId > 0) {
            currentSession += DELIMITITOR;
            currentSession += String.valueOf(_userId);
        }

        // zeroCurrentTime is written twice, first as a date when readableTime is set, then always
        // raw, adding two values for 21 or 22 in total.
        if (_zeroCurrentTime > 0) {
            currentSession += DELIMITITOR;
            if (readableTime) {
                currentSession += OcppDateTime.valueOf(_zeroCurrentTime);
            } else {
                currentSession += _zeroCurrentTime;
            }

            currentSession += DELIMITITOR;

            currentSession += _zeroCurrentTime;
        }

        currentSession += "}";

        return currentSession;
    }
}
