// Stand-in for ObjectBox's io.objectbox.query.Query (objectbox-java): a built condition that is run against the
// Box's current rows each time, so a query kept in a field sees later puts and removes.
package io.objectbox.query;

import io.objectbox.Box;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query<T> {
    private final Box<T> box;
    private final Predicate<Map<Integer, Object>> condition;

    Query(Box<T> box, Predicate<Map<Integer, Object>> condition) {
        this.box = box;
        this.condition = condition;
    }

    /** The matching entities in ascending id order. */
    public List<T> find() {
        return box.findWhere(condition);
    }

    public T findFirst() {
        List<T> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public long remove() {
        return box.removeWhere(condition);
    }
}
