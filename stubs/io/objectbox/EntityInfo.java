// Stand-in for ObjectBox's io.objectbox.EntityInfo (objectbox-java): the description of an entity that the generated
// X_ classes give the in-memory store (class, properties, id, cursor factory).
package io.objectbox;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public interface EntityInfo<T> {
    Class<T> getEntityClass();

    Property<T>[] getAllProperties();

    Property<T> getIdProperty();

    int getEntityId();

    String getEntityName();

    String getDbName();

    IdGetter<T> getIdGetter();

    CursorFactory<T> getCursorFactory();
}
