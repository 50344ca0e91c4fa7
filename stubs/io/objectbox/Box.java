// Stand-in for ObjectBox's io.objectbox.Box (objectbox-java): the in-memory rows of one entity, kept by ascending id.
// A row holds the values the generated cursor collected (property id -> String / Number; booleans as 1/0, dates as
// epoch ms). Reads build a fresh entity from a row through its public no-arg constructor and public fields, so callers
// change their copies and put them back, as with the real store. Everything runs under the BoxStore lock.
package io.objectbox;

import io.objectbox.exception.DbException;
import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    private final TreeMap<Long, Map<Integer, Object>> rows = new TreeMap<>();
    private long lastId;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    /** Inserts the entity when its id is 0 (the cursor writes the new id into it), else replaces the row. */
    public long put(T entity) {
        synchronized (store) {
            Cursor<T> cursor = info.getCursorFactory().createCursor(null, Cursor.newHandle(), store);
            try {
                return cursor.put(entity);
            } finally {
                cursor.close();
            }
        }
    }

    /** Called by the cursor, with the store lock held, once all values of a put are collected. */
    long store(long id, Map<Integer, Object> values) {
        if (id == 0) {
            id = ++lastId;
        } else if (id > lastId) {
            lastId = id;
        }
        Map<Integer, Object> row = new HashMap<>(values);
        row.put(info.getIdProperty().id, id);
        rows.put(id, row);
        return id;
    }

    public void remove(long id) {
        synchronized (store) {
            rows.remove(id);
        }
    }

    public void remove(T entity) {
        remove(info.getIdGetter().getId(entity));
    }

    public void removeAll() {
        synchronized (store) {
            rows.clear();
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** For io.objectbox.query.Query: the rows matching the condition, as new entities in ascending id order. */
    public List<T> findWhere(Predicate<Map<Integer, Object>> condition) {
        synchronized (store) {
            List<T> result = new ArrayList<>();
            for (Map<Integer, Object> row : rows.values()) {
                if (condition.test(row)) {
                    result.add(read(row));
                }
            }
            return result;
        }
    }

    /** For io.objectbox.query.Query: removes the rows matching the condition and returns how many. */
    public long removeWhere(Predicate<Map<Integer, Object>> condition) {
        synchronized (store) {
            int before = rows.size();
            rows.values().removeIf(condition);
            return before - rows.size();
        }
    }

    private T read(Map<Integer, Object> row) {
        Class<T> entityClass = info.getEntityClass();
        try {
            T entity = entityClass.getConstructor().newInstance();
            for (Property<T> property : info.getAllProperties()) {
                // This needs a public field for each property and a public no-arg constructor.
                // ObjectBox needs neither, because its generated cursor sets the fields.
                Field field = entityClass.getField(property.name);
                field.set(entity, fromRow(row.get(property.id), field.getType()));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new DbException("Cannot read " + info.getEntityName(), e);
        }
    }

    /** Turns a collected value back into the field's type; a String or Date that was null has no value. */
    private static Object fromRow(Object value, Class<?> type) {
        if (value == null || type == String.class) {
            return value;
        }
        Number number = (Number) value;
        if (type == Date.class) {
            return new Date(number.longValue());
        } else if (type == boolean.class) {
            return number.longValue() != 0;
        } else if (type == int.class) {
            return number.intValue();
        } else if (type == long.class) {
            return number.longValue();
        } else if (type == float.class) {
            return number.floatValue();
        }
        return number.doubleValue();
    }
}
