/*
 * Static metadata that ObjectBox uses to map DecommissionStation to its stored table: the entity
 * id and names, the two Property objects, the id property, the cursor factory and the id getter.
 * The interface methods return these constants, and the cursor reads its property id from here, so
 * the values must match the stored model.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DecommissionStation_ implements EntityInfo<DecommissionStation> {

    public static final String __DB_NAME = "DecommissionStation";

    public static final int __ENTITY_ID = 12;

    public static final String __ENTITY_NAME = "DecommissionStation";

    /**
     * Declared before the Property fields, which take it as an argument and are set up in source
     * order.
     */
    public final static DecommissionStation_ __INSTANCE = new DecommissionStation_();

    public final static Property<DecommissionStation> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 and property id 2, after the id property's ordinal 0 and id 1.
     */
    public final static Property<DecommissionStation> stationName =
            new Property<>(__INSTANCE, 1, 2, String.class, "stationName");

    @SuppressWarnings("unchecked")
    public final static Property<DecommissionStation>[] __ALL_PROPERTIES = new Property[]{
            id,
            stationName
    };

    public final static Property<DecommissionStation> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    public final static Class<DecommissionStation> __ENTITY_CLASS = DecommissionStation.class;

    public final static CursorFactory<DecommissionStation> __CURSOR_FACTORY = new DecommissionStationCursor.Factory();

    @Internal
    final static DecommissionStationIdGetter __ID_GETTER = new DecommissionStationIdGetter();

    @Override
    public Class<DecommissionStation> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<DecommissionStation>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DecommissionStation> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public int getEntityId() {
        // The literal 12 repeats __ENTITY_ID and must change along with it.
        return 12;
    }

    @Override
    public String getEntityName() {
        return "DecommissionStation";
    }

    @Override
    public String getDbName() {
        return "DecommissionStation";
    }

    @Override
    public io.objectbox.internal.IdGetter<DecommissionStation> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<DecommissionStation> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class DecommissionStationIdGetter implements IdGetter<DecommissionStation> {
        @Override
        public long getId(DecommissionStation object) {
            return object.id;
        }
    }


}
