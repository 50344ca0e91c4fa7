/*
 * ObjectBox entity for a saved favorite with a URI, a description, a size and an index, starting
 * as empty strings and zeros.
 */
package com.alvonix.opconnect.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class FavoriteLocations {
    @Id
    public long id;
    public int favoriteSize;
    public String favoriteURI;
    public String favoriteDesc;
    public int favoriteIndex;

    public FavoriteLocations() {
        this.favoriteSize = 0;
        this.favoriteURI = "";
        this.favoriteDesc = "";
        this.favoriteIndex = 0;
    }
}
