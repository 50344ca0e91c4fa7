/*
 * Writes UserStations objects to ObjectBox with a single native collect call per put, using
 * property ids read from UserStations_ when the class loads. getId defers to UserStations_'s id
 * getter, and the nested Factory lets the store build this cursor for a transaction.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class UserStationsCursor extends Cursor<UserStations> {
    private static final UserStations_.UserStationsIdGetter ID_GETTER = UserStations_.__ID_GETTER;

    private final static int __ID_stationId = UserStations_.stationId.id;
    private final static int __ID_name = UserStations_.name.id;
    private final static int __ID_location = UserStations_.location.id;
    private final static int __ID_state = UserStations_.state.id;
    private final static int __ID_unackSize = UserStations_.unackSize.id;
    private final static int __ID_lastReceived = UserStations_.lastReceived.id;
    private final static int __ID_macAddress = UserStations_.macAddress.id;

    public UserStationsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, UserStations_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(UserStations object) {
        return ID_GETTER.getId(object);
    }

    @Override
    public long put(UserStations entity) {
        String name = entity.name;
        // Null strings get id 0, so their slot carries no property. These fields have no default
        // text, so a new object passes all three with id 0.
        int __id1 = name != null ? __ID_name : 0;
        String location = entity.location;
        int __id2 = location != null ? __ID_location : 0;
        String macAddress = entity.macAddress;
        int __id7 = macAddress != null ? __ID_macAddress : 0;
        // One call carries all seven properties and the entity id, with zeros filling unused
        // slots, and returns the stored id. An id of 0 asks the store to assign a new one.
        long __id = collect313311(cursor, entity.id, 3,
                __id1, name, __id2, location, __id7, macAddress, 0, null,
                __ID_lastReceived, entity.lastReceived,
                __ID_stationId, entity.stationId,
                __ID_state, entity.state,
                __ID_unackSize, entity.unackSize,
                0, 0, 0, 0, 0, 0, 0, 0);
        // Written back so that a later put of this object updates the same record.
        entity.id = __id;

        return __id;
    }


    @Internal
    static final class Factory implements CursorFactory<UserStations> {
        @Override
        public Cursor<UserStations> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UserStationsCursor(tx, cursor, boxStore);
        }
    }
}
