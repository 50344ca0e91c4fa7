/*
 * Holds the ObjectBox metadata for LocationData: name, entity ID, seven properties with their
 * ordinals and store IDs, the ID getter and the cursor factory. The EntityInfo methods return
 * these static fields. LocationDataCursor copies the store property IDs from here, so changing one
 * changes which stored property a field is written to. Static fields initialize in textual order:
 * the instance before the properties, and the array and ID property after them.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox generated properties. Can be used for queries.
 */
public final class LocationData_ implements EntityInfo<LocationData> {

    public static final String __DB_NAME = "LocationData";

    /**
     * This entity ID is returned by getEntityId; it is separate from the property IDs below.
     */
    public static final int __ENTITY_ID = 4;

    public static final String __ENTITY_NAME = "LocationData";

    public static final Class<LocationData> __ENTITY_CLASS = LocationData.class;

    public static final CursorFactory<LocationData> __CURSOR_FACTORY = new LocationDataCursor.Factory();

    @Internal
    static final LocationDataIdGetter __ID_GETTER = new LocationDataIdGetter();

    /**
     * This must precede the Property fields, which pass it to their constructors and would
     * otherwise receive null.
     */
    public final static LocationData_ __INSTANCE = new LocationData_();

    /**
     * The arguments are the owner, ordinal 0, store ID 1, type and name, then the ID flag and the
     * database name that only the ID property takes.
     */
    public final static Property<LocationData> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<LocationData> lastLongitude = new Property<>(__INSTANCE, 1, 2, String.class, "lastLongitude");

    public final static Property<LocationData> lastLatitude = new Property<>(__INSTANCE, 2, 3, String.class, "lastLatitude");

    /**
     * From here on, each store ID is one more than its ordinal; for example, cameraLongitude has
     * ordinal 3 and store ID 4.
     */
    public final static Property<LocationData> cameraLongitude = new Property<>(__INSTANCE, 3, 4, float.class, "cameraLongitude");

    public final static Property<LocationData> cameraLatitude = new Property<>(__INSTANCE, 4, 5, float.class, "cameraLatitude");

    public final static Property<LocationData> cameraZoom = new Property<>(__INSTANCE, 5, 6, float.class, "cameraZoom");

    public final static Property<LocationData> cameraDataSet = new Property<>(__INSTANCE, 6, 7, boolean.class, "cameraDataSet");

    /**
     * The entries are in ordinal order, so index equals ordinal, from id at 0 to cameraDataSet at
     * 6.
     */
    @SuppressWarnings("unchecked")
    public final static Property<LocationData>[] __ALL_PROPERTIES = new Property[]{
            id,
            lastLongitude,
            lastLatitude,
            cameraLongitude,
            cameraLatitude,
            cameraZoom,
            cameraDataSet
    };

    public final static Property<LocationData> __ID_PROPERTY = id;

    @Override
    public Class<LocationData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<LocationData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<LocationData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<LocationData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<LocationData> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Internal
    static final class LocationDataIdGetter implements IdGetter<LocationData> {
        @Override
        public long getId(LocationData object) {
            return object.id;
        }
    }

}
