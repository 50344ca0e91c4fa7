/*
 * Static metadata that ObjectBox uses to map DataStrings to its stored table: the entity id and
 * names, one Property per field, the id property, the cursor factory and the id getter. The
 * interface methods return these constants, and DataStringsCursor takes its property ids from the
 * Property fields, so ordinals and ids must match the stored model.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DataStrings_ implements EntityInfo<DataStrings> {

    public static final String __DB_NAME = "DataStrings";

    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "DataStrings";

    /**
     * Must come before the Property fields, since static fields are set up in source order and
     * each Property takes this instance.
     */
    public final static DataStrings_ __INSTANCE = new DataStrings_();

    /**
     * The arguments are a zero-based ordinal, a one-based property id, the Java type and the name;
     * the trailing true and name mark this as the id property.
     */
    public final static Property<DataStrings> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<DataStrings> sessionDataString =
            new Property<>(__INSTANCE, 1, 2, String.class, "sessionDataString");

    public final static Property<DataStrings> userDataString =
            new Property<>(__INSTANCE, 2, 3, String.class, "userDataString");

    public final static Property<DataStrings> autoTerminateDataString =
            new Property<>(__INSTANCE, 3, 4, String.class, "autoTerminateDataString");

    public final static Property<DataStrings> salt =
            new Property<>(__INSTANCE, 4, 5, String.class, "salt");

    public final static Property<DataStrings> initialVector =
            new Property<>(__INSTANCE, 5, 6, String.class, "initialVector");

    /**
     * Ordered by ordinal, 0 to 5, matching the Property declarations above.
     */
    @SuppressWarnings("unchecked")
    public final static Property<DataStrings>[] __ALL_PROPERTIES = new Property[]{
            id,
            sessionDataString,
            userDataString,
            autoTerminateDataString,
            salt,
            initialVector
    };

    public final static Property<DataStrings> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    public final static Class<DataStrings> __ENTITY_CLASS = DataStrings.class;

    public final static CursorFactory<DataStrings> __CURSOR_FACTORY = new DataStringsCursor.Factory();

    @Internal
    final static DataStringsIdGetter __ID_GETTER = new DataStringsIdGetter();

    @Override
    public Class<DataStrings> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<DataStrings>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DataStrings> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public int getEntityId() {
        // The literal 1 repeats __ENTITY_ID, so both must change together.
        return 1;
    }

    @Override
    public String getEntityName() {
        return "DataStrings";
    }

    @Override
    public String getDbName() {
        return "DataStrings";
    }

    @Override
    public io.objectbox.internal.IdGetter<DataStrings> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<DataStrings> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class DataStringsIdGetter implements IdGetter<DataStrings> {
        @Override
        public long getId(DataStrings object) {
            return object.id;
        }
    }


}
