/*
 * Keeps three lists of user names for the owner's station: users granted access, users requesting
 * access and blocked users. It syncs them with the back office through the OpconnectApi client.
 * The first instance created becomes the shared _instance, and every public method works through
 * _instance's state. Local edits move a name between lists and set _accessChanged. updateUserList
 * uploads the granted and blocked lists, and an HTTP 200 reply starts a download that rebuilds the
 * granted and requesting lists and notifies the registered IOnChangedUserList. _updateInProgress
 * and _editInProgress keep a second download or upload from starting while one is pending.
 */
package com.alvonix.manager;

import android.util.Log;

import com.alvonix.api.OpconnectApi;
import com.alvonix.api.request.GrantAccessRequest;
import com.alvonix.api.response.AccessListResponse;
import com.alvonix.manager.interfaces.IOnChangedUserList;
import com.alvonix.opconnect.BackOfficeReachableStatusChangeService;
import com.alvonix.opconnect.OpConnectApplication;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OwnerUserManager {
    /**
     * Set once by getInstance() to the first instance created and never cleared in this class.
     */
    private static OwnerUserManager _instance;

    /**
     * Names in these lists are compared case-insensitively by foundOnList and removeItem, and the
     * edit methods take a name out of the other lists when it enters one; for example, blockUser
     * removes it from the granted and requesting lists.
     */
    private ArrayList<String>   _myUserList;
    private ArrayList<String>   _requestingUserList;
    /**
     * Set when the requesting list gains a name or is reloaded, and cleared only after the UI
     * callback has been told, so it stays set while no fragment is registered.
     */
    private boolean             _requestingUserChanged;
    private ArrayList<String>   _blockedUserList;
    private UserAccountService  _accountService;
    /**
     * Marks changes to the granted or blocked lists that have not been uploaded or shown yet; it
     * gates both refresh() and updateUserList().
     */
    private boolean             _accessChanged;
    private boolean             _updateInProgress;
    private boolean             _editInProgress;
    private IOnChangedUserList  _uiFragment;


    /**
     * Only the first instance gets real lists and the account service; on later instances these
     * fields stay null or unset, and every method reads through _instance instead.
     */
    public OwnerUserManager() {
        _myUserList = null;
        _requestingUserList = null;
        _requestingUserChanged = false;
        _blockedUserList = null;
        _accessChanged = false;
        _uiFragment = null;
        getInstance();
    }

    /**
     * Returns nothing: it initialises the lists, account service and progress flags on this object
     * and publishes it as _instance only when no instance exists yet, so repeated calls change
     * nothing.
     */
    private synchronized void getInstance() {
        if (_instance == null) {
            _myUserList = new ArrayList<>();
            _requestingUserList = new ArrayList<>();
            _requestingUserChanged = false;
            _blockedUserList = new ArrayList<>();
            _uiFragment = null;
            _accountService = new UserAccountService();
            _updateInProgress = false;
            _editInProgress = false;
            _instance = this;
        }
    }


    /**
     * Replaces any earlier UI callback and always starts a download, so the newly registered
     * screen receives current lists.
     */
    public void registerForChanges(IOnChangedUserList uiFragment) {
        getInstance();
        _instance._uiFragment = uiFragment;
        refreshUserAccessList();
    }

    /**
     * The thread only enqueues the asynchronous Retrofit call; _updateInProgress stays set until
     * onResponse or onFailure clears it, so calls made in between are ignored.
     */
    private void refreshUserAccessList() {
        if (!_instance._updateInProgress) {
            _instance._updateInProgress = true;
            (new Thread(null, getUserAccessList, "HomeUsers")).start();
        }
    }

    /**
     * Like registerForChanges, but it downloads only when _accessChanged is set.
     */
    public void refresh(IOnChangedUserList uiFragment) {
        getInstance();
        _instance._uiFragment = uiFragment;
        if (_instance._accessChanged) {
            refreshUserAccessList();
        }
    }

    /**
     * Uploads only when there are unsent changes and no upload is pending; the upload's callbacks
     * clear _editInProgress.
     */
    public void updateUserList() {
        getInstance();
        if (_instance._accessChanged && !_instance._editInProgress) {
            _instance._editInProgress = true;
            (new Thread(null, updateUserAccessList, "upHomeUsers")).start();
        }
    }

    private final Runnable  getUserAccessList = () -> {
        String authorization = _instance._accountService.getUserAuthorization();
        OpconnectApi.getOpconnectClient().StationAccessList(authorization).enqueue(
                new Callback<AccessListResponse>() {
                    @Override
                    public void onResponse(Call<AccessListResponse> call, Response<AccessListResponse> response) {
                        int status = response.code();
                        if (!OpConnectApplication.isRelease) {
                            Log.d("reloadAccessList", "status -->" + status);
                        }
                        // On HTTP 200 the granted and requesting lists are rebuilt from scratch
                        // while the blocked list is kept, though addUser drops any granted name
                        // from it. Allowed names are added first, so addRequestingUser skips a
                        // name that is also granted.
                        if (status == HttpURLConnection.HTTP_OK) {
                            AccessListResponse dtoData = response.body();
                            _instance._myUserList.clear();
                            _instance._requestingUserList.clear();
                            _instance._accessChanged = true;
                            _instance._requestingUserChanged = true;
                            for (Object dto : dtoData.AllowedAccess)
                                _instance.addUser((String) dto);
                            for (Object dto : dtoData.RequestingAccess)
                                _instance.addRequestingUser((String) dto);
                        }
                        // The UI is told only when a fragment is registered; otherwise the
                        // requesting flag stays set until a later response finds one.
                        if (_instance._accessChanged) {
                            if (_instance._uiFragment != null) {
                                _instance._uiFragment.userAccessListChanged();
                                _instance._accessChanged = false;
                            }
                        }
                        if (_instance._requestingUserChanged) {
                            if (_instance._uiFragment != null) {
                                _instance._uiFragment.requestedUserListChanged();
                                _instance._requestingUserChanged = false;
                            }
                        }
                        // Cleared on every response, whatever the status, so refresh() will not
                        // download again until another edit sets it.
                        _instance._accessChanged = false;
                        _instance._updateInProgress = false;
                    }

                    @Override
                    public void onFailure(Call<AccessListResponse> call, Throwable t) {
                        // Only connection and host-lookup failures mark the back office
                        // unreachable, and the change is broadcast only on the
                        // reachable-to-unreachable transition; other failures just end the
                        // download.
                        if (t instanceof ConnectException || t instanceof UnknownHostException) {
                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                OpConnectApplication.setBackOfficeIsReachable(false);
                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                            }
                        }
                        _instance._updateInProgress = false;
                    }
                });

    };

    /**
     * Sends the current granted and blocked lists as a GrantAccessRequest; only the response
     * status is used, not its Integer body.
     */
    private final Runnable updateUserAccessList = () -> {
        String authorization = _instance._accountService.getUserAuthorization();

        GrantAccessRequest requestDto = new GrantAccessRequest(
                _instance._myUserList, _instance._blockedUserList);
        OpconnectApi.getOpconnectClient().StationGrantAccess(
                authorization, requestDto).enqueue(
                new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        int status = response.code();
                        if (!OpConnectApplication.isRelease) {
                            Log.d("updateAccessList", "status -->" + status);
                        }
                        // A successful upload re-downloads the lists, which clears _accessChanged;
                        // if a download is already pending, refreshUserAccessList ignores this
                        // request.
                        if (status == HttpURLConnection.HTTP_OK) {
                            refreshUserAccessList();
                        }
                        _instance._editInProgress = false;
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        if (t instanceof ConnectException || t instanceof UnknownHostException) {
                            if (OpConnectApplication.getBackOfficeIsReachable()) {
                                OpConnectApplication.setBackOfficeIsReachable(false);
                                BackOfficeReachableStatusChangeService.emitBackOfficeChange();
                            }
                        }
                        _instance._editInProgress = false;
                    }
                });
    };

    /**
     * Case-insensitive membership test; for example, "Bob@x" matches "bob@X".
     */
    private boolean foundOnList(ArrayList<String> list, String user) {
        for (String item : list) {
            if (item.equalsIgnoreCase(user))
                return true;
        }
        return false;
    }

    /**
     * Removes at most one entry, and because the loop does not stop at a match, the last match is
     * the one removed: with ["a", "A"] and item "a", index 1 goes. A missing item leaves the list
     * unchanged.
     */
    private void removeItem(ArrayList<String> list, String item) {
        int index = -1;
        for (int i=0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(item))
                index = i;
        }
        if (index != -1)
            list.remove(index);
    }

    /**
     * Grants access: it adds the user if not already granted, takes the name off the requesting
     * list (telling the UI at once) and off the blocked list. Only a new grant or an unblock sets
     * _accessChanged; removing a request alone does not.
     */
    public void addUser(String user) {
        boolean accessAdded = false;
        boolean requestChanged = false;
        boolean blockChanged = false;
        getInstance();
        if (!foundOnList(_instance._myUserList, user)) {
            accessAdded = true;
            _instance._myUserList.add(user); }
        if (foundOnList(_instance._requestingUserList, user)) {
            requestChanged = true;
            removeItem(_instance._requestingUserList, user);
            if (_instance._uiFragment != null) {
                _instance._uiFragment.requestedUserListChanged(); } }
        if (foundOnList(_instance._blockedUserList, user)) {
            blockChanged = true;
            removeItem(_instance._blockedUserList, user); }
        _instance._accessChanged |= accessAdded || blockChanged;
    }

    public void removeUser(String user) {
        boolean accessRemoved = false;
        boolean requestChanged = false;
        boolean blockChanged = false;
        getInstance();
        // ArrayList.remove(Object) uses equals, so this match is case-sensitive and removes the
        // first equal entry, unlike removeItem; its boolean result feeds _accessChanged.
        accessRemoved = _instance._myUserList.remove(user);
        if (foundOnList(_instance._requestingUserList, user)) {
            requestChanged = true;
            removeItem(_instance._requestingUserList, user);
            if (_instance._uiFragment != null) {
                _instance._uiFragment.requestedUserListChanged(); } }
        if (foundOnList(_instance._blockedUserList, user)) {
            blockChanged = true;
            removeItem(_instance._blockedUserList, user); }
        _instance._accessChanged |= accessRemoved || blockChanged;
    }

    /**
     * Renames a granted user by removing the old name case-insensitively, then adding the new one
     * if it is absent. For example, "ann@x" to "ANN@X" removes and re-adds the name and sets
     * _accessChanged; if the old name is missing and the new one is already granted, nothing
     * changes.
     */
    public void changeUser(String originalUserName, String newUserName) {
        boolean accessAdded = false;
        boolean requestChanged = false;
        boolean blockChanged = false;
        getInstance();
        removeItem(_instance._myUserList, originalUserName);
        if (!foundOnList(_instance._myUserList, newUserName)) {
            accessAdded = true;
            _instance._myUserList.add(newUserName); }
        if (foundOnList(_instance._requestingUserList, newUserName)) {
            requestChanged = true;
            removeItem(_instance._requestingUserList, newUserName);
            if (_instance._uiFragment != null) {
                _instance._uiFragment.requestedUserListChanged(); } }
        if (foundOnList(_instance._blockedUserList, newUserName)) {
            blockChanged = true;
            removeItem(_instance._blockedUserList, newUserName); }
        _instance._accessChanged |= accessAdded || blockChanged;
    }

    /**
     * A name becomes a request only if it is neither granted nor already requesting, which sets
     * _requestingUserChanged but not _accessChanged; only removing the name from the blocked list
     * sets _accessChanged.
     */
    public void addRequestingUser(String user) {
        boolean requestChanged = false;
        boolean blockChanged = false;
        getInstance();
        if (!foundOnList(_instance._myUserList, user)) {
            if (!foundOnList(_instance._requestingUserList, user)) {
                _instance._requestingUserList.add(user);
                _instance._requestingUserChanged = true;
            }
        }
        if (foundOnList(_instance._blockedUserList, user)) {
            blockChanged = true;
            removeItem(_instance._blockedUserList, user); }
        _instance._accessChanged |= requestChanged || blockChanged;
    }

    /**
     * Blocks the user and removes the name from the granted and requesting lists; _accessChanged
     * is set when the name is newly blocked or loses access.
     */
    public void blockUser(String user) {
        boolean requestChanged = false;
        boolean blockChanged = false;
        boolean accessRemoved = false;
        getInstance();
        if (!foundOnList(_instance._blockedUserList, user)) {
            blockChanged = true;
            _instance._blockedUserList.add(user); }
        if (foundOnList(_instance._myUserList, user)) {
            accessRemoved = true;
            removeItem(_instance._myUserList, user); }
        if (foundOnList(_instance._requestingUserList, user)) {
            requestChanged = true;
            removeItem(_instance._requestingUserList, user);
            if (_instance._uiFragment != null) {
                _instance._uiFragment.requestedUserListChanged(); } }
        _instance._accessChanged |= blockChanged || accessRemoved;
    }

    public int getUserListSize() { getInstance(); return _instance._myUserList.size(); }

    /**
     * Builds a new list of granted users without the signed-in account's email (compared
     * case-insensitively), so callers can change it freely.
     */
    public Collection<String> getOtherUserList() {
        getInstance();
        ArrayList<String> userList = new ArrayList<>();
        for (String user : _instance._myUserList) {
            if (!_instance._accountService.getEmail().equalsIgnoreCase(user))
                userList.add(user);
        }
        return userList;
    }

    public int getRequestListSize() { getInstance(); return _instance._requestingUserList.size(); }

    /**
     * Throws IndexOutOfBoundsException when no one is requesting, so check getRequestListSize()
     * first.
     */
    public String getFirstRequestingUser() { getInstance(); return _instance._requestingUserList.get(0);}

    /**
     * Returns the internal list itself, not a copy, so it reflects later reloads and edits.
     */
    public Collection<String> getRequestingUserList() { getInstance(); return _instance._requestingUserList; }

}
