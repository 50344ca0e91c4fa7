/*
 * Writes QuickStartStations records through a native cursor handle. put sends all four fields
 * together with the entity's id in a single native call and copies the assigned id back onto the
 * entity. Factory lets the store create this cursor for a transaction.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class QuickStartStationsCursor extends Cursor<QuickStartStations> {
    private final static QuickStartStations_.QuickStartStationsIdGetter ID_GETTER = QuickStartStations_.__ID_GETTER;

    private final static int __ID_stationRadioId = QuickStartStations_.stationRadioId.id;
    private final static int __ID_stationName = QuickStartStations_.stationName.id;
    private final static int __ID_macAddress = QuickStartStations_.macAddress.id;

    public QuickStartStationsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, QuickStartStations_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(QuickStartStations entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(QuickStartStations entity) {
        // A null string is sent with property id 0 instead of its real id, so its slot is skipped
        // rather than written; for example, a null macAddress gives __id3 = 0.
        int __id2 = entity.stationName != null ? __ID_stationName : 0;
        int __id3 = entity.macAddress != null ? __ID_macAddress : 0;
        // Unused string and numeric slots are padded with 0 or null, and stationRadioId, a
        // primitive int, is always written.
        long __assignedId = collect313311(cursor, entity.id, 3,
                __id2, entity.stationName,
                __id3, entity.macAddress,
                0, null,
                0, null,
                __ID_stationRadioId, entity.stationRadioId, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<QuickStartStations> {
        @Override
        public Cursor<QuickStartStations> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new QuickStartStationsCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
