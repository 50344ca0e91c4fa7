/*
 * Writes UserLogin objects to ObjectBox by splitting the fourteen non-id properties across three
 * native collect calls. The calls are made in a fixed order on the same cursor. Property ids are
 * copied from UserLogin_ at class load, getId defers to UserLogin_'s id getter, and the nested
 * Factory lets the store create this cursor for a transaction.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class UserLoginCursor extends Cursor<UserLogin> {
    private static final UserLogin_.UserLoginIdGetter ID_GETTER = UserLogin_.__ID_GETTER;

    private final static int __ID_loginEmail = UserLogin_.loginEmail.id;
    private final static int __ID_loginPassword = UserLogin_.loginPassword.id;
    private final static int __ID_rememberMe = UserLogin_.rememberMe.id;
    private final static int __ID_loginSuccess = UserLogin_.loginSuccess.id;
    private final static int __ID_userId = UserLogin_.userId.id;
    private final static int __ID_accessList = UserLogin_.accessList.id;
    private final static int __ID_ownerWiFiStationsList = UserLogin_.ownerWiFiStationsList.id;
    private final static int __ID_ownerWiFiStationsListIsSet = UserLogin_.ownerWiFiStationsListIsSet.id;
    private final static int __ID_languageDisplay = UserLogin_.languageDisplay.id;
    private final static int __ID_userRole = UserLogin_.userRole.id;
    private final static int __ID_companyId = UserLogin_.companyId.id;
    private final static int __ID_companyType = UserLogin_.companyType.id;
    private final static int __ID_firstName = UserLogin_.firstName.id;
    private final static int __ID_companyName = UserLogin_.companyName.id;


    public UserLoginCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, UserLogin_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(UserLogin object) {
        return ID_GETTER.getId(object);
    }

    @Override
    public long put(UserLogin entity) {
        String loginEmail = entity.loginEmail;
        // A null string gets property id 0 instead of its real id, so its slot carries no
        // property. Because the fields default to empty text, this only happens when a caller sets
        // null.
        int __id1 = loginEmail != null ? __ID_loginEmail : 0;
        String loginPassword = entity.loginPassword;
        int __id2 = loginPassword != null ? __ID_loginPassword : 0;
        String accessList = entity.accessList;
        int __id7 = accessList != null ? __ID_accessList : 0;
        String ownerWiFiStationsList = entity.ownerWiFiStationsList;
        int __id8 = ownerWiFiStationsList != null ? __ID_ownerWiFiStationsList : 0;
        // The first call is flagged PUT_FLAG_FIRST and opens the record with four strings. It
        // passes 0 as the id because the real id is only supplied on the last call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, loginEmail, __id2, loginPassword, __id7, accessList, __id8, ownerWiFiStationsList);
        String firstName = entity.firstName;
        int __id13 = firstName != null ? __ID_firstName : 0;
        String companyName = entity.companyName;
        int __id14 = companyName != null ? __ID_companyName : 0;
        // The middle call, with flag 0, adds the other two strings, the five int fields and
        // rememberMe as 1 or 0. The 0, null pairs and trailing zeros fill unused slots.
        collect313311(cursor, 0, 0,
                __id13, firstName, __id14, companyName, 0, null, 0, null,
                __ID_userId, entity.userId,
                __ID_languageDisplay, entity.languageDisplay, __ID_userRole, entity.userRole,
                __ID_companyId, entity.companyId, __ID_companyType, entity.companyType,
                __ID_rememberMe, entity.rememberMe ? 1 : 0, 0, 0, 0, 0);
        // The last call passes entity.id, writes the two remaining flags as 1 or 0 and returns the
        // stored id. The three calls must keep this order, since only the first is flagged as the
        // start and only the last carries the id.
        long __id = collect004000(cursor, entity.id, 2,
                __ID_loginSuccess, entity.loginSuccess ? 1 : 0,
                __ID_ownerWiFiStationsListIsSet, entity.ownerWiFiStationsListIsSet ? 1 : 0,
                0, 0, 0, 0);

        // Writing the id back lets a later put of the same object update rather than insert.
        entity.id = __id;
        return __id;
    }


    @Internal
    static final class Factory implements CursorFactory<UserLogin> {
        @Override
        public Cursor<UserLogin> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UserLoginCursor(tx, cursor, boxStore);
        }
    }
}
