/*
 * Pairs a URI and a description, both trimmed and fixed at construction, with a mutable index that
 * the favorites list rewrites when it removes or reorders items. Equality ignores case for the URI
 * and description but needs equal indexes. toString gives one JSON-like object such as
 * {"URI":"a","Title":"b","Index":2}, and hashCode is derived from that text.
 */
package com.alvonix.opconnect.likes;

/*
    Simple class to hold and manage the location information
    stored for a users Favorites List
 */

@SuppressWarnings("WeakerAccess")
public class FavoriteLocationItem {

    private final String _locationUri;
    private final String _description;
    /**
     * Stays 0 under the two-argument constructor until setIndex is called.
     */
    private int _index;

    protected FavoriteLocationItem (String uriIn, String descIn) {

        // trim is called on both arguments, so neither may be null.
        _locationUri = uriIn.trim();
        _description = descIn.trim();
    }

    protected FavoriteLocationItem (String uriIn, String descIn, int indexIn) {

        _locationUri = uriIn.trim();
        _description = descIn.trim();
        _index = indexIn;
    }

    protected String getLocationUri () {
        return _locationUri;
    }

    protected String getDescription () {
        return _description;
    }

    protected int getIndex() {
        return _index;
    }

    protected void setIndex(int indexIn) {
        _index = indexIn;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return (false);
        }

        if (other == this) {
            return (true);
        }

        if (other.getClass() != getClass()) {
            return (false);
        }

        FavoriteLocationItem otherItem = (FavoriteLocationItem) other;
        boolean result = (getLocationUri().equalsIgnoreCase(otherItem.getLocationUri()) &&
                          getDescription().equalsIgnoreCase(otherItem.getDescription()) &&
                          getIndex() == otherItem.getIndex());

        return (result);
    }

    @Override
    public String toString() {

        String result = "{\"URI\":\"" + getLocationUri() + "\"";
        result = result +  ",\"Title\":\"" + getDescription() + "\"";
        result = result +  ",\"Index\":" + getIndex();
        result = result + "}";

        return (result);
    }

    @Override
    public int hashCode() {
        return (toString().hashCode());
    }

}
