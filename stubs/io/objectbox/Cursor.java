// Stand-in for ObjectBox's io.objectbox.Cursor (objectbox-java). The generated XCursor.put(entity) hands the entity's
// values over in one or more collectXXX calls (pairs of property id and value; id 0 = no value); the last call,
// flagged PUT_FLAG_COMPLETE, stores them in the entity's in-memory Box and returns the id given to the row.
package io.objectbox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 2;

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Cursor<?>> openCursors = new ConcurrentHashMap<>();

    protected final long cursor;
    private final EntityInfo<T> entityInfo;
    private final BoxStore boxStore;
    private Map<Integer, Object> values = new HashMap<>();

    /**
     * The tx argument is not kept, and Box.put passes null for it; in ObjectBox the cursor works
     * inside that transaction, while here each completed put goes straight into the in-memory Box.
     */
    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStore = boxStore;
        openCursors.put(cursor, this);
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    static long newHandle() {
        return lastHandle.incrementAndGet();
    }

    void close() {
        openCursors.remove(cursor);
    }

    /**
     * In ObjectBox the collect calls are native and write through the cursor handle into the
     * database; here the handle only finds the open Cursor in a static map, so a handle already
     * closed gives a NullPointerException.
     */
    private static long collect(long cursor, long keyIfComplete, int flags, Object... idValuePairs) {
        return openCursors.get(cursor).addValues(keyIfComplete, flags, idValuePairs);
    }

    private long addValues(long keyIfComplete, int flags, Object[] idValuePairs) {
        if ((flags & PUT_FLAG_FIRST) != 0) {
            values = new HashMap<>();
        }
        for (int i = 0; i < idValuePairs.length; i += 2) {
            int propertyId = (Integer) idValuePairs[i];
            if (propertyId != 0) {
                values.put(propertyId, idValuePairs[i + 1]);
            }
        }
        if ((flags & PUT_FLAG_COMPLETE) == 0) {
            return 0;
        }
        return boxStore.boxFor(entityInfo.getEntityClass()).store(keyIfComplete, values);
    }

    protected static long collect313311(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String s1, int idStr2, String s2, int idStr3, String s3,
                                        int idBA1, byte[] ba1,
                                        int idLong1, long l1, int idLong2, long l2, int idLong3, long l3,
                                        int idInt1, int i1, int idInt2, int i2, int idInt3, int i3,
                                        int idFloat1, float f1, int idDouble1, double d1) {
        return collect(cursor, keyIfComplete, flags, idStr1, s1, idStr2, s2, idStr3, s3, idBA1, ba1,
                idLong1, l1, idLong2, l2, idLong3, l3, idInt1, i1, idInt2, i2, idInt3, i3,
                idFloat1, f1, idDouble1, d1);
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String s1, int idStr2, String s2, int idStr3, String s3,
                                        int idStr4, String s4) {
        return collect(cursor, keyIfComplete, flags, idStr1, s1, idStr2, s2, idStr3, s3, idStr4, s4);
    }

    protected static long collect004000(long cursor, long keyIfComplete, int flags,
                                        int idLong1, long l1, int idLong2, long l2, int idLong3, long l3,
                                        int idLong4, long l4) {
        return collect(cursor, keyIfComplete, flags, idLong1, l1, idLong2, l2, idLong3, l3, idLong4, l4);
    }

    protected static long collect002033(long cursor, long keyIfComplete, int flags,
                                        int idLong1, long l1, int idLong2, long l2,
                                        int idFloat1, float f1, int idFloat2, float f2, int idFloat3, float f3,
                                        int idDouble1, double d1, int idDouble2, double d2, int idDouble3, double d3) {
        return collect(cursor, keyIfComplete, flags, idLong1, l1, idLong2, l2, idFloat1, f1, idFloat2, f2,
                idFloat3, f3, idDouble1, d1, idDouble2, d2, idDouble3, d3);
    }
}
