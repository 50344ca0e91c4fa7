/*
 * Writes StationConfigItems objects through an ObjectBox cursor tied to one transaction, copying
 * all five non-id fields in a single collect call with cached property ids and storing the
 * assigned id back into the entity; Factory builds one such cursor per transaction.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/** 
 * Cursor class for entity "StationConfigItems". Do not touch directly, see {@link Cursor}. 
 */
public final class StationConfigItemsCursor extends Cursor<StationConfigItems> {
    private final static StationConfigItems_.StationConfigItemsIdGetter ID_GETTER = StationConfigItems_.__ID_GETTER;

    private final static int __ID_stationId = StationConfigItems_.stationId.id;
    private final static int __ID_configId = StationConfigItems_.configId.id;
    private final static int __ID_key = StationConfigItems_.key.id;
    private final static int __ID_value = StationConfigItems_.value.id;
    private final static int __ID_status = StationConfigItems_.status.id;

    public StationConfigItemsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StationConfigItems_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(StationConfigItems entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final long put(StationConfigItems entity) {
        String key = entity.key;
        // Id 0 tells the collect call to skip the slot, so a null key or value is left out of the
        // record.
        int __key = key != null ? __ID_key : 0;
        String value = entity.value;
        int __value = value != null ? __ID_value : 0;

        // One call does the whole write, so it carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE;
        // the two strings fill two string slots, the three ints go into the long slots, and every
        // other slot gets id 0 and is skipped.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE | PUT_FLAG_FIRST,
                __key, key, __value, value, 0, null, 0, null,
                __ID_stationId, entity.stationId, __ID_configId, entity.configId, __ID_status, entity.status, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Keeps the new id on the object so a second put updates rather than inserts.
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class Factory implements CursorFactory<StationConfigItems> {
        @Override
        public Cursor<StationConfigItems> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StationConfigItemsCursor(tx, cursor, boxStore);
        }
    }
}
