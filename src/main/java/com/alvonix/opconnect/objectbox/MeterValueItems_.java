/*
 * Describes the MeterValueItems entity to the store: its name, entity id 11, eight Property
 * handles with their ids, the id getter and the cursor factory. MyObjectBox registers __INSTANCE,
 * and the store reads this metadata back through the EntityInfo getters. MeterValueItemsCursor
 * takes its property ids and its id getter from the static fields here, so those fields and the
 * cursor must stay in step.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class MeterValueItems_ implements EntityInfo<MeterValueItems> {

    public static final String __DB_NAME = "MeterValueItems";
    /**
     * Matches the id 11 given to MeterValueItems in MyObjectBox's model.
     */
    public static final int __ENTITY_ID = 11;
    public static final String __ENTITY_NAME = "MeterValueItems";
    public static final Class<MeterValueItems> __ENTITY_CLASS = MeterValueItems.class;
    public static final CursorFactory<MeterValueItems> __CURSOR_FACTORY = new MeterValueItemsCursor.Factory();
    static final MeterValueItemsIdGetter __ID_GETTER = new MeterValueItemsIdGetter();
    /**
     * This is created after __ID_GETTER and __CURSOR_FACTORY and before the Property fields, which
     * all pass it as their owner. Static fields initialise in textual order, so moving it below
     * them would leave every Property holding null.
     */
    public static final MeterValueItems_ __INSTANCE = new MeterValueItems_();

    /**
     * The first number is the property's position in __ALL_PROPERTIES (0 to 7). The second is its
     * property id, which equals the id MyObjectBox's model gives that field (1 to 8). Only the id
     * property adds true and a stored name.
     */
    public static final Property<MeterValueItems> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<MeterValueItems> stationId = new Property<>(__INSTANCE, 1, 2, int.class, "stationId");
    public static final Property<MeterValueItems> connectorId = new Property<>(__INSTANCE, 2, 3, int.class, "connectorId");
    public static final Property<MeterValueItems> transactionId = new Property<>(__INSTANCE, 3, 4, long.class, "transactionId");
    public static final Property<MeterValueItems> timestamp = new Property<>(__INSTANCE, 4, 5, long.class, "timestamp");
    public static final Property<MeterValueItems> current = new Property<>(__INSTANCE, 5, 6, float.class, "current");
    public static final Property<MeterValueItems> energy = new Property<>(__INSTANCE, 6, 7, float.class, "energy");
    public static final Property<MeterValueItems> voltage = new Property<>(__INSTANCE, 7, 8, float.class, "voltage");

    public static final Property<MeterValueItems>[] __ALL_PROPERTIES = new Property[]{
            id,
            stationId,
            connectorId,
            transactionId,
            timestamp,
            current,
            energy,
            voltage
    };

    public static final Property<MeterValueItems> __ID_PROPERTY = id;

    @Override
    public Class<MeterValueItems> getEntityClass() {
        return MeterValueItems_.__ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return MeterValueItems_.__ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<MeterValueItems>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MeterValueItems> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MeterValueItems> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MeterValueItems> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the public id field directly; MeterValueItemsCursor.getId delegates here.
     */
    static final class MeterValueItemsIdGetter implements IdGetter<MeterValueItems> {
        @Override
        public long getId(MeterValueItems object) {
            return object.id;
        }
    }
}
