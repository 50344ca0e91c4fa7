/*
 * Static metadata that ObjectBox uses to map ActiveSessions to its stored table: the entity id and
 * names, one Property per field, the id property, the cursor factory and the id getter. The
 * interface methods return these constants. ActiveSessionsCursor reads its property ids from here,
 * so the ordinals and ids must stay in step with the entity and the stored model.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class ActiveSessions_ implements EntityInfo<ActiveSessions> {

    public static final String __DB_NAME = "ActiveSessions";

    public static final int __ENTITY_ID = 13;

    public static final String __ENTITY_NAME = "ActiveSessions";

    /**
     * Declared before the Property fields because static fields are set up in source order and
     * each Property takes this instance.
     */
    public final static ActiveSessions_ __INSTANCE = new ActiveSessions_();

    /**
     * Each Property gets this entity, a zero-based ordinal, a one-based property id, its Java type
     * and its name; the extra true and name mark this as the id property.
     */
    public final static Property<ActiveSessions> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<ActiveSessions> stationName =
            new Property<>(__INSTANCE, 1, 2, String.class, "stationName");

    public final static Property<ActiveSessions> radioId =
            new Property<>(__INSTANCE, 2, 3, int.class, "radioId");

    public final static Property<ActiveSessions> isBleSession =
            new Property<>(__INSTANCE, 3, 4, boolean.class, "isBleSession");

    public final static Property<ActiveSessions> isQRSession =
            new Property<>(__INSTANCE, 4, 5, boolean.class, "isQRSession");

    public final static Property<ActiveSessions> connectorId =
            new Property<>(__INSTANCE, 5, 6, int.class, "connectorId");

    public final static Property<ActiveSessions> recordCreated =
            new Property<>(__INSTANCE, 6, 7, Date.class, "recordCreated");

    public final static Property<ActiveSessions> stationCommModel =
            new Property<>(__INSTANCE, 7, 8, int.class, "stationCommModel");

    /**
     * Listed in ordinal order, matching the second constructor argument of each Property above.
     */
    @SuppressWarnings("unchecked")
    public final static Property<ActiveSessions>[] __ALL_PROPERTIES = new Property[]{
            id,
            stationName,
            radioId,
            isBleSession,
            isQRSession,
            connectorId,
            recordCreated,
            stationCommModel
    };

    public final static Property<ActiveSessions> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    public final static Class<ActiveSessions> __ENTITY_CLASS = ActiveSessions.class;

    public final static CursorFactory<ActiveSessions> __CURSOR_FACTORY = new ActiveSessionsCursor.Factory();

    @Internal
    final static ActiveSessionsIdGetter __ID_GETTER = new ActiveSessionsIdGetter();

    @Override
    public Class<ActiveSessions> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<ActiveSessions>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ActiveSessions> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public int getEntityId() {
        // Returns the same 13 as __ENTITY_ID, but as a literal, so changing one without the other
        // would make them disagree; getEntityName and getDbName repeat their strings the same way.
        return 13;
    }

    @Override
    public String getEntityName() {
        return "ActiveSessions";
    }

    @Override
    public String getDbName() {
        return "ActiveSessions";
    }

    @Override
    public io.objectbox.internal.IdGetter<ActiveSessions> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<ActiveSessions> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class ActiveSessionsIdGetter implements IdGetter<ActiveSessions> {
        @Override
        public long getId(ActiveSessions object) {
            return object.id;
        }
    }


}
