package com.alvonix.opconnect.objectbox;

import com.syrorex.ocpp.OcppDateTime;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * Database entity class for keeping track of information regarding charging
 * sessions that have recently occurred on each of the stations.
 */
@Entity
public class StationChargingSessions {
    /**
     * Sentinels for unset fields. INVALID_ID marks a missing transactionId or sessionId.
     * NO_USER_ID marks a missing userId.
     */
    private static final String EMPTY_STR = "";
    protected static final int INVALID_ID = -1;
    public static final int NO_USER_ID = 0;

    @Id
    public long id;

    public int stationId;
    public int connectorId;
    public int sessionState;
    public long transactionId;
    public String idTag;
    public int userId;
    public int sessionId;
    public long startTime;
    public long zeroCurrentTime;
    public long endTime;
    public long meterStart;
    public long meterEnd;
    public long energyUsed;
    public boolean acknowledged;
    public String userEmail;
    public String userPassword;
    public String stationName;

    //State of session data retrieved, asynchronously or not.
    public static final int CELLULAR_START_SESSION_DATA = 0b0;
    /**
     * The data-type constants are compared as whole values in merge, never tested as bit masks.
     */
    public static final int NON_CELLULAR_START_SESSION_DATA = 0b1111;
    public static final int WAIT_FOR_STOP_DATA = 0b10000;
    public static final int STOP_SESSION_DATA = 0b10001;
    public static final int MIXED_SESSION_DATA = 0b101010;
    public static final int ASYNC_DATA_SESSION = 0b11001000;
    public int sessionDataType;

    //Possible session states
    public static final int IDLE_SESSION = 0b0;
    /**
     * Session state values. merge copies the other session's state unconditionally and never
     * inspects it.
     */
    public static final int SELECTED_SESSION = 0b1010;
    public static final int CHARGING_SESSION = 0b10100;
    public static final int TERMINATING_SESSION = 0b11110;
    public static final int RATING_SESSION = 0b101000;
    public static final int UNACKED_SESSION = 0b1100100;

    /**
     * Folds otherSession into this one, but only when both have the same stationId and at least
     * one of these holds: same connector with start times within 5000 either way, an equal
     * transactionId other than INVALID_ID, or an idTag equal ignoring case. With start times 10000
     * and 14999 they match; with 10000 and 15001 they do not.
     */
    public void merge(StationChargingSessions otherSession) {
        //Merge only sessions of the same station that share the connector and start time (within 5 seconds),
        //the transaction id or the idTag
        if ((this.stationId != otherSession.stationId) ||
                ((this.connectorId == otherSession.connectorId && this.startTime >= otherSession.startTime - 5000 && this.startTime <= otherSession.startTime + 5000) ||
                        (this.transactionId == otherSession.transactionId && this.transactionId != INVALID_ID) ||
                                (this.idTag != null && this.idTag.equalsIgnoreCase(otherSession.idTag))) == false) {
            // Sessions that do not match are left completely unchanged.
            return;
        }

        //Update transactionId if present on other session
        if (this.transactionId == INVALID_ID && otherSession.transactionId != INVALID_ID) {
            this.transactionId = otherSession.transactionId;
        }

        //Update idTag if present on other session
        if ((this.idTag == null || this.idTag.equals(EMPTY_STR)) &&
                otherSession.idTag != null && (!otherSession.idTag.equals(EMPTY_STR))) {
            // The idTag is matched ignoring case but is copied only when this one is null or
            // empty. An existing tag with different casing is kept.
            this.idTag = otherSession.idTag;
        }

        //Update state anyway
        this.sessionState = otherSession.sessionState;

        //Update userId if present on other session
        if (this.userId == NO_USER_ID && otherSession.userId != NO_USER_ID) {
            // Values from otherSession only fill gaps here; they never overwrite a set value. The
            // exceptions are sessionState and acknowledged, which always take the other session's
            // value.
            this.userId = otherSession.userId;
        }

        //Update sessionId if present on other session
        if (this.sessionId == INVALID_ID && otherSession.sessionId != INVALID_ID) {
            // sessionId counts as unset only at -1, so a sessionId of 0 is kept. userId, by
            // contrast, counts as unset at 0.
            this.sessionId = otherSession.sessionId;
        }

        //Update startTime if present on other session
        if (this.startTime == 0 && otherSession.startTime != 0) {
            // For times and meter readings, 0 means missing. A genuine zero reading on this side
            // is therefore replaced by the other session's value.
            this.startTime = otherSession.startTime;
        }

        //Update endTime if present on other session
        if (this.endTime == 0 && otherSession.endTime != 0) {
            this.endTime = otherSession.endTime;
        }

        //Update startMeterValue if present on other session
        if (this.meterStart == 0 && otherSession.meterStart != 0) {
            this.meterStart = otherSession.meterStart;
        }

        //Update zeroCurrentTime if present on other session
        if (this.zeroCurrentTime == 0 && otherSession.zeroCurrentTime != 0) {
            this.zeroCurrentTime = otherSession.zeroCurrentTime;
        }

        //Update endMeterValue if present on other session
        if (this.meterEnd == 0 && otherSession.meterEnd != 0) {
            this.meterEnd = otherSession.meterEnd;
        }

        //Update totalEnergyUsed if present on other session
        if (this.energyUsed == 0 && otherSession.energyUsed != 0) {
            this.energyUsed = otherSession.energyUsed;
        }

        //Update acknowledgement flag anyway
        this.acknowledged = otherSession.acknowledged;


        //Update userEmail if present on other session
        if ((this.userEmail == null || this.userEmail.equals(EMPTY_STR)) &&
                otherSession.userEmail != null && (!otherSession.userEmail.equals(EMPTY_STR))) {
            this.userEmail = otherSession.userEmail;
        }

        //Update userPassword if present on other session
        if ((this.userPassword == null || this.userPassword.equals(EMPTY_STR)) &&
                otherSession.userPassword != null && (!otherSession.userPassword.equals(EMPTY_STR))) {
            this.userPassword = otherSession.userPassword;
        }

        //Update stationName if present on other session
        if ((this.stationName == null || this.stationName.equals(EMPTY_STR)) &&
                otherSession.stationName != null && (!otherSession.stationName.equals(EMPTY_STR))) {
            this.stationName = otherSession.stationName;
        }

        //Update sessionDataType
        if(sessionDataType == 0x0) {
            // 0 is also CELLULAR_START_SESSION_DATA, so cellular start data is treated as unset
            // and takes the other session's type.
            sessionDataType = otherSession.sessionDataType;
        } else {
            if(sessionDataType != otherSession.sessionDataType) {
                // Pairs not listed below keep this session's sessionDataType. The result depends
                // on which side is this and which is other.
                if (sessionDataType == NON_CELLULAR_START_SESSION_DATA && otherSession.sessionDataType == STOP_SESSION_DATA) {
                    //Non-cellular start data + stop session data -> mixed data
                    sessionDataType = MIXED_SESSION_DATA;
                } else if (sessionDataType == NON_CELLULAR_START_SESSION_DATA && otherSession.sessionDataType == MIXED_SESSION_DATA) {
                    //Non-cellular start data + mixed async data (stop and start) -> mixed data
                    sessionDataType = MIXED_SESSION_DATA;
                } else if (sessionDataType == NON_CELLULAR_START_SESSION_DATA && otherSession.sessionDataType == WAIT_FOR_STOP_DATA) {
                    //Non-cellular start data, other flagged as waiting for stop data -> waiting for stop data
                    sessionDataType = WAIT_FOR_STOP_DATA;
                } else if (sessionDataType == IDLE_SESSION && otherSession.sessionDataType == WAIT_FOR_STOP_DATA) {
                    //Idle, other flagged as waiting for stop data -> waiting for stop data
                    sessionDataType = WAIT_FOR_STOP_DATA;
                } else if (sessionDataType == STOP_SESSION_DATA && otherSession.sessionDataType == NON_CELLULAR_START_SESSION_DATA) {
                    //Stop session data + non-cellular start data -> mixed data
                    sessionDataType = MIXED_SESSION_DATA;
                } else if (sessionDataType == STOP_SESSION_DATA && otherSession.sessionDataType == MIXED_SESSION_DATA) {
                    //Stop session data + mixed start and stop data -> mixed data
                    sessionDataType = MIXED_SESSION_DATA;
                } else if (sessionDataType == WAIT_FOR_STOP_DATA && otherSession.sessionDataType == STOP_SESSION_DATA) {
                    //Waiting for stop data, other got stop session data -> stop session data
                    sessionDataType = STOP_SESSION_DATA;
                }
            }
        }
    }

    /**
     * Builds "{...}" text, with fields in a fixed order and separated by commas. Null strings
     * print as "null". Non-zero start and end times print as OcppDateTime followed by the raw
     * value in brackets; a time of 0 prints as "0".
     */
    public String serialize() {
        String serializedSession = "{" + this.stationId + ",";

        serializedSession += this.connectorId + ",";
        serializedSession += this.sessionState + ",";
        serializedSession += this.transactionId + ",";
        serializedSession += this.idTag + ",";
        serializedSession += this.sessionId + ",";

        if (this.startTime != 0) {
            serializedSession += OcppDateTime.valueOf(this.startTime) + " [" + this.startTime + "],";
        } else {
            serializedSession += this.startTime + ",";
        }

        if (this.endTime != 0) {
            serializedSession += OcppDateTime.valueOf(this.endTime) + " [" + this.endTime + "],";
        } else {
            serializedSession += this.endTime + ",";
        }

        serializedSession += this.meterStart + ",";
        serializedSession += this.meterEnd + ",";
        serializedSession += this.energyUsed + ",";
        serializedSession += this.acknowledged + ",";

        //Mask the local part of the e-mail address
        String userEmailAsterixes = "";
        boolean atFound = false;
        for (int pos = 0; userEmail != null && pos < userEmail.length(); ++pos) {
            if (userEmail.charAt(pos) == '@') {
                atFound = true;
            }
            if (atFound) {
                userEmailAsterixes += userEmail.charAt(pos);
            } else {
                userEmailAsterixes += '*';
            }
        }

        serializedSession += userEmailAsterixes + ",";

        String userPasswordAsterixes = "";
        // The password is reduced to one '*' per character, so only its length shows. A null
        // password gives an empty field.
        for (int pos = 0; userPassword != null && pos < userPassword.length(); ++pos) {
            userPasswordAsterixes += '*';
        }

        serializedSession += userPasswordAsterixes + ",";

        serializedSession += this.stationName + ",";
        serializedSession += this.sessionDataType;
        // userId is appended only when it is positive, so the number of fields varies.
        // zeroCurrentTime is always last, but its position from the start shifts.
        if (this.userId > 0) {
            serializedSession += "," + this.userId;
        }
        if(zeroCurrentTime > 0) {
            serializedSession += "," + OcppDateTime.valueOf(zeroCurrentTime);
        } else {
            serializedSession += "," + zeroCurrentTime;
        }


        return serializedSession + "}";
    }

}
