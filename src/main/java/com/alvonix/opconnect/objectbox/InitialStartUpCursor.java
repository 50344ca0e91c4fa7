/*
 * Writes InitialStartUp objects to ObjectBox by spreading nine strings and eight scalar fields
 * over four native collect calls, because no single call has enough slots for them. The first call
 * carries the start flag. The last call carries the complete flag together with the entity ID, so
 * the calls must keep this order within one put. Booleans become 1 or 0 in numeric slots. getId
 * reads the ID through the getter shared with InitialStartUp_.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for InitialStartUp.
 */
public final class InitialStartUpCursor extends Cursor<InitialStartUp> {

    private final static InitialStartUp_.InitialStartUpIdGetter ID_GETTER =
            InitialStartUp_.__ID_GETTER;

    /**
     * These are store property IDs copied from InitialStartUp_, not ordinals; for example,
     * accountCreationInProgress has ordinal 8 but store ID 11.
     */
    private final static int __ID_termsOfUse = InitialStartUp_.termsOfUse.id;
    private final static int __ID_payPreference = InitialStartUp_.payPreference.id;
    private final static int __ID_appRated = InitialStartUp_.appRated.id;
    private final static int __ID_appVersion = InitialStartUp_.appVersion.id;
    private final static int __ID_ratingTimer = InitialStartUp_.ratingTimer.id;
    private final static int __ID_isBackOfficeReachable = InitialStartUp_.isBackOfficeReachable.id;
    private final static int __ID_bleSupport = InitialStartUp_.bleSupport.id;
    private final static int __ID_accountCreationInProgress = InitialStartUp_.accountCreationInProgress.id;
    private final static int __ID_ratingTrigger = InitialStartUp_.ratingTrigger.id;
    private final static int __ID_accountCreationStage = InitialStartUp_.accountCreationStage.id;
    private final static int __ID_accountCreationModel = InitialStartUp_.accountCreationModel.id;
    private final static int __ID_accountResponseModel = InitialStartUp_.accountResponseModel.id;
    private final static int __ID_fundingProfileModel = InitialStartUp_.fundingProfileModel.id;
    private final static int __ID_lastBillingAddress = InitialStartUp_.lastBillingAddress.id;
    private final static int __ID_applicationRatingModel = InitialStartUp_.applicationRatingModel.id;
    private final static int __ID_sessionRatingModel = InitialStartUp_.sessionRatingModel.id;
    private final static int __ID_forgotPasswordStorage = InitialStartUp_.forgotPasswordStorage.id;

    public InitialStartUpCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, InitialStartUp_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(InitialStartUp entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the given object to the entity store in several collect calls.
     *
     * @param entity object to write to the entity store
     * @return ID of the entity
     */
    @Override
    public long put(InitialStartUp entity) {
        String appVersion = entity.appVersion;
        // A null string gets ID 0 and its property is skipped. Because the entity defaults these
        // fields to empty strings, they are normally written.
        int __id5 = appVersion != null ? __ID_appVersion : 0;
        String ratingTrigger = entity.ratingTrigger;
        int __id10 = ratingTrigger != null ? __ID_ratingTrigger : 0;
        String accountCreationModel = entity.accountCreationModel;
        int __id11 = accountCreationModel != null ? __ID_accountCreationModel : 0;
        String accountResponseModel = entity.accountResponseModel;
        int __id12 = accountResponseModel != null ? __ID_accountResponseModel : 0;

        // collect400000 takes four strings. Flag 1 opens the put, and the key is 0 because the
        // entity ID is passed only on the completing call.
        collect400000(cursor, 0, 1,
                __id5, appVersion, __id10, ratingTrigger, __id11, accountCreationModel, __id12, accountResponseModel);

        String fundingProfileModel = entity.fundingProfileModel;
        int __id13 = fundingProfileModel != null ? __ID_fundingProfileModel : 0;
        String lastBillingAddress = entity.lastBillingAddress;
        int __id14 = lastBillingAddress != null ? __ID_lastBillingAddress : 0;
        String applicationRatingModel = entity.applicationRatingModel;
        int __id15 = applicationRatingModel != null ? __ID_applicationRatingModel : 0;
        String sessionRatingModel = entity.sessionRatingModel;
        int __id8 = sessionRatingModel != null ? __ID_sessionRatingModel : 0;

        // Flags 0 make this a middle call: it adds four more strings to the open put without
        // finishing it.
        collect400000(cursor, 0, 0,
                __id13, fundingProfileModel, __id14, lastBillingAddress, __id15, applicationRatingModel, __id8, sessionRatingModel);

        String forgotPasswordStorage = entity.forgotPasswordStorage;
        int __id2 = forgotPasswordStorage != null ? __ID_forgotPasswordStorage : 0;

        // forgotPasswordStorage fills the first string slot. The three long slots take
        // ratingTimer, accountCreationStage and termsOfUse. The three int slots take
        // payPreference, appRated and isBackOfficeReachable. Each true flag is stored as 1 and
        // each false as 0. The float and double slots stay unused with ID 0.
        collect313311(cursor, 0, 0,
                __id2, forgotPasswordStorage, 0, null, 0, null, 0, null,
                __ID_ratingTimer, entity.ratingTimer,
                __ID_accountCreationStage, entity.accountCreationStage,
                __ID_termsOfUse, entity.termsOfUse ? 1 : 0,
                __ID_payPreference, entity.payPreference ? 1 : 0,
                __ID_appRated, entity.appRated ? 1 : 0,
                __ID_isBackOfficeReachable, entity.isBackOfficeReachable ? 1 : 0,
                0, 0, 0, 0);
        // collect004000 puts the last two booleans in long slots. Flag 2 completes the put with
        // entity.id, where 0 asks for a new ID. The ID the store used is both assigned to the
        // entity and returned.
        long id = entity.id = collect004000(cursor, entity.id, 2,
                __ID_bleSupport, entity.bleSupport ? 1 : 0,
                __ID_accountCreationInProgress, entity.accountCreationInProgress ? 1 : 0,
                0, 0, 0, 0);
        return id;
    }

    /**
     * Builds this cursor when the store opens one for InitialStartUp; it is exposed through
     * InitialStartUp_.__CURSOR_FACTORY.
     */
    @Internal
    static final class Factory implements CursorFactory<InitialStartUp> {
        @Override
        public Cursor<InitialStartUp> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new InitialStartUpCursor(tx, cursor, boxStore);
        }
    }
}
