package com.alvonix.manager;

import android.os.Bundle;
import android.util.Log;

import com.syrorex.TimeCounter;
import com.alvonix.api.OpconnectApi;
import com.alvonix.api.data.MembershipProfile;
import com.alvonix.api.request.LoginRequest;
import com.alvonix.api.response.FleetLocationListResponse;
import com.alvonix.api.response.PrivateAccessResponse;
import com.alvonix.api.response.SessionResponse;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.opconnect.objectbox.ObjectBox;
import com.alvonix.opconnect.objectbox.UserLogin;
import com.alvonix.opconnect.pay.SelectChargingStationFragment;
import com.alvonix.opconnect.profile.AccountCreationData;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserAccountService {

    private static final String TAG = "UserAcctSvc";
    private static final String TAG2 = "maintAuthTokens";
    private static final long MINIMUM_DELAY = 1000;
    private static final long ONE_MINUTE = 1000 * 60;
    /**
     * The generic and user tokens are treated as stale at 29 minutes. Access list expiration uses
     * the 30-minute USER_AUTHORIZATION_LIMIT.
     */
    private static final long GENERIC_AUTHORIZATION_STALE = ONE_MINUTE * 29;
    private static final long USER_AUTHORIZATION_STALE = ONE_MINUTE * 29;
    private static final long USER_AUTHORIZATION_LIMIT = ONE_MINUTE * 30;
    private static final int FLEET_OPERATOR = 4;
    private static final int ENTERPRISE_USER = 9;
    private static final int ENTERPRISE_ADMINISTRATOR = 12;
    private static final int OPCONNECT_TECHNICALSUPPORT = 13;
    private static final int OPCONNECT_MANAGEMENT = 14;
    private static final int OPCONNECT_ADMINISTRATOR = 15;

    private final static String GENERIC_EXPIRE_STR = "CLIENT_GENERIC_EXPIRATION";
    private final static String GENERIC_TOKEN_STR = "CLIENT_GENERIC_TOKEN";
    private final static String USER_EXPIRE_STR = "CLIENT_USER_EXPIRATION";
    private final static String USER_TOKEN_STR = "CLIENT_USER_TOKEN";
    private final static String SESSION_EXPIRE_STR = "CLIENT_SESSION_EXPIRATION";
    private final static String SESSION_TOKEN_STR = "CLIENT_SESSION_TOKEN";
    private final static String LOGIN_STR = "CLIENT_LOGIN";
    private final static String DEFAULT_GENERIC_TOKEN = "";
    private final static String DEFAULT_USER_TOKEN = "";
    private final static String DEFAULT_SESSION_TOKEN = "empty";

    /**
     * The single shared instance that holds all real state. Every object of this class is only a
     * handle: methods read and write through _instance, because the fields of a handle created
     * after the first one are never initialized.
     */
    private volatile static UserAccountService _instance = null;

    private Box<UserLogin> _userLoginBox;
    private Query<UserLogin> _userLoginQuery;

    private volatile Date _genericAuthorizationExpirationTime = null;
    private volatile long _genericAuthSentTime = 0;
    private volatile String _genericAuthorizationToken = DEFAULT_GENERIC_TOKEN;
    private volatile boolean _isGenericAuthThreadRunning;
    private volatile boolean _loggedIn = false;
    private volatile boolean _successfulLogin = false;
    private volatile Date _userAuthorizationExpirationTime = null;
    private volatile long _userAuthSentTime = 0;
    private volatile String _userAuthorizationToken = DEFAULT_USER_TOKEN;
    private volatile boolean _isUserAuthThreadRunning;
    private Date _sessionAuthorizationExpirationTime = null;
    private String _sessionAuthorizationToken = DEFAULT_SESSION_TOKEN;
    private SessionStatus _sessionAuthorization = SessionStatus.EMPTY;
    private volatile int _userId;
    private volatile boolean _haveUserId = false;
    private volatile String _email;
    private volatile String _password;
    private boolean _rememberMe;
    private volatile boolean _haveLoginRequest = false;
    private List<Integer> _userAccessList;
    private volatile boolean _accessListInProgress;
    private final Object _userAccessLock = new Object();
    private Date _userAccessListExpirationTime = null;
    private int _displayLanguage = 0;
    private ArrayList<String> _supportedLanguages;
    private volatile int _userRole;
    private volatile int _companyId;
    private volatile int _companyType;
    private volatile String _firstName;      // User's first name.
    private volatile String _companyName;    // User's company name.
    private volatile boolean _haveFirstName = false;
    private volatile boolean _haveCompanyName = false;
    private volatile boolean _getMemberProfileInProgress = false;

    // The list of WiFi stations that the owner of an account has access to along with
    // a boolean marker that will be true when this list is valid and set.
    private volatile boolean _ownerWiFiStationsListIsSet = false;
    private List<String> _ownerWiFiStationsList;
    private final Object _accessOwnerWiFiStationsListLock = new Object();

    private volatile boolean _tokenCheckRunning;

    /**
     * Creates a handle to the shared service state, initializing that state on first use.
     */
    public UserAccountService() {

        try {
            // The first handle to call this initializes the shared state. Later handles only
            // delegate to _instance.
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts down this service by attempting to kill the thread that monitors the user
     * authorization tokens. The thread flags are cleared so that the application can be
     * closed in a clean fashion.
     */
    public void shutdown() {

        try {

            getInstance();
            if (!OpConnectApplication.isRelease)
                Log.d(TAG, "Shutting down Token Monitor Thread");
            // Clearing the request flags does not stop threads that are already running. It only
            // lets the monitor loop and the wait loops in the getters exit.
            _instance._tokenCheckRunning = false;
            _instance._isGenericAuthThreadRunning = false;
            _instance._isUserAuthThreadRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the shared instance of this class. The very first call to this method will set
     * up the ObjectBox object that holds the necessary data such as user id and credentials,
     * and start the thread that monitors the tokens.
     *
     * On startup, some of the data values are obtained from storage. It is possible that any of
     * these values may be stale. The thread to monitor those tokens will immediately check to see
     * if the operation should be conducted to get updated tokens.
     */
    private synchronized void getInstance() {
        if (_instance == null) {
            _userLoginBox = ObjectBox.get().boxFor(UserLogin.class);
            _userLoginQuery = _userLoginBox.query().build();
            List<UserLogin> list = _userLoginQuery.find();
            // Keeps the invariant that the box holds exactly one UserLogin row. Everywhere else
            // the code reads that row with find().get(0).
            if (list.size() == 0) {
                UserLogin ul = new UserLogin();
                _userLoginBox.put(ul);
                list = _userLoginQuery.find();
            }
            // The stored role, company id and type are restored only if the last login succeeded.
            // Otherwise they are 0, which makes both role checks false.
            _rememberMe = list.get(0).rememberMe;
            _email = list.get(0).loginEmail;
            _password = list.get(0).loginPassword;
            _successfulLogin = list.get(0).loginSuccess;
            _userId = list.get(0).userId;
            _haveUserId = (_userId > 0);
            _firstName = list.get(0).firstName;
            _haveFirstName = (_firstName != null && !_firstName.isEmpty());
            _companyName = list.get(0).companyName;
            _haveCompanyName = (_companyName != null && !_companyName.isEmpty());
            if (_successfulLogin) {
                _userRole = list.get(0).userRole;
                _companyId = list.get(0).companyId;
                _companyType = list.get(0).companyType;
            } else {
                _userRole = 0;
                _companyId = 0;
                _companyType = 0;
            }
            _haveLoginRequest = false;
            String accessList = list.get(0).accessList;
            _userAccessList = new ArrayList<>();
            _displayLanguage = list.get(0).languageDisplay;
            _supportedLanguages = new ArrayList<>();
            _supportedLanguages.add("en");
            _supportedLanguages.add("fr");
            _supportedLanguages.add("es");
            Date currentTime = new Date();
            synchronized(_userAccessLock) {
                _accessListInProgress = false;
                // The access list expiration starts one limit in the past, so the list counts as
                // expired. This makes the condition below hold on first initialization, and the
                // first validation fetches a fresh list when a valid token exists.
                long expire = currentTime.getTime() - USER_AUTHORIZATION_LIMIT;
                _userAccessListExpirationTime = new Date(expire);
            }
            _ownerWiFiStationsList = Collections.synchronizedList(new ArrayList<>());
            String ownerWiFiStationsList = list.get(0).ownerWiFiStationsList;
            _genericAuthorizationToken = DEFAULT_GENERIC_TOKEN;
            _genericAuthorizationExpirationTime = null;
            _isGenericAuthThreadRunning = false;
            _loggedIn = false;
            _userAuthorizationToken = DEFAULT_USER_TOKEN;
            _userAuthorizationExpirationTime = null;
            _isUserAuthThreadRunning = false;
            _sessionAuthorizationToken = DEFAULT_SESSION_TOKEN;
            _sessionAuthorizationExpirationTime = null;
            _sessionAuthorization = SessionStatus.EMPTY;
            _tokenCheckRunning = false;
            _getMemberProfileInProgress = false;
            // _instance is assigned before the stored lists are parsed, because parseAccessList
            // and parseOwnerWiFiStationsList write through _instance.
            _instance = this;
            if (!accessList.isEmpty()) {
                synchronized(_instance._userAccessLock) {
                    parseAccessList(accessList);
                }
            }
            if (!ownerWiFiStationsList.isEmpty()) {
                synchronized (_instance._accessOwnerWiFiStationsListLock) {
                    parseOwnerWiFiStationsList(ownerWiFiStationsList);
                    // The stored "is set" flag is loaded only when the stored list string is
                    // non-empty.
                    _instance._ownerWiFiStationsListIsSet = list.get(0).ownerWiFiStationsListIsSet;
                }
            }
            if (_instance._rememberMe && !_instance._haveUserId ||
                _instance._userAccessListExpirationTime.getTime() < currentTime.getTime()) {
                validateUserAuthorization();
            }
            launchTokenMonitor();
        }
    }

    /**
     * Returns the User's first name if it is valid and the empty String otherwise.
     * @return the User's first name if it is valid and the empty String otherwise.
     */
    public String getFirstName() {
        String name = "";
        try {
            getInstance();
            if (_instance._haveFirstName) {
                name = _instance._firstName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(name);
    }

    /**
     * Sets the User's first name or the empty string if the name provided in the parameter
     * is invalid.
     * @param fName a valid first name or the empty String or null if name is invalid
     */
    private void setFirstName(String fName) {

        _instance._firstName = fName;
        _instance._haveFirstName = (_instance._firstName != null && !_instance._firstName.isEmpty());
    }

    /**
     * Returns the Fleet Manager's company name if it is valid and the empty String otherwise.
     * @return the Fleet Manager's company name if it is valid and the empty String otherwise.
     */
    public String getCompanyName() {
        String name = "";
        try {
            getInstance();
            if (_instance._haveCompanyName) {
                name = _instance._companyName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(name);
    }

    /**
     * Sets the Fleet Manager's company name or the empty string if the name provided in the parameter
     * is invalid.
     * @param cName a valid company name or the empty String or null if name is invalid
     */
    private void setCompanyName(String cName) {

        _instance._companyName = cName;
        _instance._haveCompanyName = (_instance._companyName != null && !_instance._companyName.isEmpty());
    }

    /**
     * Parses the access list from the string that is pulled from ObjectBox so that the
     * access list can be built up from what was last retrieved from the back end.
     * @param list comma separated String that is expected to be in the form of
     *             [123,234,456,789] where the numbers shown are station access records.
     *             This list may also be empty implying that there are no other stations to which
     *             this user has access.
     */
    private void parseAccessList(String list) {

        if (list != null && !list.isEmpty()) {
            int start = list.indexOf("[");
            int end = list.indexOf("]");
            // ++start steps past '[' before the comparison, so "[]" gives start == end and is
            // skipped. For example, "[12,34]" has start 0, which becomes 1, and end 6, so "12,34"
            // yields 12 and 34. Each element must be plain digits without spaces, or
            // Integer.valueOf throws.
            if (start != -1 && end != -1 && (++start < end)) {
                list = list.substring(start, end);
                String[] accessStationList = list.split(",");
                for (String stationRef : accessStationList) {
                    _instance._userAccessList.add(Integer.valueOf(stationRef));
                }
            }
        }
    }

    /**
     * Returns a current Generic Authorization Token. The value returned may be stale
     * or empty depending on the activity carried on by the Token Monitoring thread.
     * @return a current Generic Authorization Token or the empty String if and only
     * if there is no valid token.
     */
    synchronized public String getGenericAuthorization() {

        String authToken = "";

        try {
            getInstance();
            authToken = _instance._genericAuthorizationToken;
            if (authToken.isEmpty() && _instance._isGenericAuthThreadRunning) {
                int count = 0;
                // Waits at most 600 × 100 ms = 60 s for the generic request to finish. Because the
                // method is synchronized, other synchronized calls on this handle block meanwhile.
                // The result can still be empty after the wait.
                while (count < 600 && _instance._isGenericAuthThreadRunning) {
                    count++;
                    try {
                        TimeCounter.sleepCounter(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                authToken = _instance._genericAuthorizationToken;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(authToken);
    }

    /**
     * Launches the thread that maintains the authorization tokens.
     */
    synchronized private void launchTokenMonitor() {
        if (!_instance._tokenCheckRunning) {
            _instance._tokenCheckRunning = true;
            if (!OpConnectApplication.isRelease)
                Log.d(TAG, "Starting up Token Monitor Thread");
            // The _tokenCheckRunning flag keeps more than one monitor thread from starting.
            new Thread(null, maintainAuthorizationTokens, "TokenMon").start();
        }
    }

    /**
     * Returns true or false to indicate if the user selected the Remember Me option on any
     * of the screens that allow login.
     * @return True if the Remember Me checkbox is checked and false otherwise.
     */
    public boolean isRememberMeActive() {
        try {
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(_instance._rememberMe);
    }

    /**
     * Returns the email registered as part of the user's account if there is
     * one. It may return an empty String if the credential management has not yet been performed.
     * @return a valid email address known to the secure authorization service or the empty String.
     */
    public String getEmail(){
        try {
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(_instance._email);
    }

    /**
     * Returns the password registered as part of the user's account if there is
     * one. It may return an empty String if the credential management has not yet been performed.
     * @return a valid password known to the secure authorization service or the empty String.
     */
    public String getPassword(){
        try {
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(_instance._password);
    }

    /**
     * Validates that the authorization existing from a previous execution is valid. If it is not,
     * the authorization process is started. A valid token is required to obtain necessary user
     * data such as access list or user id.
     */
    synchronized private void validateUserAuthorization() {

        if (OpConnectApplication.getBackOfficeIsReachable()) {
            // The cached token is used only if it is not the default and its expiration has not
            // passed. Otherwise the monitor is relaunched if credentials allow, or the user is
            // logged out.
            if (!(_instance._userAuthorizationToken.equalsIgnoreCase(DEFAULT_USER_TOKEN)) &&
                    _instance._userAuthorizationExpirationTime != null &&
                    _instance._userAuthorizationExpirationTime.getTime() >= new Date().getTime()) {
                // All three branches depend on userIsFleetManagerRole, which needs a login or a
                // remembered successful login plus the stored role, company and type.
                if ((!_instance._haveUserId || !_instance._haveFirstName) && !_instance.userIsFleetManagerRole())
                    obtainUserId();
                if (!_instance.userIsFleetManagerRole())
                    obtainPrivateAccessStationList();
                if (_instance.userIsFleetManagerRole() && !_instance._haveCompanyName)
                    obtainCompanyName();
            } else {
                String email = getEmail();
                String password = getPassword();
                // launchTokenMonitor does nothing when the monitor is already running. The actual
                // relogin happens on the monitor's next pass.
                if ((_instance._loggedIn || _instance._rememberMe) && !(email.isEmpty() || password.isEmpty()))
                    launchTokenMonitor();
                else
                    logOut();
            }
        }
    }

    /**
     * Obtains a User's Id and first name (for non-Fleet Manager users) after the user has been
     * authenticated.
     */
    private void obtainUserId() {
        String userAuthToken = _instance._userAuthorizationToken;
        if (userAuthToken != null) {
            if (!userAuthToken.isEmpty()) {
                if (!_instance.userIsFleetManagerRole()) {
                    // _getMemberProfileInProgress keeps repeated calls from sending duplicate
                    // profile requests. Both callbacks clear it.
                    if (OpConnectApplication.getBackOfficeIsReachable() && !_instance._getMemberProfileInProgress) {
                        _instance._getMemberProfileInProgress = true;
                        Call<MembershipProfile> call = OpconnectApi.getOpconnectClient().Member(userAuthToken);
                        call.enqueue(new Callback<MembershipProfile>() {
                            @Override
                            public void onResponse(Call<MembershipProfile> call, Response<MembershipProfile> response) {
                                int status = response.code();
                                if (!OpConnectApplication.isRelease)
                                    Log.d(TAG, "get member status -->" + status);
                                if (status == 200) {
                                    MembershipProfile profile = response.body();
                                    _instance.setUserId(profile.ID);
                                    _instance.setFirstName(profile.FirstName);
                                    _instance.setCompanyName("");
                                    UserLogin user = _instance._userLoginQuery.find().get(0);
                                    user.userId = _instance._userId;
                                    user.firstName = _instance._firstName;
                                    user.companyName = "";
                                    _instance._userLoginBox.put(user);
                                }
                                _instance._getMemberProfileInProgress = false;
                            }

                            @Override
                            public void onFailure(Call<MembershipProfile> call, Throwable t) {

                                // Only connection and host resolution failures mark the back
                                // office unreachable. Other throwables leave the flag as it is.
                                boolean isNetworkFailure = (t instanceof ConnectException || t instanceof UnknownHostException);
                                if (isNetworkFailure) {
                                    if (OpConnectApplication.getBackOfficeIsReachable())
                                        OpConnectApplication.setBackOfficeIsReachable(false);
                                }
                                _instance._getMemberProfileInProgress = false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Obtains a User's Company's name (for Fleet Managers only) after the user has been authenticated.
     */
    private void obtainCompanyName() {
        String userAuthToken = _instance._userAuthorizationToken;
        if (userAuthToken != null) {
            if (!userAuthToken.isEmpty()) {
                // A company id of 0 means no company is known, so no request is made.
                if (_instance.userIsFleetManagerRole() && _instance._companyId != 0) {
                    if (OpConnectApplication.getBackOfficeIsReachable()) {
                        Call<FleetLocationListResponse> call = OpconnectApi.getOpconnectClient()
                                .CompanySites(userAuthToken, _instance._companyId);
                        call.enqueue(new Callback<FleetLocationListResponse>() {
                            @Override
                            public void onResponse(Call<FleetLocationListResponse> call, Response<FleetLocationListResponse> response) {
                                int status = response.code();
                                if (status == 200) {
                                    FleetLocationListResponse listResponse = response.body();
                                    _instance.setCompanyName(listResponse.companyName);
                                    UserLogin user = _instance._userLoginQuery.find().get(0);
                                    user.companyName = listResponse.companyName;
                                    _instance._userLoginBox.put(user);
                                }
                            }

                            @Override
                            public void onFailure(Call<FleetLocationListResponse> call, Throwable t) {

                                boolean isNetworkFailure = (t instanceof ConnectException || t instanceof UnknownHostException);
                                if (isNetworkFailure) {
                                    if (OpConnectApplication.getBackOfficeIsReachable())
                                        OpConnectApplication.setBackOfficeIsReachable(false);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Clears the user access list and sets the expiration time some time out in the future.
     * @param startTime the current time in milliseconds.
     */
    private void clearUserAccessList(long startTime) {
        synchronized (_instance._userAccessLock) {
            _instance._userAccessList.clear();
            _instance._userAccessListExpirationTime = new Date(startTime + USER_AUTHORIZATION_LIMIT);
        }
    }

    /**
     * Obtains a list of valid stations that are on the private access list registered to this
     * user.
     */
    private void obtainPrivateAccessStationList() {
        // Fleet manager users never hold a private access list. It is cleared, and its expiration
        // is pushed forward.
        long timeNow = new Date().getTime();
        if (_instance.userIsFleetManagerRole()) {
            clearUserAccessList(timeNow);
            return;
        }
        String userAuthToken = _instance._userAuthorizationToken;
        String email = _instance.getEmail();
        if (userAuthToken != null && !userAuthToken.isEmpty() && email != null && !email.isEmpty()) {
            if (OpConnectApplication.getBackOfficeIsReachable()) {
                try {
                    // A new request is sent only after the current list expires. The response
                    // handler resets the expiration for any HTTP status, so a non-200 reply also
                    // blocks retries for USER_AUTHORIZATION_LIMIT. onFailure does not touch the
                    // expiration, so the next call after a network failure may retry.
                    if (_instance._userAccessListExpirationTime.getTime() < timeNow) {
                        if (!_instance._accessListInProgress) {
                            _instance._accessListInProgress = true;
                            Call<PrivateAccessResponse> call = OpconnectApi.getOpconnectClient()
                                    .PrivateAccessList(userAuthToken, email);
                            call.enqueue(new Callback<PrivateAccessResponse>() {
                                @Override
                                public void onResponse(Call<PrivateAccessResponse> call, Response<PrivateAccessResponse> response) {
                                    int status = response.code();
                                    if (!OpConnectApplication.isRelease)
                                        Log.d(TAG, "PrivateAccessList status -->" + status);
                                    synchronized (_instance._userAccessLock) {
                                        _instance._userAccessList.clear();
                                        // The expiration is counted from timeNow, captured when
                                        // the request was made, not from when the response
                                        // arrived.
                                        _instance._userAccessListExpirationTime = new Date(timeNow + USER_AUTHORIZATION_LIMIT);
                                    }
                                    if (status == 200) {
                                        PrivateAccessResponse listResponse = response.body();
                                        // The response is serialized and then parsed by the same
                                        // parser used at startup. This keeps the stored string and
                                        // the in-memory list in the same bracketed form.
                                        String accessList = listResponse.serialize();
                                        if (!OpConnectApplication.isRelease)
                                            Log.d(TAG, "PrivateAccessList -->" + accessList);

                                        UserLogin user = _instance._userLoginQuery.find().get(0);
                                        user.accessList = accessList;
                                        _instance._userLoginBox.put(user);

                                        synchronized (_instance._userAccessLock) {
                                            parseAccessList(accessList);
                                        }
                                    }
                                    _instance._accessListInProgress = false;
                                }

                                @Override
                                public void onFailure(Call<PrivateAccessResponse> call, Throwable t) {

                                    boolean isNetworkFailure = (t instanceof ConnectException || t instanceof UnknownHostException);
                                    if (isNetworkFailure) {
                                        if (OpConnectApplication.getBackOfficeIsReachable())
                                            OpConnectApplication.setBackOfficeIsReachable(false);
                                    }
                                    _instance._accessListInProgress = false;
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a token or email, the list is emptied and no request is made until the new
            // expiration passes.
            clearUserAccessList(timeNow);
        }
    }

    /**
     * Returns true if a user has auth approval and false otherwise.
     * @return True if a user authorization token is present.
     */
    public boolean hasUserAuthorization() {
        getInstance();
        return !(_instance._userAuthorizationToken.equalsIgnoreCase(DEFAULT_USER_TOKEN));
    }

    /**
     * Returns the user authorization. This access is in a synchronized block since the
     * authorization may be in process. The method will wait for up to 60 seconds for a token
     * to be in place. If one is not available, a zero length String value is returned. If a
     * valid token is found, the user id, access list or company name are also fetched as needed.
     *
     * @return an active Token required for PrivateAccessList, StationList and StartSession
     * webservices or the empty String if none exists.
     */
    synchronized public String getUserAuthorization() {

        String token = "";

        try {

            getInstance();
            token = _instance._userAuthorizationToken;
            if (token.isEmpty() && _instance._isUserAuthThreadRunning) {
                int count = 0;
                // Same 60 s limit as getGenericAuthorization (600 × 100 ms). The returned token
                // may still be empty if the request failed or timed out.
                while (count < 600 && _instance._isUserAuthThreadRunning) {
                    count++;
                    try {
                        TimeCounter.sleepCounter(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                token = _instance._userAuthorizationToken;
            }

            // Reads the field rather than the local token, so a token that arrived after the wait
            // still triggers the follow-up fetches.
            if (!(_instance._userAuthorizationToken.equalsIgnoreCase(DEFAULT_USER_TOKEN))) {
                if ((!_instance._haveUserId || !_instance._haveFirstName) && !_instance.userIsFleetManagerRole())
                    obtainUserId();
                if (!_instance.userIsFleetManagerRole())
                    obtainPrivateAccessStationList();
                if (_instance.userIsFleetManagerRole() && !_instance._haveCompanyName)
                    obtainCompanyName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(token);
    }

    /**
     * Returns true or false to indicate if the user is currently logged in. This call will
     * check on validity of the current user token and start the re-authorization process if
     * necessary.
     * @return True if the user is currently logged in with a valid cached user token.
     */
    public boolean isLoggedIn() {

        boolean loggedIn = false;

        try {

            getInstance();
            validateUserAuthorization();
            loggedIn = _instance._loggedIn;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return(loggedIn);
    }

    /**
     * Returns the session authorization status. A return value of "" (empty String) indicates
     * that no authorization attempt has been started. Any other returned String is the
     * description of the current status.
     * @return a String that describes the current session authorization status.
     */
    public String getSessionAuthorizationStatus() {

        String msg = "";

        try {

            getInstance();
            if (_instance._sessionAuthorization == SessionStatus.PENDING) {
                msg = "Authorization in progress...";
            } else if (_instance._sessionAuthorization == SessionStatus.APPROVED) {
                msg = "Charging Session Authorized";
            } else if (_instance._sessionAuthorization == SessionStatus.DENIED) {
                msg = "Authorization Failed, please retry";
            } else if (_instance._sessionAuthorization == SessionStatus.EXPIRED) {
                msg = "Authorization Expired, please retry";
            } else if (_instance._sessionAuthorization == SessionStatus.CANCELED) {
                msg = "Authorization canceled by user";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (msg);
    }

    /**
     * Returns the user's Id.
     * @return the user's Id or zero if unavailable.
     */
    public int getUserId() {
        try {
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(_instance._userId);
    }

    /**
     * Returns true or false to indicate if the user has access to a given station. If the reservation flag
     * is false, true is returned. If it is true, a station id that matches a station in the private
     * access list is required for the function to return true. False is returned on any error.
     * @param reservation true if checking a reserved station or false if checking a non-reserved station
     * @param stationId the station id to be checked
     * @return a boolean that indicates if the user has access to the stationId given
     */
    public boolean hasAccessToStation(boolean reservation, int stationId) {

        boolean access = false;
        try {
            getInstance();
            access = true;
            if (reservation) {
                access = false;
                synchronized (_instance._userAccessLock) {
                    for (int pos = 0; pos < _instance._userAccessList.size(); pos++) {
                        // The Integer is unboxed for the comparison with an int, so this compares
                        // values, not references.
                        if (_instance._userAccessList.get(pos) == stationId) {
                            access = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(access);
    }

    /**
     * Returns the user's selected language. 1=English, 2=French, 3=Spanish
     * @return the user's selected language. 1=English, 2=French, 3=Spanish
     */
    public int getUserSelectedLanguage() {

        try {
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(_instance._displayLanguage);
    }

    /**
     * Returns the current user's company id.
     * @return the current user's company id
     */
    public int getCompanyId() {

        try {
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(_instance._companyId);
    }
    /**
     * Saves the result of a standard login request from the user interface by obtaining the
     * user credentials and Remember Me request. This data will be used in part to verify
     * the validity of a communications attempt.
     * @param email user's registered email address
     * @param password the user's registered password
     * @param rememberMe true if the remember me option is checked
     */
    public void userInterfaceLoginRequest(String email, String password, boolean rememberMe) {

        try {
            getInstance();
            _instance._email = email.trim();
            _instance._password = password.trim();
            _instance._rememberMe = rememberMe;
            _instance._haveLoginRequest = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the result of a standard login response from the back end. If the response
     * is successful, the token and user information are saved to local storage.
     * If the response is unsuccessful, the stored login is marked as unsuccessful.
     *
     * Finally, if an attempt to create an account was in process, the account creation
     * stage is advanced.
     * @param status an HTTP status code from the back end
     * @param response the login response from the back end. This parameter may be null
     *                 if the login is unsuccessful.
     */
    public void receiveLoginResponse(int status,
                                     SessionResponse response) {

        try {
            getInstance();
            UserLogin user = _instance._userLoginQuery.find().get(0);
            // Success requires status 200, a body, and authorizationCode 1.
            if (status == 200 && response != null &&
                    response.authorizationCode == 1) {
                user.loginSuccess = true;
                // Credentials are persisted only for a login that came through
                // userInterfaceLoginRequest.
                if (_instance._haveLoginRequest) {
                    user.loginEmail = _instance._email;
                    user.loginPassword = _instance._password;
                    user.rememberMe = _instance._rememberMe;
                }
                user.userRole = response.userRole;
                user.companyId = response.companyId;
                user.companyType = response.companyType;
                _instance._userLoginBox.put(user);
                setUserAuthorization(response.authToken);
                setUserCompanyData(response.userRole, response.companyId, response.companyType);
                AccountCreationData accountCreationData = new AccountCreationData();
                // The stage advances only from 0. A login started from the interface moves it to
                // 80, and a background relogin moves it to 70.
                if (accountCreationData.isStage(0)) {
                    if (_instance._haveLoginRequest)
                        accountCreationData.setStage(80);
                    else
                        accountCreationData.setStage(70);
                }
                // Cleared so that later background logins do not overwrite the stored email,
                // password and Remember Me, which are written only while a request from the
                // interface is pending.
                _instance._haveLoginRequest = false;
            } else {
                user.loginSuccess = false;
                _instance._userLoginBox.put(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the user credentials and Remember Me choice when the back office is reachable.
     * The credentials are persisted only when Remember Me is selected. If a new user token
     * is needed and credentials are present, the token monitor is launched.
     * @param email the user email
     * @param password the user password
     * @param rememberMe true if the user selected Remember Me
     */
    public void provideCredentials(String email, String password,
                                   boolean rememberMe) {
        try {
            getInstance();
            if (OpConnectApplication.getBackOfficeIsReachable()) {
                _instance._email = email.trim();
                _instance._password = password.trim();
                _instance._rememberMe = rememberMe;
                UserLogin user = _instance._userLoginQuery.find().get(0);
                user.rememberMe = _instance._rememberMe;
                // The cached user id is kept only when the credentials match the stored ones and
                // the id is nonzero. A different account forces a new profile fetch.
                _instance._haveUserId = user.loginEmail.equalsIgnoreCase(_instance._email) &&
                        user.loginPassword.equalsIgnoreCase(_instance._password) &&
                        _instance._userId != 0;
                if (_instance._rememberMe) {
                    user.loginEmail = _instance._email;
                    user.loginPassword = _instance._password;
                } else {
                    user.loginEmail = "";
                    user.loginPassword = "";
                }
                _instance._userLoginBox.put(user);

                if (_instance._userAuthorizationToken.equalsIgnoreCase(DEFAULT_USER_TOKEN) ||
                        _instance._userAuthorizationExpirationTime == null ||
                        _instance._userAuthorizationExpirationTime.getTime() < new Date().getTime()) {
                    if (!(_instance._email.isEmpty() || _instance._password.isEmpty()))
                        launchTokenMonitor();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the user authorization returned by an authorization request.
     * @param token the token returned by the security server.
     */
    public void setUserAuthorization(String token) {

        try {

            getInstance();

            // A null token throws here. The catch swallows it, so no logOut happens and the state
            // stays as it was.
            token = token.trim();

            if (!token.isEmpty()) {
                _instance._userAuthorizationToken = token;
                Date timeNow = new Date();
                // The user token counts as stale after USER_AUTHORIZATION_STALE (29 min), one
                // minute before the 30-minute access list limit.
                _instance._userAuthorizationExpirationTime = new Date(timeNow.getTime() + USER_AUTHORIZATION_STALE);
                _instance._loggedIn = true;
                // Re-validation runs only when the access list has expired, so the user id, list
                // or company name are fetched with the new token.
                if (_instance._userAccessListExpirationTime.getTime() < timeNow.getTime())
                    validateUserAuthorization();
            } else {
                logOut();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the status of the current charge session authorization.
     *
     * @param status the caller provides the most recent status of the charge session start
     */
    public void setSessionAuthorizationStatus(SessionStatus status) {

        try {
            getInstance();
            _instance._sessionAuthorization = status;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the user id returned by an authorization request.
     * @param userId the user's id returned by the server
     */
    public void setUserId(int userId) {

        try {
            getInstance();
            _instance._userId = userId;
            _instance._haveUserId = userId > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the user selected language and returns the two-character code for the language
     * used by the application.
     * @param languageCode Currently defined values are 1 for English, 2 for French and 3 for Spanish.
     *                     For any other value the device language is used if supported, otherwise English.
     * @return the two-letter language code for that selection used by the application.
     */
    public String setUserSelectedLanguage(int languageCode) {
        getInstance();
        // The row is written only when the code changes.
        if (languageCode != getUserSelectedLanguage()) {
            UserLogin user = _instance._userLoginQuery.find().get(0);
            user.languageDisplay =  languageCode;
            _instance._userLoginBox.put(user);
            _instance._displayLanguage = languageCode;
        }
        String language = _instance._supportedLanguages.get(0);
        // The list order matches the codes: index 0, 1 and 2 serve DISPLAY_ENGLISH, DISPLAY_FRENCH
        // and DISPLAY_SPANISH. Any other code is still stored. It returns the device language when
        // it is supported, and otherwise the first entry.
        switch (languageCode) {
            case DISPLAY_ENGLISH:
                language = _instance._supportedLanguages.get(0);
                break;
            case DISPLAY_FRENCH:
                language = _instance._supportedLanguages.get(1);
                break;
            case DISPLAY_SPANISH:
                language = _instance._supportedLanguages.get(2);
                break;
            default:
                language = Locale.getDefault().getLanguage();
                boolean supported = false;
                for (String lang : _instance._supportedLanguages) {
                    if (lang.equalsIgnoreCase(language)) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    language = _instance._supportedLanguages.get(0);
                }
                break;
        }
        return(language.toLowerCase());
    }

    /**
     * Sets the user's enterprise state (membership and privilege information).
     * @param role the user role code
     * @param company the user company code
     * @param companyType the company type code
     */
    public void setUserCompanyData(int role, int company, int companyType) {

        getInstance();
        _instance._userRole = role;
        _instance._companyId = company;
        _instance._companyType = companyType;
    }

    /**
     * Saves the critical authorization data into the bundle prior to a loss of current focus or
     * exit of the application so that the information is preserved.
     * @param icicle bundle that stores all the necessary persistent information.
     */
    public void onSaveClientData(Bundle icicle) {
        try {
            getInstance();
            // Saved as the strings "TRUE" or "FALSE". Restore compares ignoring case and defaults
            // to "FALSE".
            icicle.putString(LOGIN_STR, _instance._loggedIn ? "TRUE" : "FALSE");
            // A null expiration is saved as 0, and onRestoreClientData turns 0 back into null.
            icicle.putLong(GENERIC_EXPIRE_STR, (_instance._genericAuthorizationExpirationTime == null) ? 0 : _instance._genericAuthorizationExpirationTime.getTime());
            icicle.putString(GENERIC_TOKEN_STR, _instance._genericAuthorizationToken);
            icicle.putLong(USER_EXPIRE_STR, (_instance._userAuthorizationExpirationTime == null) ? 0 : _instance._userAuthorizationExpirationTime.getTime());
            icicle.putString(USER_TOKEN_STR, _instance._userAuthorizationToken);
            icicle.putLong(SESSION_EXPIRE_STR, (_instance._sessionAuthorizationExpirationTime == null) ? 0 : _instance._sessionAuthorizationExpirationTime.getTime());
            icicle.putString(SESSION_TOKEN_STR, _instance._sessionAuthorizationToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On re-launch, this method attempts to use the keys to recover the authorization data:
     * the login status and the generic and user tokens with their expiration times. The session
     * token and its expiration are reset. If any of the restored information is stale, the thread
     * that monitors authorizations will refresh it as needed.
     * @param icicle bundle containing the key value pairs saved by onSaveClientData.
     */
    public void onRestoreClientData(Bundle icicle) {
        try {
            getInstance();
            String login = icicle.getString(LOGIN_STR, "FALSE");
            _instance._loggedIn = login.equalsIgnoreCase("TRUE");
            long time = icicle.getLong(GENERIC_EXPIRE_STR, 0);
            _instance._genericAuthorizationExpirationTime = (time == 0) ? null : new Date(time);
            _instance._genericAuthorizationToken = icicle.getString(GENERIC_TOKEN_STR, DEFAULT_GENERIC_TOKEN);
            time = icicle.getLong(USER_EXPIRE_STR, 0);
            _instance._userAuthorizationExpirationTime = (time == 0) ? null : new Date(time);
            _instance._userAuthorizationToken = icicle.getString(USER_TOKEN_STR, DEFAULT_USER_TOKEN);
            time = icicle.getLong(SESSION_EXPIRE_STR, 0);
            _instance._sessionAuthorizationExpirationTime = (time == 0) ? null : new Date(time);
            _instance._sessionAuthorizationToken = icicle.getString(SESSION_TOKEN_STR, DEFAULT_SESSION_TOKEN);
            // Session data never survives a restore. The token and expiration read above are
            // always replaced with their defaults.
            _instance._sessionAuthorizationToken = DEFAULT_SESSION_TOKEN;
            _instance._sessionAuthorizationExpirationTime = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the current state of the login or registered user without contacting
     * the server.
     */
    public void logOut() {

        try {
            getInstance();
            // With the back office reachable, this clears the stored credentials and Remember Me.
            // Empty credentials keep it from launching the monitor. The fields below are cleared
            // in every case, because provideCredentials does nothing while unreachable.
            _instance.provideCredentials("", "", false);
            _instance._email = "";
            _instance._password = "";
            _instance._rememberMe = false;
            _instance.setUserCompanyData(0, 0, 0);
            _instance.setUserId(0);
            _instance.setFirstName("");
            _instance.setCompanyName("");
            UserLogin user = new UserLogin();
            // removeAll followed by one put restores the single-row invariant with default values.
            _instance._userLoginBox.removeAll();
            _instance._userLoginBox.put(user);
            _instance._userAuthorizationToken = DEFAULT_USER_TOKEN;
            _instance._userAuthorizationExpirationTime = null;
            _instance._loggedIn = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the last login attempt succeeded.
     * @return true if the last login was successful.
     */
    public boolean getLoginSuccess() {
        try {
            getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(_instance._successfulLogin);
    }

    /**
     * Stores the result of a login attempt, both in memory and in local storage.
     * @param success true if successful
     */
    public void setLoginSuccess(boolean success) {

        try {
            getInstance();
            UserLogin user = _instance._userLoginQuery.find().get(0);
            user.loginSuccess = success;
            _instance._userLoginBox.put(user);
            _instance._successfulLogin = success;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Given String, ownerWiFiStationList, that may be empty or a comma separated list of stations
     * in the form: [siteName1,siteName2], this method parses the list and sets it into the
     * _ownerWiFiStationsList.
     * @param ownerWiFiStationsList possibly empty String representing a list of station names delimited by
     *                              opening bracket "[", closing bracket "]" and comma delimiters
     */
    private void parseOwnerWiFiStationsList(String ownerWiFiStationsList) {

        synchronized(_instance._accessOwnerWiFiStationsListLock) {
            if (!OpConnectApplication.isRelease)
                Log.d(TAG, "parseOwnerWiFiStationsList, ownerWiFiStationList: " + ownerWiFiStationsList);
            _instance._ownerWiFiStationsList.clear();
            if (ownerWiFiStationsList != null && !ownerWiFiStationsList.isEmpty()) {
                int start = ownerWiFiStationsList.indexOf("[");
                int end = ownerWiFiStationsList.indexOf("]");
                // Same bracket rule as parseAccessList. "[a,b]" yields "a" and "b", and "[]"
                // leaves the list empty. A name that contains ',' or ']' does not survive a save
                // followed by a parse.
                if (start != -1 && end != -1 && (++start < end)) {
                    ownerWiFiStationsList = ownerWiFiStationsList.substring(start, end);
                    String[] sites = ownerWiFiStationsList.split(",");
                    _instance._ownerWiFiStationsList.addAll(Arrays.asList(sites));
                }
            }
        }
    }

    /**
     * Removes a station from the owner WiFi station list and from the excluded list, then
     * persists the updated list.
     * @param stationName the station name to remove
     */
    public void removeStationFromOwnerWiFiStationList(String stationName) {
        getInstance();
        SelectChargingStationFragment.removeStationFromExcludedList(stationName);
        synchronized(_accessOwnerWiFiStationsListLock) {
            if (!OpConnectApplication.isRelease)
                Log.d(TAG, "removeStationFromOwnerWiFiStationList, stationName: " + stationName);
            _instance._ownerWiFiStationsList.remove(stationName);
            // A copy is passed because saveOwnerWiFiStationsList clears _ownerWiFiStationsList
            // before adding from its argument. Passing the live list would leave it empty.
            saveOwnerWiFiStationsList(new ArrayList<>(_instance._ownerWiFiStationsList));
        }
    }

    /**
     * Converts given Collection to a bracketed, comma separated String and stores it so
     * that the set can be rendered persistent for later access upon device start and login.
     * _ownerWiFiStationsListIsSet is also set.
     * @param ownerWiFiStationsList Collection containing the specific WiFi station names.
     */
    public void saveOwnerWiFiStationsList(Collection<String> ownerWiFiStationsList) {
        getInstance();
        synchronized(_accessOwnerWiFiStationsListLock) {
            if (!OpConnectApplication.isRelease)
                Log.d(TAG, "saveOwnerWiFiStationsList, stations: " + ownerWiFiStationsList);
            StringBuilder list = new StringBuilder();
            list.append('[');
            int j = 0;
            // The separator is added after every name except the last. For example, "a" and "b"
            // give "[a,b]", and an empty collection gives "[]".
            int lim = ownerWiFiStationsList.size();
            for (String m : ownerWiFiStationsList) {
                ++j;
                list.append(m);
                if (j < lim)
                    list.append(',');
            }
            list.append(']');
            String ownerWiFiStationsListString = list.toString();
            UserLogin user = _instance._userLoginQuery.find().get(0);
            user.ownerWiFiStationsList = ownerWiFiStationsListString;
            user.ownerWiFiStationsListIsSet = true;
            _instance._userLoginBox.put(user);
            _instance._ownerWiFiStationsList.clear();
            _instance._ownerWiFiStationsList.addAll(ownerWiFiStationsList);
            _instance._ownerWiFiStationsListIsSet = true;
        }
    }

    /**
     * Returns whether the owner WiFi station list has been set.
     * @return true if the owner WiFi station list is set.
     */
    public boolean isOwnerWiFiStationsListSet() {
        getInstance();
        return(_instance._ownerWiFiStationsListIsSet);
    }

    /**
     * Returns the list of WiFi sites by name. Caller must check to ensure list is valid.
     * @return list of WiFi sites by name.
     */
    public List<String> getOwnerWiFiStationList() {
        getInstance();
        List<String> ownerWiFiStationList = null;
        synchronized(_accessOwnerWiFiStationsListLock) {
            ownerWiFiStationList = new ArrayList<>(_instance._ownerWiFiStationsList);
        }
        return(ownerWiFiStationList);
    }

    /**
     * Returns true if we have positive login success and this user is of Fleet Manager\Enterprise Administrator role.
     * @return true if we have positive login success and this user is of Fleet Manager\Enterprise Administrator role.
     */
    public boolean userIsFleetManagerRole(){

        getInstance();
        // Ensures user is logged in and if we are remembering user,
        // user must have successfully logged in previously.
        // Ensures user is of ENTERPRISE_USER (9) or ENTERPRISE_ADMINISTRATOR (12) role of the FLEET_OPERATOR (4) company.
        return ( (_instance._loggedIn || (_instance._rememberMe && _instance._successfulLogin)) &&
                ( _instance._userRole == ENTERPRISE_USER || _instance._userRole == ENTERPRISE_ADMINISTRATOR) &&
                _instance._companyId > 0 && _instance._companyType == FLEET_OPERATOR );
    }

    /**
     * Returns true if we have positive login success and this user is a staff member of
     * company 3 with one of the following roles:
     * <ul>
     *     <li>{@code OPCONNECT_TECHNICALSUPPORT} with UserRole = 13</li>
     *     <li>{@code OPCONNECT_MANAGEMENT} with UserRole = 14</li>
     *     <li>{@code OPCONNECT_ADMINISTRATOR} with UserRole = 15</li>
     * </ul>
     * @return true if we have positive login success and this user is a staff member.
     */
    public boolean userIsOpConnectCompanyRole() {
        getInstance();
        // Uses the same login condition as userIsFleetManagerRole. The role must also be one of
        // the three staff roles, with company id 3.
        return ( (_instance._loggedIn || (_instance._rememberMe && _instance._successfulLogin)) &&
                (_instance._companyId == 3 &&
                        (_instance._userRole == OPCONNECT_ADMINISTRATOR || _instance._userRole == OPCONNECT_MANAGEMENT || _instance._userRole == OPCONNECT_TECHNICALSUPPORT)));
    }

    /**
     * Status of a particular charge session authorization request.
     */
    public enum SessionStatus {
        EMPTY, PENDING, APPROVED, DENIED, EXPIRED, CANCELED
    }

    /**
     * This Runnable method maintains the authorization tokens. For both cases (user and
     * generic), the expire time is compared to the current time. If the token is empty,
     * missing an expire time or stale, the thread that updates that token is launched as
     * required. (If it is already running, nothing happens.)
     *
     * At the end of each pass, the thread sleeps for one second while a token request is
     * pending and for a minute otherwise, then checks the token expiration status again.
     * A token request that has been pending for more than a minute is considered timed out
     * so that it can be retried.
     *
     * If a user token request is already running when a generic token is needed, the
     * generic request is deferred for one second.
     */
    private final Runnable maintainAuthorizationTokens = new Runnable() {

        @Override
        public void run() {

            try {

                // shutdown ends the loop, but the change is seen only after the current sleep,
                // which can last up to ONE_MINUTE.
                while (_instance._tokenCheckRunning) {

                    long currentTime = new Date().getTime();
                    // Passes repeat after MINIMUM_DELAY while a request is pending. With no
                    // pending request, the delay is raised to ONE_MINUTE below.
                    long delay = MINIMUM_DELAY;

                    //  Check whether a new user token is needed.
                    String email = _instance.getEmail();
                    String password = _instance.getPassword();
                    if (!email.isEmpty() && !password.isEmpty() &&
                            (
                                    _instance._userAuthorizationToken.equalsIgnoreCase(DEFAULT_USER_TOKEN) ||
                                    _instance._userAuthorizationExpirationTime == null ||
                                    _instance._userAuthorizationExpirationTime.getTime() < currentTime)
                            &&
                            (_instance._loggedIn || _instance._rememberMe)
                    ) {
                        if (!OpConnectApplication.isRelease && !_instance._isUserAuthThreadRunning) {
                            if (_instance._userAuthorizationToken.equalsIgnoreCase(DEFAULT_USER_TOKEN))
                                Log.d(TAG2, "Need User Token due to empty token value");
                            else if (_instance._userAuthorizationExpirationTime == null)
                                Log.d(TAG2, "Need User Token due to empty time value");
                            else
                                Log.d(TAG2, "Need User Token due to stale token time value");
                        }
                        if (!_instance._isUserAuthThreadRunning) {
                            _instance._isUserAuthThreadRunning = true;
                            _instance._userAuthSentTime = new Date().getTime();
                            Thread ot = new Thread(null, getUserAuthorizationToken, "UserToken");
                            ot.start();
                        }
                    }

                    //  Check whether a new generic token is needed.
                    if (_instance._genericAuthorizationToken.equalsIgnoreCase(DEFAULT_GENERIC_TOKEN) ||
                        _instance._genericAuthorizationExpirationTime == null ||
                        _instance._genericAuthorizationExpirationTime.getTime() < currentTime) {
                        if (!OpConnectApplication.isRelease && !_isGenericAuthThreadRunning) {
                            if (_instance._genericAuthorizationToken.equalsIgnoreCase(DEFAULT_GENERIC_TOKEN))
                                Log.d(TAG2, "Need Generic Token due to empty token value");
                            else if (_instance._genericAuthorizationExpirationTime == null)
                                Log.d(TAG2, "Need Generic Token due to empty time value");
                            else
                                Log.d(TAG2, "Need Generic Token due to stale token time value");
                        }
                        if (!_instance._isGenericAuthThreadRunning) {
                            _instance._isGenericAuthThreadRunning = true;
                            _instance._genericAuthSentTime = new Date().getTime();
                            // When a user request is already running, the generic request starts
                            // one second later.
                            if (_instance._isUserAuthThreadRunning) {
                                try {
                                    TimeCounter.sleepCounter(MINIMUM_DELAY);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Thread ot = new Thread(null, getGenericAuthorizationToken, "GenericToken");
                            ot.start();
                        }
                    }

                    if (!_instance._isUserAuthThreadRunning && !_instance._isGenericAuthThreadRunning) {
                        delay = ONE_MINUTE;
                    }

                    // Wait briefly while a token request is pending, otherwise for a minute
                    try {
                        TimeCounter.sleepCounter(delay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (_instance._isUserAuthThreadRunning) {
                        // A request flag that has been set for more than ONE_MINUTE is cleared so
                        // the next pass can start a new request. The old request thread is not
                        // stopped, and it clears the same flag when it finishes.
                        if ((currentTime - _instance._userAuthSentTime) > ONE_MINUTE) {
                            if (!OpConnectApplication.isRelease)
                                Log.d(TAG2, "User Token timeout, retry");
                            _instance._isUserAuthThreadRunning = false;
                        }
                    }
                    if (_instance._isGenericAuthThreadRunning) {
                        if ((currentTime - _instance._genericAuthSentTime) > ONE_MINUTE) {
                            if (!OpConnectApplication.isRelease)
                                Log.d(TAG2, "Generic Token timeout, retry");
                            _instance._isGenericAuthThreadRunning = false;
                        }
                    }
                }

                if (!OpConnectApplication.isRelease)
                    Log.d(TAG, "Terminating Token Monitor Thread");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * This Runnable method gets the current generic authorization token that is used
     * for communication with the back end so long as a different method of authorization
     * is not employed.
     */
    private final Runnable getGenericAuthorizationToken = () -> {

        Call<SessionResponse> call = OpconnectApi.getOpconnectClient()
                .session();
        try {

            Response<SessionResponse> response = call.execute();
            int status = response.code();
            SessionResponse authResponse = response.body();
            if (!OpConnectApplication.isRelease)
                Log.d(TAG2, "getGenericAuthToken status -->" + status);

            if (status == 200) {
                _instance._genericAuthorizationToken = authResponse.authToken;
                // The generic token counts as stale after GENERIC_AUTHORIZATION_STALE (29 min).
                _instance._genericAuthorizationExpirationTime = new Date(new Date().getTime() + GENERIC_AUTHORIZATION_STALE);

                if (!OpConnectApplication.isRelease)
                    Log.d(TAG2, "generic token received, expire: " + _instance._genericAuthorizationExpirationTime);
            }
            // The flag is cleared for any status, so a non-200 reply is retried on a later pass.
            // The old token and expiration are kept.
            _instance._isGenericAuthThreadRunning = false;

        } catch (Exception e) {
            if (!OpConnectApplication.isRelease)
                Log.d(TAG2, "getGenericAuthToken failure: " + e.getLocalizedMessage());
            _instance._isGenericAuthThreadRunning = false;
        }
    };

    /**
     * This Runnable Thread gets the current user authorization token and some other
     * miscellaneous information such as the company id and role that is used to
     * determine functional characteristics of this application. This method relies
     * on the user credentials held by this service.
     */
    private final Runnable getUserAuthorizationToken = () -> {

        String email = _instance.getEmail().trim();
        String password = _instance.getPassword().trim();
        // The credentials and login state are checked again because they may have changed since
        // the monitor started this thread.
        if (!(email.isEmpty() || password.isEmpty()) &&
                (_instance._loggedIn || _instance._rememberMe)) {
            LoginRequest loginRequest = new LoginRequest(email, password);
            Call<SessionResponse> call = OpconnectApi.getOpconnectClient()
                    .loginSession(loginRequest);
            try {
                Response<SessionResponse> response = call.execute();
                int status = response.code();
                SessionResponse authResponse = response.body();
                if (!OpConnectApplication.isRelease)
                    Log.d(TAG2, "getUserAuthToken status -->" + status);

                if (status == 200) {
                    // receiveLoginResponse stores the token and company data only when
                    // authorizationCode is 1. Any other code only marks the stored login as
                    // unsuccessful.
                    _instance.receiveLoginResponse(status, authResponse);
                    if (authResponse.authorizationCode == 1 && !OpConnectApplication.isRelease) {
                        Log.d(TAG2, "user token received, expire: " + _instance._userAuthorizationExpirationTime);
                    }
                    // This exact combination of response values clears the in-memory credentials.
                    // The monitor needs a non-empty email and password, so it stops retrying the
                    // login. The stored row is not changed here.
                    if (authResponse.authToken == null &&
                            authResponse.authorizationCode == 2 &&
                            authResponse.companyId == 0 &&
                            authResponse.companyType == 0 &&
                            authResponse.userRole == 0) {
                        _instance._email = "";
                        _instance._password = "";
                    }
                } else {
                    // Any status of 400 or above except 404 clears the in-memory credentials and
                    // Remember Me, which stops further automatic logins. It also sets
                    // _haveLoginRequest. A 404 or a non-200 status below 400 leaves the
                    // credentials, so the monitor tries again.
                    if (status >= 400) {
                        if (status != 404)
                            _instance.userInterfaceLoginRequest("", "", false);
                    }
                }
                _instance._isUserAuthThreadRunning = false;
            } catch (Exception e) {
                if (!OpConnectApplication.isRelease)
                    Log.d(TAG2, "getUserAuthToken failure: " + e.getLocalizedMessage());
                _instance._isUserAuthThreadRunning = false;
            }
        }
    };

    public static final int DISPLAY_ENGLISH = 1;
    public static final int DISPLAY_FRENCH = 2;
    public static final int DISPLAY_SPANISH = 3;
}
