/*
 * Holds the ObjectBox metadata for StationConfigUpdates: entity id 8, the class, the cursor
 * factory, an id getter and four Property constants. StationConfigUpdatesCursor reads the property
 * ids from these constants when it loads. The EntityInfo getters return either these fields or
 * literals equal to them.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class StationConfigUpdates_ implements EntityInfo<StationConfigUpdates> {

public static final String __DB_NAME = "StationConfigUpdates";

public static final int __ENTITY_ID = 8;

public static final String __ENTITY_NAME = "StationConfigUpdates";

public static final Class<StationConfigUpdates> __ENTITY_CLASS = StationConfigUpdates.class;

public static final CursorFactory<StationConfigUpdates> __CURSOR_FACTORY = new StationConfigUpdatesCursor.Factory();

@Internal
static final StationConfigUpdatesIdGetter __ID_GETTER = new StationConfigUpdatesIdGetter();

/**
 * This is created before the Property constants because static initializers run in textual order
 * and each Property takes this instance as its owner.
 */
public final static StationConfigUpdates_ __INSTANCE = new StationConfigUpdates_();

public final static Property<StationConfigUpdates> id = new Property<StationConfigUpdates>(__INSTANCE, 0, 1, long.class, "id", true, "id");

/**
 * Typed long to match StationConfigUpdates.stationId, which the cursor passes as a long value.
 */
public final static Property<StationConfigUpdates> stationId = new Property<StationConfigUpdates>(__INSTANCE, 1, 2, long.class, "stationId");

public final static Property<StationConfigUpdates> configId = new Property<StationConfigUpdates>(__INSTANCE, 2, 3, int.class, "configId");

/**
 * Declared as boolean, while the cursor writes the value as 1 or 0.
 */
public final static Property<StationConfigUpdates> reset = new Property<StationConfigUpdates>(__INSTANCE, 3, 4, boolean.class, "reset");

@SuppressWarnings("unchecked")
public final static Property<StationConfigUpdates>[] __ALL_PROPERTIES = new Property[]{
id,
stationId,
configId,
reset
};

public final static Property<StationConfigUpdates> __ID_PROPERTY = id;

@Override
public String getEntityName() {
    // Returns a literal rather than __ENTITY_NAME, so a rename must change both. The same holds
    // for the id, class and db name getters below.
    return "StationConfigUpdates";
}

@Override
public int getEntityId() {
    return 8;
}

@Override
public Class<StationConfigUpdates> getEntityClass() {
    return StationConfigUpdates.class;
}

@Override
public String getDbName() {
    return "StationConfigUpdates";
}

@Override
public CursorFactory<StationConfigUpdates> getCursorFactory() {
    return __CURSOR_FACTORY;
}

@Override
public Property<StationConfigUpdates> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public Property<StationConfigUpdates>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public IdGetter<StationConfigUpdates> getIdGetter() {
    return __ID_GETTER;
}

@Internal
static final class StationConfigUpdatesIdGetter implements IdGetter<StationConfigUpdates> {
    @Override
    public long getId(StationConfigUpdates object) {
        // Reads the public id, which stays 0 until the first put writes one back.
        return object.id;
    }
}

}
