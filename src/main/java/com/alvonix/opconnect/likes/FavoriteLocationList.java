/*
 * Keeps the user's favorites as an in-memory list of items, backed by an ObjectBox box of
 * FavoriteLocations rows. The constructor first moves any legacy SharedPreferences entries into
 * the box, deleting them as it goes, and then loads every row from the box into the list. Later
 * lookups and edits work on the in-memory list only, and nothing reaches the box until save()
 * replaces its contents with the current list. URI and description comparisons ignore case, and
 * removal and reorder renumber each item's index to its new slot.
 */
package com.alvonix.opconnect.likes;

import android.content.SharedPreferences;

import com.alvonix.opconnect.objectbox.FavoriteLocations;
import com.alvonix.opconnect.objectbox.ObjectBox;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Management layer for the dynamic favorites list.
 * <p>
 * ObjectBox is used as the persistent store. Legacy data kept in SharedPreferences is migrated
 * at initialization with a simple transfer and delete.
 */
@SuppressWarnings("WeakerAccess")
public class FavoriteLocationList {

    /**
     * Static, so every instance shares the box assigned by the latest constructor call.
     */
    private static Box<FavoriteLocations> _favoriteLocationsBox;
    /**
     * Legacy key names: the count is stored under the size key, and item i under each prefix
     * followed by i.
     */
    private static final String _FAVORITE_SIZE = "OpConnect_FavoriteSize";
    private static final String _FAVORITE_URI = "OpConnect_FavoriteUri_";
    private static final String _FAVORITE_DESC = "OpConnect_FavoriteDescription_";
    private static final String _FAVORITE_INDEX = "OpConnect_FavoriteIndex_";
    private ArrayList<FavoriteLocationItem> _favoriteLocationItemList = new ArrayList<>();

    public FavoriteLocationList(SharedPreferences favoritePref) {

        _favoriteLocationsBox = ObjectBox.get().boxFor(FavoriteLocations.class);
        // Built before migration but run after it, so the query result includes the migrated rows.
        Query<FavoriteLocations> query = _favoriteLocationsBox.query().build();

        SharedPreferences.Editor editor = favoritePref.edit();

        // MIGRATE: read sharedPreferences and store in ObjectBox db
        int sizeValue = favoritePref.getInt(_FAVORITE_SIZE,0);

        // Migration runs only when a positive legacy count exists; the box is emptied first so the
        // migrated rows replace whatever it held.
        if(sizeValue > 0){

            _favoriteLocationsBox.removeAll();
            for (int i = 0; i < sizeValue; ++i) {
                String uri = _FAVORITE_URI + String.valueOf(i);
                String desc = _FAVORITE_DESC + String.valueOf(i);
                String index = _FAVORITE_INDEX + String.valueOf(i);

                String uriVal = favoritePref.getString(uri, "");
                String descVal = favoritePref.getString(desc,"");
                int indexVal = favoritePref.getInt(index,i);  // defaults to the stored position

                FavoriteLocations location = new FavoriteLocations();
                // Every migrated row records the total legacy count.
                location.favoriteSize = sizeValue;
                location.favoriteURI = uriVal;
                location.favoriteDesc = descVal;
                location.favoriteIndex = indexVal;

                _favoriteLocationsBox.put(location);

                // remove legacy entries as they are migrated
                editor.remove(uri);
                editor.remove(desc);
                editor.remove(index);
                // Legacy keys are committed away one item at a time, with the count key removed
                // last, so a later construction reads a count of 0 and skips migration.
                editor.commit();
            }
            editor.remove(_FAVORITE_SIZE);
            editor.commit();
        }

        // MANAGE: read items from box and store in private list
        List<FavoriteLocations> locationList = query.find();

        // Items are loaded in the order the query returns them, keeping the stored index values as
        // read.
        if(locationList.size()>0) {

            int listSize = locationList.size();
            for (int i = 0; i < listSize; ++i) {

                String uriVal = locationList.get(i).favoriteURI;
                String descVal = locationList.get(i).favoriteDesc;
                int indexVal = locationList.get(i).favoriteIndex;

                FavoriteLocationItem item = new FavoriteLocationItem(uriVal, descVal, indexVal);
                _favoriteLocationItemList.add(item);
            }
        }
    }

    protected ArrayList<FavoriteLocationItem> getFavoriteList() {

        // Returns the internal list itself, so a caller that changes it changes this object's
        // state.
        return (_favoriteLocationItemList);
    }

    protected FavoriteLocationItem getAt(int index) {

        FavoriteLocationItem result = null;
        // Returns null for an index at or past the end of the list.
        if (index < _favoriteLocationItemList.size()) {
            result = _favoriteLocationItemList.get(index);
        }

        return (result);
    }

    protected String getUriOf (String description) {

        String result = "";

        for (int i = 0; i < _favoriteLocationItemList.size(); ++i) {

            FavoriteLocationItem item = _favoriteLocationItemList.get(i);
            // Scanning continues after a match, so the last item whose description matches without
            // regard to case wins; no match gives an empty string.
            if (item.getDescription().equalsIgnoreCase(description)) {
                result = item.getLocationUri();
            }
        }

        return (result);
    }

    public void save () {

        // SAVE: replace the stored favorites with the current list
        _favoriteLocationsBox.removeAll();

        // Each current item becomes a new row carrying its URI, description and index, and every
        // row also gets the current list size; an empty list leaves the box empty.
        for (int i = 0; i < _favoriteLocationItemList.size(); ++i) {

            FavoriteLocationItem item = _favoriteLocationItemList.get(i);

            FavoriteLocations location = new FavoriteLocations();
            location.favoriteURI = item.getLocationUri();
            location.favoriteDesc = item.getDescription();
            location.favoriteIndex = item.getIndex();
            location.favoriteSize = _favoriteLocationItemList.size();

            _favoriteLocationsBox.put(location);
        }
    }

    public boolean isAFavorite (String uri) {

        // The argument is trimmed and compared without regard to case, and the loop stops at the
        // first match.
        String inUri = uri.trim();
        boolean found = false;
        for (int i = 0; (i < _favoriteLocationItemList.size()) && (found == false); ++i) {
            FavoriteLocationItem item = _favoriteLocationItemList.get(i);
            if (item.getLocationUri().equalsIgnoreCase(inUri)) {
                found = true;
            }
        }

        return (found);
    }

    public void append (String uri, String description) {

        FavoriteLocationItem addItem = new FavoriteLocationItem(uri, description);
        _favoriteLocationItemList.add(addItem);
        // The index is set after adding, so it equals the new list size: appending to a list of
        // two items gives index 3.
        addItem.setIndex(_favoriteLocationItemList.size());
    }

    public void remove (String uri) {

        String inUri = uri.trim();

        // Every item whose URI matches without regard to case is removed, and the remaining items
        // are renumbered from 0 in list order. Decrementing i after a removal checks the item that
        // slid into slot i.
        if (isAFavorite(inUri)) {

            int newIndex = 0;
            for (int i = 0; i < _favoriteLocationItemList.size(); ++i) {
                FavoriteLocationItem item = _favoriteLocationItemList.get(i);
                if (item.getLocationUri().equalsIgnoreCase(inUri)) {
                    _favoriteLocationItemList.remove(i);
                    --i;
                }
                else {
                    item.setIndex(newIndex);
                    ++newIndex;
                }
            }
        }
    }

    protected void remove (int index) {

        // Removes items whose stored index equals the argument, not the item at that list slot;
        // the size check only rejects arguments at or past the list length. Remaining items are
        // renumbered from 0.
        if (_favoriteLocationItemList.size() > index) {

            int newIndex = 0;
            for (int i = 0; i < _favoriteLocationItemList.size(); ++i) {
                FavoriteLocationItem item = _favoriteLocationItemList.get(i);
                if (item.getIndex() == index) {
                    _favoriteLocationItemList.remove(i);
                    --i;
                }
                else {
                    item.setIndex(newIndex);
                    ++newIndex;
                }
            }
        }
    }

    protected void reorder (String uriIn, int newIndex) {

        ArrayList<FavoriteLocationItem> copy = new ArrayList<>();
        String inUri = uriIn.trim();
        if (isAFavorite(inUri)) {

            FavoriteLocationItem addBack = null;
            // Only the first match becomes the moved item, but the loop below skips every item
            // with that URI, so other entries matching without regard to case are left out of the
            // rebuilt list.
            for (int i = 0; (i < _favoriteLocationItemList.size()) && (addBack == null); ++i) {
                FavoriteLocationItem item = _favoriteLocationItemList.get(i);
                if (item.getLocationUri().equalsIgnoreCase(inUri)) {
                    addBack = item;
                }
            }

            // Rebuilds the list without the moved item, inserts it when the counter c reaches
            // newIndex, and renumbers every index to its new slot. Example: items A,B,C,D with
            // reorder(B, 2) give A,C,B,D; with newIndex 3 or more, B is appended, giving A,C,D,B.
            boolean placed = false;
            int c = 0;
            for (int i = 0; i < _favoriteLocationItemList.size(); ++i) {
                FavoriteLocationItem item = _favoriteLocationItemList.get(i);
                if (item.getLocationUri().equalsIgnoreCase(inUri)) {
                    continue;
                }
                if (c == newIndex && addBack != null && !placed) {
                    addBack.setIndex(c);
                    copy.add(addBack);
                    placed = true;
                    ++c;
                }
                item.setIndex(c);
                copy.add(item);
                ++c;
            }
            // the moved item goes last when the target is past the other items
            if (addBack != null && !placed) {
                addBack.setIndex(c);
                copy.add(addBack);
            }

            // The original list object is cleared and refilled rather than replaced, so holders of
            // the same reference, such as the fragment's adapter, see the new order.
            _favoriteLocationItemList.clear();
            _favoriteLocationItemList.addAll(copy);
        }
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

        FavoriteLocationList list = (FavoriteLocationList) other;
        // Two lists are equal only if they have the same size and items that are pairwise equal in
        // order, using item equality: text compared without regard to case, and an exact index.
        if (list.getFavoriteList().size() != _favoriteLocationItemList.size()) {
            return (false);
        }

        boolean result = true;
        for (int i = 0; (i < _favoriteLocationItemList.size()) && (result == true); ++i) {
            result = getAt(i).equals(list.getAt(i));
        }

        return (result);
    }

    @Override
    public String toString() {

        String json = "";

        // Format of json stringfication
        // {"FavoriteList":[{"URI":"xxx","Title":"yyy","Index":1}, {...etc}]}

        if ((_favoriteLocationItemList == null) || (_favoriteLocationItemList.size() == 0)) {
            // An empty list produces {"FavoriteList":[null]}.
            json = "{\"FavoriteList\":[null";
        }
        else {
            final int size = _favoriteLocationItemList.size();
            json = "{\"FavoriteList\":[";
            for (int i = 0; i < size; ++i) {
                json = json + getAt(i).toString();
                if ((i + 1) < size) {
                    json = json + ",";
                }
            }
        }
        json = json + "]";
        json = json + "}";

        return (json);
    }

    @Override
    public int hashCode() {
        // Derived from the JSON text built by toString.
        return (toString().hashCode());
    }


}
