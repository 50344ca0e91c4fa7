/*
 * Describes the StationChargingSessions entity to ObjectBox: its stored name, entity id 9, a
 * Property per field with ordinal and property id, the id property, an id getter and the cursor
 * factory. The store and StationChargingSessionsCursor read the singleton __INSTANCE and these
 * static properties, and the cursor takes the property ids from here to tag each value it writes.
 * Static fields initialise in textual order, so __INSTANCE exists before the properties that pass
 * it to their constructors, and __ALL_PROPERTIES is built only after every property is set.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class StationChargingSessions_ implements EntityInfo<StationChargingSessions> {

    /** Internal DB name "StationChargingSessions". */
    public static final String __DB_NAME = "StationChargingSessions";

    /** Entity ID (table ID in the DB). */
    public static final int __ENTITY_ID = 9;

    /** Human readable name, derived from the class name. */
    public static final String __ENTITY_NAME = "StationChargingSessions";

    /** Raw entity class type, e.g. used in transactions. */
    public static final Class<StationChargingSessions> __ENTITY_CLASS = StationChargingSessions.class;

    /** Used by data internals. */
    public static final CursorFactory<StationChargingSessions> __CURSOR_FACTORY = new StationChargingSessionsCursor.Factory();

    static final StationChargingSessionsIdGetter __ID_GETTER = new StationChargingSessionsIdGetter();

    /**
     * Must stay above the Property fields; moved below them, each Property would receive null as
     * its entity info.
     */
    public final static StationChargingSessions_ __INSTANCE = new StationChargingSessions_();

    /** Property of type {@code long} (Java) and INTEGER (DB). */
    public final static Property<StationChargingSessions> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Each Property takes the entity info, its ordinal (its position in __ALL_PROPERTIES), its
     * property id, Java type and name; stationId is ordinal 1 with id 2.
     */
    public final static Property<StationChargingSessions> stationId = new Property<>(__INSTANCE, 1, 2, int.class, "stationId");

    public final static Property<StationChargingSessions> connectorId = new Property<>(__INSTANCE, 2, 3, int.class, "connectorId");

    public final static Property<StationChargingSessions> sessionState = new Property<>(__INSTANCE, 3, 4, int.class, "sessionState");

    public final static Property<StationChargingSessions> transactionId = new Property<>(__INSTANCE, 4, 5, long.class, "transactionId");

    public final static Property<StationChargingSessions> idTag = new Property<>(__INSTANCE, 5, 6, String.class, "idTag");

    public final static Property<StationChargingSessions> userId = new Property<>(__INSTANCE, 6, 7, int.class, "userId");

    public final static Property<StationChargingSessions> sessionId = new Property<>(__INSTANCE, 7, 8, int.class, "sessionId");

    public final static Property<StationChargingSessions> startTime = new Property<>(__INSTANCE, 8, 9, long.class, "startTime");

    /**
     * Ordinal 9 and property id 19 differ here: the ordinal follows field order, while the cursor
     * keys the stored value by 19, so changing this id changes which stored property the value is
     * written to and read from.
     */
    public final static Property<StationChargingSessions> zeroCurrentTime = new Property<>(__INSTANCE, 9, 19, long.class, "zeroCurrentTime");

    /**
     * From here ordinal and id agree again, both running 10 through 18.
     */
    public final static Property<StationChargingSessions> endTime = new Property<>(__INSTANCE, 10, 10, long.class, "endTime");

    public final static Property<StationChargingSessions> meterStart = new Property<>(__INSTANCE, 11, 11, long.class, "meterStart");

    public final static Property<StationChargingSessions> meterEnd = new Property<>(__INSTANCE, 12, 12, long.class, "meterEnd");

    public final static Property<StationChargingSessions> energyUsed = new Property<>(__INSTANCE, 13, 13, long.class, "energyUsed");

    /**
     * Declared boolean, while the cursor stores it as 1 or 0 in a long slot.
     */
    public final static Property<StationChargingSessions> acknowledged = new Property<>(__INSTANCE, 14, 14, boolean.class, "acknowledged");

    public final static Property<StationChargingSessions> userEmail = new Property<>(__INSTANCE, 15, 15, String.class, "userEmail");

    public final static Property<StationChargingSessions> userPassword = new Property<>(__INSTANCE, 16, 16, String.class, "userPassword");

    public final static Property<StationChargingSessions> stationName = new Property<>(__INSTANCE, 17, 17, String.class, "stationName");

    public final static Property<StationChargingSessions> sessionDataType = new Property<>(__INSTANCE, 18, 18, int.class, "sessionDataType");

    /** Plain list of all properties. Do not use in your code! */
    @SuppressWarnings("unchecked")
    public final static Property<StationChargingSessions>[] __ALL_PROPERTIES = new Property[] {
        id,
        stationId,
        connectorId,
        sessionState,
        transactionId,
        idTag,
        userId,
        sessionId,
        startTime,
        zeroCurrentTime,
        endTime,
        meterStart,
        meterEnd,
        energyUsed,
        acknowledged,
        userEmail,
        userPassword,
        stationName,
        sessionDataType        
    };

    /** Property that is the Entity ID. */
    public final static Property<StationChargingSessions> __ID_PROPERTY = id;

    /**
     * Returns the shared array itself, so a write into it is seen by every caller.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Property<StationChargingSessions>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<StationChargingSessions> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<StationChargingSessions> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<StationChargingSessions> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the public id field directly; a null object throws NullPointerException, and 0 marks
     * an object with no stored id yet.
     */
    static final class StationChargingSessionsIdGetter implements IdGetter<StationChargingSessions> {
        @Override
        public long getId(StationChargingSessions object) {
            return object.id;
        }
    }

    /**
     * Returns the stored name, which here equals the entity name.
     */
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
    public Class<StationChargingSessions> getEntityClass(){
        return __ENTITY_CLASS;
    }
}
