/*
 * Describes the StationConfigItems entity to ObjectBox: its name, entity id 7, Java class, cursor
 * factory, id getter, and the six stored properties id, stationId, configId, key, value and
 * status. All of these are static constants built once when the class loads. The EntityInfo
 * methods return those constants, and the Property fields can also be used to build queries on
 * this entity.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class StationConfigItems_ implements EntityInfo<StationConfigItems> {

public static final String __ENTITY_NAME = "StationConfigItems";

public static final int __ENTITY_ID = 7;

public static final String __DB_NAME = "StationConfigItems";

@SuppressWarnings("unchecked")
public static final Class<StationConfigItems> __ENTITY_CLASS = StationConfigItems.class;

@SuppressWarnings("unchecked")
public static final CursorFactory<StationConfigItems> __CURSOR_FACTORY = new StationConfigItemsCursor.Factory();

@Internal
static final StationConfigItemsIdGetter __ID_GETTER = new StationConfigItemsIdGetter();

/**
 * This must be declared before the Property fields. Static initializers run top to bottom, so a
 * property declared earlier would receive a null owner.
 */
public static final StationConfigItems_ __INSTANCE = new StationConfigItems_();

/**
 * Each Property takes its owner, its position in __ALL_PROPERTIES, its property id, its Java type
 * and its name. Only id passes true, which marks it as the key, and repeats its database name.
 */
public static final io.objectbox.Property<StationConfigItems> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

public static final io.objectbox.Property<StationConfigItems> stationId = new io.objectbox.Property<>(__INSTANCE, 1, 2, int.class, "stationId");

public static final io.objectbox.Property<StationConfigItems> configId = new io.objectbox.Property<>(__INSTANCE, 2, 3, int.class, "configId");

public static final io.objectbox.Property<StationConfigItems> key = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "key");

public static final io.objectbox.Property<StationConfigItems> value = new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "value");

public static final io.objectbox.Property<StationConfigItems> status = new io.objectbox.Property<>(__INSTANCE, 5, 6, int.class, "status");

/**
 * The order matches the ordinal given to each Property, 0 through 5, so a new property goes at the
 * next ordinal.
 */
@SuppressWarnings("unchecked")
public static final io.objectbox.Property<StationConfigItems>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
id,
stationId,
configId,
key,
value,
status
};

public static final io.objectbox.Property<StationConfigItems> __ID_PROPERTY = id;

@Override
public String getEntityName() {
    return __ENTITY_NAME;
}

@Override
public int getEntityId() {
    // Returns the literal 7, which must stay equal to __ENTITY_ID.
    return 7;
}

@SuppressWarnings("unchecked")
@Override
public Class<StationConfigItems> getEntityClass() {
    return __ENTITY_CLASS;
}

@Override
public String getDbName() {
    return __DB_NAME;
}

@Override
public io.objectbox.internal.CursorFactory<StationConfigItems> getCursorFactory() {
    return __CURSOR_FACTORY;
}

@Override
public io.objectbox.Property<StationConfigItems> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public io.objectbox.Property<StationConfigItems>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public IdGetter<StationConfigItems> getIdGetter() {
    return __ID_GETTER;
}

@Internal
static final class StationConfigItemsIdGetter implements IdGetter<StationConfigItems> {
    @Override
    public long getId(StationConfigItems object) {
        // Reads the public field directly, so a fresh object reports 0, the Java default for long.
        return object.id;
    }
}

}
