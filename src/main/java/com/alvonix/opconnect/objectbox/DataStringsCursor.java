/*
 * ObjectBox cursor that writes DataStrings objects. The factory creates one for each transaction,
 * and getId reads the id through DataStrings_. Because the first native call shown takes four
 * strings, put sends the five strings in two calls: an opening call and a closing one.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class DataStringsCursor extends Cursor<DataStrings> {
    private static final DataStrings_.DataStringsIdGetter ID_GETTER = DataStrings_.__ID_GETTER;

    private final static int __ID_sessionDataString = DataStrings_.sessionDataString.id;
    private final static int __ID_userDataString = DataStrings_.userDataString.id;
    private final static int __ID_autoTerminateDataString = DataStrings_.autoTerminateDataString.id;
    private final static int __ID_salt = DataStrings_.salt.id;
    private final static int __ID_initialVector = DataStrings_.initialVector.id;


    public DataStringsCursor(Transaction transaction, long cursor,
                             BoxStore boxStoreForEntities) {
        super(transaction, cursor, DataStrings_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DataStrings entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(DataStrings entity) {
        String sessionDataString = entity.sessionDataString;
        // A null string gets property id 0, which marks its slot as unused, so nothing is written
        // for it.
        int __id1 = sessionDataString != null ? __ID_sessionDataString : 0;
        String userDataString = entity.userDataString;
        int __id2 = userDataString != null ? __ID_userDataString : 0;
        String autoTerminateDataString = entity.autoTerminateDataString;
        int __id3 = autoTerminateDataString != null ? __ID_autoTerminateDataString : 0;
        String salt = entity.salt;
        int __id4 = salt != null ? __ID_salt : 0;

        // Carries the first four strings with id 0 and only PUT_FLAG_FIRST, which opens the put
        // without finishing it; no id is assigned yet.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, sessionDataString, __id2, userDataString, __id3, autoTerminateDataString, __id4, salt);

        String initialVector = entity.initialVector;
        int __id5 = initialVector != null ? __ID_initialVector : 0;

        // Sends the fifth string with the entity's real id and PUT_FLAG_COMPLETE, which ends the
        // put. The zeros fill unused slots, and an id of 0 asks the store for a new one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE, __id5, initialVector, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Written back so a later put of the same object updates its row.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<DataStrings> {
        @Override
        public Cursor<DataStrings> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new DataStringsCursor(tx, cursor, boxStoreForEntities);
        }
    }
}
