// Stand-in for ObjectBox's io.objectbox.Property (objectbox-java): one stored field of an entity. Its id keys the
// values the generated cursors hand over; its name is the public entity field the in-memory store fills on reads.
package io.objectbox;

public class Property<ENTITY> {
    public final int id;
    final String name;

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
        this.id = id;
        this.name = name;
    }

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName) {
        this(entity, ordinal, id, type, name);
    }
}
