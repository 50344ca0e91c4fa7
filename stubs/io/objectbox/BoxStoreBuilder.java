// Stand-in for ObjectBox's io.objectbox.BoxStoreBuilder (objectbox-java): collects the entities MyObjectBox registers
// and builds the in-memory BoxStore. The model bytes only matter to a native store; the in-memory one takes the
// entity layout from EntityInfo.
package io.objectbox;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BoxStoreBuilder {
    private final List<EntityInfo<?>> entities = new ArrayList<>();

    public BoxStoreBuilder(byte[] model) {
    }

    public void entity(EntityInfo<?> entityInfo) {
        entities.add(entityInfo);
    }

    /** The store lives in memory, so it needs no directory under the app's files: the context is not kept. */
    public BoxStoreBuilder androidContext(Context context) {
        return this;
    }

    public BoxStore build() {
        return new BoxStore(entities);
    }
}
