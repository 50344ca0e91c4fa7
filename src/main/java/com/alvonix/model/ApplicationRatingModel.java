/*
 * Decides when the app may ask the user for a rating. It keeps the install time, the last prompt
 * time, the app version last prompted and a capped count of successful charging session starts.
 * The first construction loads that state into a shared static instance. It parses the JSON string
 * held by AccountCreationData or, when that string is empty, seeds the state from the ObjectBox
 * InitialStartUp record and writes it straight back. Later calls count sessions, mark the prompt
 * as shown or reset on log-off, and each change is serialized again through write(). The other
 * methods use the shared instance, so construct one first.
 */
package com.alvonix.model;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.InitialStartUp;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.profile.AccountCreationData;

import io.objectbox.Box;

import java.util.Date;
import java.util.List;

public class ApplicationRatingModel {
    /**
     * Shared state that every public method reads and writes; only the first constructor call sets
     * it.
     */
    private static volatile ApplicationRatingModel _instance;
    /**
     * Guards the read-modify-write updates; triggerRatingPopup reads without it.
     */
    private static final Object _syncLock = new Object();

    /**
     * 86,400,000 ms. The 1000L keeps the products in long arithmetic, since 93 days (8,035,200,000
     * ms) exceeds the int range.
     */
    private static final long DAY_IN_MS           = 1000L * 60 * 60 * 24;
    private static final long THREE_DAYS_IN_MS    = 3L * DAY_IN_MS;
    private static final long THREE_MONTHS_IN_MS  = 93L * DAY_IN_MS;
    private static final int MINIMUM_SESSIONS  = 3;
    /**
     * Ceiling for the session counter, so it stays between 0 and 5 and stops changing, and stops
     * being written, once full.
     */
    private static final int MAXIMUM_SESSIONS  = 5;

    private AccountCreationData _userData;

    private long _installationDate;
    private long _priorApplicationRatingPopupDate;
    private String _priorSoftwareVersion;
    private String _currentSoftwareVersion;
    private int _successfulChargingSessionStarts;

    /**
     * When a shared instance already exists, this object's own fields stay unset and its methods
     * still work through the shared instance.
     */
    public ApplicationRatingModel() {
        createInstance();
    }

    private synchronized void createInstance() {
        if (_instance == null) {
            _userData = new AccountCreationData();

            String applicationRatingStr = _userData.getApplicationRatingModel();

            BrandedApplication application = new BrandedApplication(OpConnectApplication.applicationType);
            this._currentSoftwareVersion = application.getApplicationVersion();

            boolean writeUpdatesAfterCreation = false;
            // Empty stored JSON means no rating state has been saved yet, so the state is built
            // from scratch.
            if (applicationRatingStr.isEmpty()) {
                _installationDate = (new Date()).getTime();
                Box<InitialStartUp> initialStartUpBox = ObjectBox.get().boxFor(InitialStartUp.class);
                List<InitialStartUp> initialStartUps = initialStartUpBox.query().build().find();
                InitialStartUp initialStartUp = null;
                // Creates and stores a start-up record on the first run so later runs find the
                // same one; only the first record found is used.
                if(initialStartUps.isEmpty()) {
                    initialStartUp = new InitialStartUp();
                    initialStartUpBox.put(initialStartUp);
                }
                else{
                    initialStartUp = initialStartUps.get(0);
                }
                // A record marked as rated carries its prompt time and version forward, so an
                // earlier rating still delays the next prompt.
                if(initialStartUp.appRated) {
                    this._priorApplicationRatingPopupDate = initialStartUp.ratingTimer;
                    this._priorSoftwareVersion = initialStartUp.appVersion;
                } else {
                    this._priorApplicationRatingPopupDate = 0;
                    this._priorSoftwareVersion = "";
                }
                _successfulChargingSessionStarts = 0;
                writeUpdatesAfterCreation = true;
            } else {
                JsonParser parser = new JsonParser(applicationRatingStr);
                int curToken = parser.peekAtNextToken();
                while (curToken != 0) {     // 0 marks the end of the input
                    JsonToken token = parser.read();
                    // Tokens are matched by key name and value type. Unknown keys or mismatched
                    // types are skipped, and absent keys leave the field at its Java default.
                    if (token.isName(ModelConstants.INSTALLATION_DATE_STR) && token.isNumericType()) {
                        _installationDate = token.getLongValue();
                    } else if (token.isName(ModelConstants.APPLICATION_RATING_POPUP_STR) && token.isNumericType()) {
                        _priorApplicationRatingPopupDate = token.getLongValue();
                    } else if (token.isName(ModelConstants.SOFTWARE_VERSION_STR) && token.isStringType()) {
                        _priorSoftwareVersion = token.getStringValue();
                    }
                    else if (token.isName(ModelConstants.CHARGING_SESSION_STARTS_STR) && token.isNumericType()) {
                        _successfulChargingSessionStarts = token.getIntegerValue();
                    }
                    curToken = parser.peekAtNextToken();
                }
            }

            // Published before write() because write() serializes the fields of _instance, not of
            // this.
            _instance = this;

            if (writeUpdatesAfterCreation) {
                write();
            }
        }

    }

    /**
     * Returns true only when all four conditions hold. The stored version must differ from the
     * current one, ignoring case. More than 93 days must have passed since the last prompt, and
     * more than 3 days since installation. There must be at least 3 session starts. Example:
     * prompt time 0, installed 4 days ago, 3 starts and a new version give true; with 2 starts the
     * result is false.
     */
    public boolean triggerRatingPopup() {
        long presentDateInMs = (new Date()).getTime();

        boolean triggerPopup = false;
        if (!_instance._priorSoftwareVersion.equalsIgnoreCase(_instance._currentSoftwareVersion)) {
            if ((presentDateInMs - _instance._priorApplicationRatingPopupDate) > THREE_MONTHS_IN_MS) {
                if ((presentDateInMs - _instance._installationDate) > THREE_DAYS_IN_MS) {
                    if (_instance._successfulChargingSessionStarts >= MINIMUM_SESSIONS) {
                        triggerPopup = true;
                    }
                }
            }
        }

        return triggerPopup;
    }

    /**
     * Passing true adds one start, up to the cap; passing false resets the count to zero. When the
     * current version was already prompted, the counter is forced to zero whatever is passed.
     * State is written only if the value changed, so 5 plus one stays 5 and writes nothing.
     */
    public void adjustSuccessChargingSessionStarts(boolean incrementSessions) {
        synchronized (_syncLock) {
            int updateId = _instance._successfulChargingSessionStarts;
            if (!_instance._priorSoftwareVersion.equalsIgnoreCase(_instance._currentSoftwareVersion)) {
                if (incrementSessions && (updateId < MAXIMUM_SESSIONS)) {
                    updateId = _instance._successfulChargingSessionStarts + 1;
                }
                else if(!incrementSessions) {
                    updateId = 0;
                }
            }
            else {
                updateId = 0;
            }

            if(_instance._successfulChargingSessionStarts != updateId) {
                _instance._successfulChargingSessionStarts = updateId;
                write();
            }
        }
    }

    /**
     * Recording the current version makes triggerRatingPopup return false until the app version
     * changes. The timestamp then holds the prompt off for another 93 days.
     */
    public void applicationRatingPopupDisplayed() {
        synchronized (_syncLock) {
            _instance._priorApplicationRatingPopupDate = (new Date()).getTime();
            _instance._priorSoftwareVersion =  _instance._currentSoftwareVersion;
            write();
        }
    }

    /**
     * With the installation time set to 0, the three-day check in triggerRatingPopup passes at
     * once.
     */
    public void userLoggedOff() {
        synchronized (_syncLock) {
            _instance._installationDate = 0;
            _instance._priorApplicationRatingPopupDate = 0;
            _instance._priorSoftwareVersion = "";
            _instance._successfulChargingSessionStarts = 0;

            write();
        }
    }

    /**
     * Serializes the four persisted fields under their ModelConstants keys. The JSON goes to the
     * same AccountCreationData object whose stored string createInstance parses.
     */
    private void write() {
        JsonBuilder builder = new JsonBuilder();

        builder.addLongField(ModelConstants.INSTALLATION_DATE_STR, _instance._installationDate);
        builder.addLongField(ModelConstants.APPLICATION_RATING_POPUP_STR, _instance._priorApplicationRatingPopupDate);
        builder.addStringField(ModelConstants.SOFTWARE_VERSION_STR, _instance._priorSoftwareVersion);
        builder.addIntegerField(ModelConstants.CHARGING_SESSION_STARTS_STR, _instance._successfulChargingSessionStarts);

        String modelStr = builder.serialize();

        _instance._userData.setApplicationRatingModel(modelStr);
    }
}
