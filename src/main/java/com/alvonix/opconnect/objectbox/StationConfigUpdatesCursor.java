/*
 * Writes StationConfigUpdates objects through an ObjectBox cursor. Property ids are copied from
 * StationConfigUpdates_ into static fields at class load, and put sends every value with its id in
 * one native call. The nested Factory is what StationConfigUpdates_ hands the store to open this
 * cursor for a transaction.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class StationConfigUpdatesCursor extends Cursor<StationConfigUpdates> {
    private static final StationConfigUpdates_.StationConfigUpdatesIdGetter ID_GETTER = StationConfigUpdates_.__ID_GETTER;

    private final static int __ID_stationId = StationConfigUpdates_.stationId.id;
    private final static int __ID_configId = StationConfigUpdates_.configId.id;
    private final static int __ID_reset = StationConfigUpdates_.reset.id;

    public StationConfigUpdatesCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StationConfigUpdates_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(StationConfigUpdates object) {
        return ID_GETTER.getId(object);
    }

    @Override
    public long put(StationConfigUpdates entity) {
        // One call both starts and completes the record. reset is stored as 1 or 0, and the
        // trailing 0, 0 pair fills an unused slot.
        long __id = collect004000(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __ID_stationId, entity.stationId,
                __ID_configId, entity.configId,
                __ID_reset, entity.reset ? 1 : 0,
                0, 0);
        // Writing the returned id back makes a later put of the same object update this record
        // instead of adding another.
        entity.id = __id;

        return __id;
    }


    @Internal
    static final class Factory implements CursorFactory<StationConfigUpdates> {
        @Override
        public Cursor<StationConfigUpdates> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StationConfigUpdatesCursor(tx, cursor, boxStore);
        }
    }
}
