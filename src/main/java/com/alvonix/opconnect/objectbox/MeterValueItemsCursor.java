/*
 * Writes MeterValueItems records into the store through a native cursor handle. put sends the
 * entity's seven data fields in two consecutive native calls, then stores the returned id back on
 * the entity. The nested Factory is what MeterValueItems_ hands out so the store can build one of
 * these cursors for a transaction.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class MeterValueItemsCursor extends Cursor<MeterValueItems> {
    private final static MeterValueItems_.MeterValueItemsIdGetter ID_GETTER = MeterValueItems_.__ID_GETTER;

    /**
     * Property ids are copied once from MeterValueItems_ (stationId is 2, voltage is 8), so put
     * can label each value without looking it up on every call.
     */
    private final static int __ID_stationId = MeterValueItems_.stationId.id;
    private final static int __ID_connectorId = MeterValueItems_.connectorId.id;
    private final static int __ID_transactionId = MeterValueItems_.transactionId.id;
    private final static int __ID_timestamp = MeterValueItems_.timestamp.id;
    private final static int __ID_current = MeterValueItems_.current.id;
    private final static int __ID_energy = MeterValueItems_.energy.id;
    private final static int __ID_voltage = MeterValueItems_.voltage.id;

    public MeterValueItemsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MeterValueItems_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(MeterValueItems entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(MeterValueItems entity) {
        // This first of two calls sends the long and float fields with id 0 and pads the unused
        // slots with zeros. It has to come before the call below, which carries the real id and
        // finishes the write.
        collect002033(cursor, 0, 1,
                __ID_transactionId, entity.transactionId,
                __ID_timestamp, entity.timestamp,
                __ID_current, entity.current,
                __ID_energy, entity.energy,
                __ID_voltage, entity.voltage, 0, 0, 0, 0, 0, 0);

        long __assignedId = collect004000(cursor, entity.id, 2,
                __ID_stationId, entity.stationId,
                __ID_connectorId, entity.connectorId, 0, 0, 0, 0);

        // Writing the returned id back means a later put of the same object targets this record
        // instead of adding another.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<MeterValueItems> {
        @Override
        public Cursor<MeterValueItems> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MeterValueItemsCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
