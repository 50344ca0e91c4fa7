/*
 * Describes the UserStations entity to ObjectBox: entity id 10, its class, the cursor factory, an
 * id getter and eight Property constants. UserStationsCursor reads the property ids from these
 * constants at class load. The EntityInfo methods return these fields or literals equal to them.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class UserStations_ implements EntityInfo<UserStations> {

public static final String __DB_NAME = "UserStations";

public static final int __ENTITY_ID = 10;

public static final String __ENTITY_NAME = "UserStations";

public static final Class<UserStations> __ENTITY_CLASS = UserStations.class;

public static final CursorFactory<UserStations> __CURSOR_FACTORY = new UserStationsCursor.Factory();

@Internal
static final UserStationsIdGetter __ID_GETTER = new UserStationsIdGetter();

/**
 * This must come before the Property constants, which take it as their owner while static
 * initializers run in order.
 */
public final static UserStations_ __INSTANCE = new UserStations_();

/**
 * The arguments are owner, ordinal, property id, type and name. Ordinals 0 to 7 follow the order
 * of __ALL_PROPERTIES, and only id is marked as the key.
 */
public final static Property<UserStations> id = new Property<UserStations>(__INSTANCE, 0, 1, long.class, "id", true, "id");

public final static Property<UserStations> stationId = new Property<UserStations>(__INSTANCE, 1, 2, int.class, "stationId");

public final static Property<UserStations> name = new Property<UserStations>(__INSTANCE, 2, 3, String.class, "name");

public final static Property<UserStations> location = new Property<UserStations>(__INSTANCE, 3, 4, String.class, "location");

public final static Property<UserStations> state = new Property<UserStations>(__INSTANCE, 4, 5, int.class, "state");

public final static Property<UserStations> unackSize = new Property<UserStations>(__INSTANCE, 5, 6, int.class, "unackSize");

/**
 * Typed long to match UserStations.lastReceived, while stationId, state and unackSize are int.
 */
public final static Property<UserStations> lastReceived = new Property<UserStations>(__INSTANCE, 6, 7, long.class, "lastReceived");

public final static Property<UserStations> macAddress = new Property<UserStations>(__INSTANCE, 7, 8, String.class, "macAddress");

/**
 * getAllProperties returns this array itself, so every caller sees the same instance.
 */
@SuppressWarnings("unchecked")
public final static Property<UserStations>[] __ALL_PROPERTIES = new Property[]{
id,
stationId,
name,
location,
state,
unackSize,
lastReceived,
macAddress
};

public final static Property<UserStations> __ID_PROPERTY = id;

@Override
public String getEntityName() {
    return "UserStations";
}

@Override
public int getEntityId() {
    // The literal 10 must stay equal to __ENTITY_ID.
    return 10;
}

@Override
public Class<UserStations> getEntityClass() {
    return UserStations.class;
}

@Override
public String getDbName() {
    return "UserStations";
}

@Override
public CursorFactory<UserStations> getCursorFactory() {
    return __CURSOR_FACTORY;
}

@Override
public Property<UserStations> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public Property<UserStations>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public IdGetter<UserStations> getIdGetter() {
    return __ID_GETTER;
}

@Internal
static final class UserStationsIdGetter implements IdGetter<UserStations> {
    @Override
    public long getId(UserStations object) {
        // Reads the public id, which is 0 until the first put assigns one.
        return object.id;
    }
}

}
