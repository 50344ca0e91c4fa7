/*
 * Writes StationChargingSessions objects into an ObjectBox store through a cursor bound to one
 * transaction. The put method copies the entity's eighteen non-id fields in four chained collect
 * calls, tagging each value with a property id cached from StationChargingSessions_, and writes
 * the store-assigned id back into the entity. Factory lets the store build this cursor for each
 * transaction, and getId defers to the shared id getter.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/** 
 * Cursor class for entity "StationChargingSessions". Do not touch directly, see {@link Cursor}. 
 */
public final class StationChargingSessionsCursor extends Cursor<StationChargingSessions> {
    private final static StationChargingSessions_.StationChargingSessionsIdGetter ID_GETTER = StationChargingSessions_.__ID_GETTER;

    /**
     * Property ids, not ordinals, are cached here; zeroCurrentTime resolves to 19 although it is
     * the tenth property. Reading these forces StationChargingSessions_ to initialise first.
     */
    private final static int __ID_stationId = StationChargingSessions_.stationId.id;
    private final static int __ID_connectorId = StationChargingSessions_.connectorId.id;
    private final static int __ID_sessionState = StationChargingSessions_.sessionState.id;
    private final static int __ID_transactionId = StationChargingSessions_.transactionId.id;
    private final static int __ID_idTag = StationChargingSessions_.idTag.id;
    private final static int __ID_userId = StationChargingSessions_.userId.id;
    private final static int __ID_sessionId = StationChargingSessions_.sessionId.id;
    private final static int __ID_startTime = StationChargingSessions_.startTime.id;
    private final static int __ID_zeroCurrentTime = StationChargingSessions_.zeroCurrentTime.id;
    private final static int __ID_endTime = StationChargingSessions_.endTime.id;
    private final static int __ID_meterStart = StationChargingSessions_.meterStart.id;
    private final static int __ID_meterEnd = StationChargingSessions_.meterEnd.id;
    private final static int __ID_energyUsed = StationChargingSessions_.energyUsed.id;
    private final static int __ID_acknowledged = StationChargingSessions_.acknowledged.id;
    private final static int __ID_userEmail = StationChargingSessions_.userEmail.id;
    private final static int __ID_userPassword = StationChargingSessions_.userPassword.id;
    private final static int __ID_stationName = StationChargingSessions_.stationName.id;
    private final static int __ID_sessionDataType = StationChargingSessions_.sessionDataType.id;

    public StationChargingSessionsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StationChargingSessions_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(StationChargingSessions entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final long put(StationChargingSessions entity) {
        String idTag = entity.idTag;
        // A property id of 0 makes the collect call skip the slot, so a null string is left out of
        // the record; a session with no idTag sends 0 and null.
        int __idTag = idTag != null ? __ID_idTag : 0;
        String userEmail = entity.userEmail;
        int __userEmail = userEmail != null ? __ID_userEmail : 0;
        String userPassword = entity.userPassword;
        int __userPassword = userPassword != null ? __ID_userPassword : 0;
        String stationName = entity.stationName;
        int __stationName = stationName != null ? __ID_stationName : 0;

        // The four calls must stay in this order: the first carries PUT_FLAG_FIRST, the middle two
        // pass 0 for id and flags, and only the last passes entity.id with PUT_FLAG_COMPLETE and
        // returns the id.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __idTag, idTag, __userEmail, userEmail, __userPassword, userPassword, __stationName, stationName);
        // The string and byte-array slots all get id 0 because the strings went in the previous
        // call; three long and three int slots are filled.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                __ID_transactionId, entity.transactionId, __ID_startTime, entity.startTime, __ID_zeroCurrentTime, entity.zeroCurrentTime, __ID_stationId, entity.stationId,
                __ID_connectorId, entity.connectorId, __ID_sessionState, entity.sessionState, 0, 0.0F, 0, 0.0);
        collect004000(cursor, 0, 0,
                __ID_endTime, entity.endTime, __ID_meterStart, entity.meterStart, __ID_meterEnd, entity.meterEnd, __ID_energyUsed, entity.energyUsed);
        // userId, sessionId and sessionDataType travel in long slots, and the boolean becomes 1 or
        // 0. An entity.id of 0 asks ObjectBox for a new id, while a nonzero id overwrites that
        // object.
        long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
                __ID_userId, entity.userId, __ID_sessionId, entity.sessionId, __ID_sessionDataType, entity.sessionDataType, __ID_acknowledged, entity.acknowledged ? 1 : 0);
        // Stored back so a later put of the same object updates its record instead of inserting
        // another.
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class Factory implements CursorFactory<StationChargingSessions> {
        @Override
        public Cursor<StationChargingSessions> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StationChargingSessionsCursor(tx, cursor, boxStore);
        }
    }
}
