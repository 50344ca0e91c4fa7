/*
 * ObjectBox cursor that writes ActiveSessions objects to the store. The factory creates one for
 * each transaction, and getId reads the id through the getter shared from ActiveSessions_. The
 * property ids are copied from ActiveSessions_ once, when the class loads, and put sends all seven
 * non-id values in a single native call.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class ActiveSessionsCursor extends Cursor<ActiveSessions> {
    private static final ActiveSessions_.ActiveSessionsIdGetter ID_GETTER = ActiveSessions_.__ID_GETTER;

    private final static int __ID_stationName = ActiveSessions_.stationName.id;
    private final static int __ID_radioId = ActiveSessions_.radioId.id;
    private final static int __ID_isBleSession = ActiveSessions_.isBleSession.id;
    private final static int __ID_isQRSession = ActiveSessions_.isQRSession.id;
    private final static int __ID_connectorId = ActiveSessions_.connectorId.id;
    private final static int __ID_recordCreated = ActiveSessions_.recordCreated.id;
    private final static int __ID_stationCommModel = ActiveSessions_.stationCommModel.id;


    public ActiveSessionsCursor(Transaction transaction, long cursor,
                                BoxStore boxStoreForEntities) {
        super(transaction, cursor, ActiveSessions_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(ActiveSessions entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(ActiveSessions entity) {
        String stationName = entity.stationName;
        // A null string or date is passed with property id 0, which marks that slot as unused, so
        // the value is not written.
        int __id1 = stationName != null ? __ID_stationName : 0;

        Date recordCreated = entity.recordCreated;
        int __id7 = recordCreated != null ? __ID_recordCreated : 0;

        // One call carries all values, with the FIRST and COMPLETE flags marking it as both start
        // and end of the put. The date goes as epoch milliseconds (null becomes 0 with id 0) and
        // booleans go as 1 or 0. An entity id of 0 asks the store for a new id.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, stationName, 0, null, 0, null, 0, null, __id7, __id7 != 0 ? recordCreated.getTime() : 0, __ID_radioId, entity.radioId, __ID_connectorId, entity.connectorId, __ID_stationCommModel, entity.stationCommModel, __ID_isBleSession, entity.isBleSession ? 1 : 0, __ID_isQRSession, entity.isQRSession ? 1 : 0, 0, 0, 0, 0);
        // Writing the assigned id back makes a later put of the same object update its row instead
        // of inserting another.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<ActiveSessions> {
        @Override
        public Cursor<ActiveSessions> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new ActiveSessionsCursor(tx, cursor, boxStoreForEntities);
        }
    }
}
