/*
 * Describes the UserLogin entity to ObjectBox: entity id 5, its class, the cursor factory, an id
 * getter and fifteen Property constants, one for the id and one for each stored field.
 * UserLoginCursor reads each constant's property id when it loads. The EntityInfo methods return
 * these constants or literals equal to them, so every cursor shares the same metadata objects.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class UserLogin_ implements EntityInfo<UserLogin> {

public static final String __DB_NAME = "UserLogin";

public static final int __ENTITY_ID = 5;

public static final String __ENTITY_NAME = "UserLogin";

public static final Class<UserLogin> __ENTITY_CLASS = UserLogin.class;

public static final CursorFactory<UserLogin> __CURSOR_FACTORY = new UserLoginCursor.Factory();

@Internal
static final UserLoginIdGetter __ID_GETTER = new UserLoginIdGetter();

/**
 * This is created before the Property constants because static initializers run top to bottom and
 * each Property takes this instance as its owner.
 */
public final static UserLogin_ __INSTANCE = new UserLogin_();

/**
 * The arguments are owner, ordinal, property id, Java type and name. In this file the ordinal is
 * always one less than the property id; for example, loginEmail has ordinal 1 and id 2. Only this
 * constant is flagged as the key.
 */
public final static Property<UserLogin> id = new Property<UserLogin>(__INSTANCE, 0, 1, long.class, "id", true, "id");

public final static Property<UserLogin> loginEmail = new Property<UserLogin>(__INSTANCE, 1, 2, String.class, "loginEmail");

public final static Property<UserLogin> loginPassword = new Property<UserLogin>(__INSTANCE, 2, 3, String.class, "loginPassword");

public final static Property<UserLogin> rememberMe = new Property<UserLogin>(__INSTANCE, 3, 4, boolean.class, "rememberMe");

public final static Property<UserLogin> loginSuccess = new Property<UserLogin>(__INSTANCE, 4, 5, boolean.class, "loginSuccess");

public final static Property<UserLogin> userId = new Property<UserLogin>(__INSTANCE, 5, 6, int.class, "userId");

public final static Property<UserLogin> accessList = new Property<UserLogin>(__INSTANCE, 6, 7, String.class, "accessList");

public final static Property<UserLogin> ownerWiFiStationsList = new Property<UserLogin>(__INSTANCE, 7, 8, String.class, "ownerWiFiStationsList");

public final static Property<UserLogin> ownerWiFiStationsListIsSet = new Property<UserLogin>(__INSTANCE, 8, 9, boolean.class, "ownerWiFiStationsListIsSet");

public final static Property<UserLogin> languageDisplay = new Property<UserLogin>(__INSTANCE, 9, 10, int.class, "languageDisplay");

public final static Property<UserLogin> userRole = new Property<UserLogin>(__INSTANCE, 10, 11, int.class, "userRole");

public final static Property<UserLogin> companyId = new Property<UserLogin>(__INSTANCE, 11, 12, int.class, "companyId");

public final static Property<UserLogin> companyType = new Property<UserLogin>(__INSTANCE, 12, 13, int.class, "companyType");

public final static Property<UserLogin> firstName = new Property<UserLogin>(__INSTANCE, 13, 14, String.class, "firstName");

public final static Property<UserLogin> companyName = new Property<UserLogin>(__INSTANCE, 14, 15, String.class, "companyName");

/**
 * Listed in ordinal order, 0 to 14. getAllProperties returns this same array, not a copy, so every
 * caller shares it.
 */
@SuppressWarnings("unchecked")
public final static Property<UserLogin>[] __ALL_PROPERTIES = new Property[]{
id,
loginEmail,
loginPassword,
rememberMe,
loginSuccess,
userId,
accessList,
ownerWiFiStationsList,
ownerWiFiStationsListIsSet,
languageDisplay,
userRole,
companyId,
companyType,
firstName,
companyName
};

public final static Property<UserLogin> __ID_PROPERTY = id;

@Override
public String getEntityName() {
    return "UserLogin";
}

@Override
public int getEntityId() {
    // The literal 5 must stay equal to __ENTITY_ID.
    return 5;
}

@Override
public Class<UserLogin> getEntityClass() {
    return UserLogin.class;
}

@Override
public String getDbName() {
    return "UserLogin";
}

@Override
public CursorFactory<UserLogin> getCursorFactory() {
    return __CURSOR_FACTORY;
}

@Override
public Property<UserLogin> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public Property<UserLogin>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public IdGetter<UserLogin> getIdGetter() {
    return __ID_GETTER;
}

@Internal
static final class UserLoginIdGetter implements IdGetter<UserLogin> {
    @Override
    public long getId(UserLogin object) {
        // Reads the public id, which is 0 until a put writes the assigned id back.
        return object.id;
    }
}

}
