package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox metadata for QuickStartStations. It maps entity fields to stored properties and
 * supplies the cursor factory and the id getter.
 */
public final class QuickStartStations_ implements EntityInfo<QuickStartStations> {

    /** Internal DB name "QuickStartStations". */
    public static final String __DB_NAME = "QuickStartStations";

    /** Entity ID (table ID in the DB). */
    public static final int __ENTITY_ID = 6;

    /** Human readable name, derived from the class name. */
    public static final String __ENTITY_NAME = "QuickStartStations";

    /** Raw entity class type, e.g. used in transactions. */
    public static final Class<QuickStartStations> __ENTITY_CLASS = QuickStartStations.class;

    /** Used by data internals. */
    public static final CursorFactory<QuickStartStations> __CURSOR_FACTORY = new QuickStartStationsCursor.Factory();

    static final QuickStartStationsIdGetter __ID_GETTER = new QuickStartStationsIdGetter();

    /**
     * The shared instance must be created before the Property fields below, because each of them
     * captures it. Moving it after them would hand those properties null.
     */
    public final static QuickStartStations_ __INSTANCE = new QuickStartStations_();

    /** Property of type {@code long} (Java) and INTEGER (DB). */
    public final static Property<QuickStartStations> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * The arguments are the owning entity info, the ordinal (position in __ALL_PROPERTIES), the
     * stored property id, the Java type and the name. Changing the id breaks the mapping to data
     * already stored.
     */
    public final static Property<QuickStartStations> stationRadioId = new Property<>(__INSTANCE, 1, 2, int.class, "stationRadioId");

    public final static Property<QuickStartStations> stationName = new Property<>(__INSTANCE, 2, 3, String.class, "stationName");

    public final static Property<QuickStartStations> macAddress = new Property<>(__INSTANCE, 3, 4, String.class, "macAddress");

    /** Plain list of all properties. Do not use in your code! */
    @SuppressWarnings("unchecked")
    public final static Property<QuickStartStations>[] __ALL_PROPERTIES = new Property[] {
        id,
        stationRadioId,
        stationName,
        macAddress        
    };

    /** Property that is the Entity ID. */
    public final static Property<QuickStartStations> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<QuickStartStations>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<QuickStartStations> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<QuickStartStations> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<QuickStartStations> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id field as it is. Cursor put writes the assigned id back into the same field.
     */
    static final class QuickStartStationsIdGetter implements IdGetter<QuickStartStations> {
        @Override
        public long getId(QuickStartStations object) {
            return object.id;
        }
    }

    @Override
    public String getDbName(){
        return __DB_NAME;
    }

    @Override
    public int getEntityId(){
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName(){
        return __ENTITY_NAME;
    }

    @Override
    public Class<QuickStartStations> getEntityClass(){
        return __ENTITY_CLASS;
    }
}
