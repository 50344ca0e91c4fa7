/*
 * Describes the FavoriteLocations entity to ObjectBox: its name, its entity ID, five properties
 * with their ordinals and store IDs, the ID getter and the cursor factory. The EntityInfo methods
 * simply return these static fields. FavoriteLocationsCursor reads its property IDs from the
 * Property objects here. Static fields initialize in textual order, which is why the instance is
 * declared before the properties that refer to it.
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
public final class FavoriteLocations_ implements EntityInfo<FavoriteLocations> {

    public static final String __DB_NAME = "FavoriteLocations";

    /**
     * This entity ID is reported by getEntityId and is separate from the property IDs below.
     */
    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "FavoriteLocations";

    public static final Class<FavoriteLocations> __ENTITY_CLASS = FavoriteLocations.class;

    /**
     * Only the nested Factory is instantiated here, so loading this class does not initialize the
     * outer cursor class.
     */
    public static final CursorFactory<FavoriteLocations> __CURSOR_FACTORY = new FavoriteLocationsCursor.Factory();

    @Internal
    static final FavoriteLocationsIdGetter __ID_GETTER = new FavoriteLocationsIdGetter();

    /**
     * This must stay above the Property fields, which pass it to their constructors. If it were
     * declared later, they would receive null.
     */
    public final static FavoriteLocations_ __INSTANCE = new FavoriteLocations_();

    /**
     * The arguments are the owning info, the ordinal, the store property ID, the Java type and the
     * name. Only the ID property adds an ID flag and its database name. Here the ordinal is 0 and
     * the store ID is 1.
     */
    public final static Property<FavoriteLocations> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<FavoriteLocations> favoriteSize = new Property<>(__INSTANCE, 1, 2, int.class, "favoriteSize");

    public final static Property<FavoriteLocations> favoriteURI = new Property<>(__INSTANCE, 2, 3, String.class, "favoriteURI");

    public final static Property<FavoriteLocations> favoriteDesc = new Property<>(__INSTANCE, 3, 4, String.class, "favoriteDesc");

    public final static Property<FavoriteLocations> favoriteIndex = new Property<>(__INSTANCE, 4, 5, int.class, "favoriteIndex");

    /**
     * Entries are listed in ordinal order, so each property sits at the index equal to its ordinal
     * (id at 0, favoriteIndex at 4). The array is declared after the properties so that no entry
     * is null.
     */
    @SuppressWarnings("unchecked")
    public final static Property<FavoriteLocations>[] __ALL_PROPERTIES = new Property[]{
            id,
            favoriteSize,
            favoriteURI,
            favoriteDesc,
            favoriteIndex
    };

    public final static Property<FavoriteLocations> __ID_PROPERTY = id;

    @Override
    public Class<FavoriteLocations> getEntityClass() {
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
    public Property<FavoriteLocations>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<FavoriteLocations> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<FavoriteLocations> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FavoriteLocations> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    /**
     * Reads the public id field directly. getIdGetter returns this getter, and
     * FavoriteLocationsCursor.getId calls it.
     */
    @Internal
    static final class FavoriteLocationsIdGetter implements IdGetter<FavoriteLocations> {
        @Override
        public long getId(FavoriteLocations object) {
            return object.id;
        }
    }

}
