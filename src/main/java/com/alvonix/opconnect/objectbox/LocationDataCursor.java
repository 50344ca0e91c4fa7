/*
 * Writes LocationData objects to ObjectBox in two native collect calls, because the entity's three
 * floats exceed the single float slot of the first call. The first call opens the put with both
 * strings, the flag and one float. The second call finishes the put with the other two floats and
 * the entity ID. The nested Factory builds this cursor for the store.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for LocationData.
 */
public final class LocationDataCursor extends Cursor<LocationData> {

    private final static LocationData_.LocationDataIdGetter ID_GETTER =
            LocationData_.__ID_GETTER;

    private final static int __ID_lastLongitude = LocationData_.lastLongitude.id;
    private final static int __ID_lastLatitude = LocationData_.lastLatitude.id;
    private final static int __ID_cameraLongitude = LocationData_.cameraLongitude.id;
    private final static int __ID_cameraLatitude = LocationData_.cameraLatitude.id;
    private final static int __ID_cameraZoom = LocationData_.cameraZoom.id;
    private final static int __ID_cameraDataSet = LocationData_.cameraDataSet.id;

    public LocationDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, LocationData_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(LocationData entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the given object to the entity store in two collect calls.
     *
     * @param entity object to write to the entity store
     * @return ID of the entity
     */
    @Override
    public long put(LocationData entity) {
        String lastLongitude = entity.lastLongitude;
        int __id2 = lastLongitude != null ? __ID_lastLongitude : 0;
        String lastLatitude = entity.lastLatitude;
        int __id3 = lastLatitude != null ? __ID_lastLatitude : 0;

        // Flag 1 with key 0 opens the put. cameraDataSet goes into the first long slot as 1 or 0,
        // and cameraLongitude goes into the only float slot. The ID this call returns is
        // overwritten by the next call.
        long id = collect313311(cursor, 0, 1,
                __id2, lastLongitude, __id3, lastLatitude,
                0, null, 0, null,
                __ID_cameraDataSet, entity.cameraDataSet ? 1 : 0,
                0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, __ID_cameraLongitude, entity.cameraLongitude,
                0, 0);

        // collect002033 offers two long, three float and three double slots, and only the first
        // two float slots are used here. Flag 2 completes the put with entity.id, where 0 asks for
        // a new ID, and the ID the store used is written back to the entity.
        entity.id = id = collect002033(cursor, entity.id, 2,
                0, 0,
                0, 0,
                __ID_cameraLatitude, entity.cameraLatitude,
                __ID_cameraZoom, entity.cameraZoom,
                0, 0, 0, 0,
                0, 0, 0, 0);

        return id;
    }

    @Internal
    static final class Factory implements CursorFactory<LocationData> {
        @Override
        public Cursor<LocationData> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new LocationDataCursor(tx, cursor, boxStore);
        }
    }
}
