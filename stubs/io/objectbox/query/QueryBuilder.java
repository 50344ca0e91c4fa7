// Stand-in for ObjectBox's io.objectbox.query.QueryBuilder (objectbox-java): joins the conditions the app uses with
// AND, as tests on a row of the in-memory Box (property id -> collected value; booleans are stored as 1/0).
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.Map;
import java.util.function.Predicate;

public class QueryBuilder<T> {
    public enum StringOrder {
        CASE_SENSITIVE
    }

    private final Box<T> box;
    private Predicate<Map<Integer, Object>> condition = row -> true;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    private QueryBuilder<T> and(Predicate<Map<Integer, Object>> test) {
        condition = condition.and(test);
        return this;
    }

    private static long number(Map<Integer, Object> row, Property<?> property) {
        return ((Number) row.get(property.id)).longValue();
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return and(row -> number(row, property) == value);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return equal(property, value ? 1 : 0);
    }

    public QueryBuilder<T> equal(Property<T> property, String value, StringOrder order) {
        return and(row -> value != null && value.equals(row.get(property.id)));
    }

    public QueryBuilder<T> notEqual(Property<T> property, long value) {
        return and(row -> number(row, property) != value);
    }

    public QueryBuilder<T> greater(Property<T> property, long value) {
        return and(row -> number(row, property) > value);
    }

    public QueryBuilder<T> between(Property<T> property, long value1, long value2) {
        return and(row -> number(row, property) >= value1 && number(row, property) <= value2);
    }

    /**
     * This builder stays usable after build(). ObjectBox closes its builder in build() and throws
     * IllegalStateException on any later call.
     */
    public Query<T> build() {
        return new Query<>(box, condition);
    }
}
