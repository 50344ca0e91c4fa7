// Stand-in for ObjectBox's io.objectbox.BoxStore (objectbox-java): an in-memory store holding one Box per entity.
// All reads and writes of all boxes run under this object's lock, which is also the "transaction" of runInTx.
package io.objectbox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxStore {
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(List<EntityInfo<?>> entities) {
        for (EntityInfo<?> info : entities) {
            boxes.put(info.getEntityClass(), new Box<>(this, info));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        return (Box<T>) boxes.get(entityClass);
    }

    public void runInTx(Runnable runnable) {
        synchronized (this) {
            runnable.run();
        }
    }
}
