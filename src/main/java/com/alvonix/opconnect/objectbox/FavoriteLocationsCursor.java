/*
 * Writes FavoriteLocations objects to ObjectBox through a native put. The store uses the nested
 * Factory, registered in FavoriteLocations_, to build a cursor bound to a transaction. put then
 * passes every field to the native layer in a single collect call. Property IDs are copied once
 * from the FavoriteLocations_ metadata into static ints, so this class and that metadata must
 * agree on them. getId reads the ID field through the getter that both classes share.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for FavoriteLocations.
 */
public final class FavoriteLocationsCursor extends Cursor<FavoriteLocations> {

    private final static FavoriteLocations_.FavoriteLocationsIdGetter ID_GETTER =
            FavoriteLocations_.__ID_GETTER;

    /**
     * These are store property IDs, not ordinals. Each one tags a value in the collect call so the
     * native side knows which property the value fills.
     */
    private final static int __ID_favoriteSize = FavoriteLocations_.favoriteSize.id;
    private final static int __ID_favoriteURI = FavoriteLocations_.favoriteURI.id;
    private final static int __ID_favoriteDesc = FavoriteLocations_.favoriteDesc.id;
    private final static int __ID_favoriteIndex = FavoriteLocations_.favoriteIndex.id;

    public FavoriteLocationsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FavoriteLocations_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(FavoriteLocations entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the given object to the entity store.
     *
     * @param entity object to write to the entity store
     * @return ID of the entity
     */
    @Override
    public long put(FavoriteLocations entity) {
        // An ID of 0 asks the store to assign a new ID on this put.
        long idToPut = entity.id;

        String favoriteURI = entity.favoriteURI;
        // A null string gets property ID 0, so that property is left unset instead of being
        // written.
        int __id2 = favoriteURI != null ? __ID_favoriteURI : 0;
        String favoriteDesc = entity.favoriteDesc;
        int __id3 = favoriteDesc != null ? __ID_favoriteDesc : 0;

        // collect313311 has slots for 3 strings, 1 byte array, 3 longs, 3 ints, 1 float and 1
        // double. Flag 3 marks this call as both the first and the completing one, so the whole
        // object goes in at once. The two int fields travel in the first two long slots, and every
        // unused slot gets property ID 0.
        long id = collect313311(cursor, idToPut, 3,
                __id2, favoriteURI, __id3, favoriteDesc,
                0, null, 0, null,
                __ID_favoriteSize, entity.favoriteSize,
                __ID_favoriteIndex, entity.favoriteIndex,
                0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
        // The ID the store used is written back, so a later put of the same object updates it
        // instead of inserting it again.
        entity.id = id;

        return id;
    }

    @Internal
    static final class Factory implements CursorFactory<FavoriteLocations> {
        @Override
        public Cursor<FavoriteLocations> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FavoriteLocationsCursor(tx, cursor, boxStore);
        }
    }
}
