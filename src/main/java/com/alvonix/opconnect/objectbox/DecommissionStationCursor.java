/*
 * ObjectBox cursor that writes DecommissionStation objects. Its factory creates one for each
 * transaction, getId goes through the getter in DecommissionStation_, and put sends the single
 * name in one native call.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class DecommissionStationCursor extends Cursor<DecommissionStation> {
    private static final DecommissionStation_.DecommissionStationIdGetter ID_GETTER = DecommissionStation_.__ID_GETTER;

    private final static int __ID_stationName = DecommissionStation_.stationName.id;



    public DecommissionStationCursor(Transaction transaction, long cursor, BoxStore boxStoreForEntities) {
        super(transaction, cursor, DecommissionStation_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DecommissionStation entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(DecommissionStation entity) {
        String stationName = entity.stationName;
        // A null name gets property id 0, which marks the slot as unused, so nothing is stored for
        // it.
        int __id1 = stationName != null ? __ID_stationName : 0;

        // A single call with FIRST and COMPLETE flags both opens and finishes the put. The zeros
        // fill unused slots, and an id of 0 asks the store to assign a new one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, stationName, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the id back lets a later put of the same object update its row.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<DecommissionStation> {
        @Override
        public Cursor<DecommissionStation> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new DecommissionStationCursor(tx, cursor, boxStoreForEntities);
        }
    }
}
