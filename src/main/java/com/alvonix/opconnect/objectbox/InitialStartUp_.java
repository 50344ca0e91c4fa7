/*
 * Holds the ObjectBox metadata for InitialStartUp: entity name and ID, eighteen properties with
 * their ordinals and store IDs, the ID getter and the cursor factory. The EntityInfo methods
 * return these static fields, and InitialStartUpCursor copies property IDs from the Property
 * objects here when it writes. Static fields initialize in textual order. The instance therefore
 * precedes the properties, and the property array and ID property follow them.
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
public final class InitialStartUp_ implements EntityInfo<InitialStartUp> {

    public static final String __DB_NAME = "InitialStartUp";

    /**
     * This entity ID is returned by getEntityId and identifies the type in the store model; it is
     * distinct from the property IDs below.
     */
    public static final int __ENTITY_ID = 3;

    public static final String __ENTITY_NAME = "InitialStartUp";

    public static final Class<InitialStartUp> __ENTITY_CLASS = InitialStartUp.class;

    /**
     * Only the nested Factory is created here, so loading this class does not initialize
     * InitialStartUpCursor itself.
     */
    public static final CursorFactory<InitialStartUp> __CURSOR_FACTORY = new InitialStartUpCursor.Factory();

    @Internal
    static final InitialStartUpIdGetter __ID_GETTER = new InitialStartUpIdGetter();

    /**
     * This must stay above the Property fields, which pass it to their constructors; declared
     * later, they would receive null.
     */
    public final static InitialStartUp_ __INSTANCE = new InitialStartUp_();

    /**
     * The arguments are the owner, ordinal, store property ID, type and name. Only the ID property
     * adds an ID flag and a database name.
     */
    public final static Property<InitialStartUp> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<InitialStartUp> termsOfUse = new Property<>(__INSTANCE, 1, 2, boolean.class, "termsOfUse");

    public final static Property<InitialStartUp> payPreference = new Property<>(__INSTANCE, 2, 3, boolean.class, "payPreference");

    public final static Property<InitialStartUp> appRated = new Property<>(__INSTANCE, 3, 4, boolean.class, "appRated");

    public final static Property<InitialStartUp> appVersion = new Property<>(__INSTANCE, 4, 5, String.class, "appVersion");

    public final static Property<InitialStartUp> ratingTimer = new Property<>(__INSTANCE, 5, 6, long.class, "ratingTimer");

    public final static Property<InitialStartUp> isBackOfficeReachable = new Property<>(__INSTANCE, 6, 7, boolean.class, "isBackOfficeReachable");

    public final static Property<InitialStartUp> bleSupport = new Property<>(__INSTANCE, 7, 8, boolean.class, "bleSupport");

    /**
     * Ordinals run from 0 to 17 without gaps, but store IDs jump from 8 to 11 here and from 11 to
     * 14 on ratingTrigger. Because the cursor writes with these store IDs, renumbering one changes
     * which stored property receives the value.
     */
    public final static Property<InitialStartUp> accountCreationInProgress = new Property<>(__INSTANCE, 8, 11, boolean.class, "accountCreationInProgress");

    public final static Property<InitialStartUp> ratingTrigger = new Property<>(__INSTANCE, 9, 14, String.class, "ratingTrigger");

    public final static Property<InitialStartUp> accountCreationStage = new Property<>(__INSTANCE, 10, 15, int.class, "accountCreationStage");

    public final static Property<InitialStartUp> accountCreationModel = new Property<>(__INSTANCE, 11, 16, String.class, "accountCreationModel");

    public final static Property<InitialStartUp> accountResponseModel = new Property<>(__INSTANCE, 12, 17, String.class, "accountResponseModel");

    public final static Property<InitialStartUp> fundingProfileModel = new Property<>(__INSTANCE, 13, 18, String.class, "fundingProfileModel");

    public final static Property<InitialStartUp> lastBillingAddress = new Property<>(__INSTANCE, 14, 19, String.class, "lastBillingAddress");

    public final static Property<InitialStartUp> applicationRatingModel = new Property<>(__INSTANCE, 15, 20, String.class, "applicationRatingModel");

    public final static Property<InitialStartUp> sessionRatingModel = new Property<>(__INSTANCE, 16, 21, String.class, "sessionRatingModel");

    public final static Property<InitialStartUp> forgotPasswordStorage = new Property<>(__INSTANCE, 17, 22, String.class, "forgotPasswordStorage");

    /**
     * The order follows the ordinals, so each property sits at its ordinal index: 18 entries, from
     * id at 0 to forgotPasswordStorage at 17. The array is declared after all properties so none
     * of its entries is null.
     */
    @SuppressWarnings("unchecked")
    public final static Property<InitialStartUp>[] __ALL_PROPERTIES = new Property[]{
            id,
            termsOfUse,
            payPreference,
            appRated,
            appVersion,
            ratingTimer,
            isBackOfficeReachable,
            bleSupport,
            accountCreationInProgress,
            ratingTrigger,
            accountCreationStage,
            accountCreationModel,
            accountResponseModel,
            fundingProfileModel,
            lastBillingAddress,
            applicationRatingModel,
            sessionRatingModel,
            forgotPasswordStorage
    };

    /**
     * This assignment comes after id is declared, so it holds the same Property object rather than
     * null.
     */
    public final static Property<InitialStartUp> __ID_PROPERTY = id;

    @Override
    public Class<InitialStartUp> getEntityClass() {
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
    public Property<InitialStartUp>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<InitialStartUp> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<InitialStartUp> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<InitialStartUp> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Internal
    static final class InitialStartUpIdGetter implements IdGetter<InitialStartUp> {
        @Override
        public long getId(InitialStartUp object) {
            return object.id;
        }
    }

}
