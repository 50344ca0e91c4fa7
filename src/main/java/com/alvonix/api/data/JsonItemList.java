package com.alvonix.api.data;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.alvonix.opconnect.OpConnectApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/*-----------------------------------------------------------------------------*/
/**
 * Class used to hold a JSON item list. JSON item lists are in format:
 * 
 * "ITEMS":[{"ID":1,"Title":"some text","URI":"some text"},...]
 */
public class JsonItemList {
	protected static final String ITEMS_STR = "ITEMS";
	private static final String _CLASS = "JsonItemList";

	// Class variables
	private JsonItem _item;
	private ArrayList<JsonItem> _itemList;

	/*-----------------------------------------------------------------------------*/
	/* Ctor methods. */
	/**
	 * Ctor to build a list of any item found in the JSON object passed in. The
	 * JSON object must be delimited by a "{" and "}".
	 * 
	 * @param jsonReader
	 *            JsonReader to parse for the queued items.
	 */
	public JsonItemList(JsonReader jsonReader) {
		try {
			// Initialize the item and list
			_item = new JsonItem();
			_itemList = new ArrayList<JsonItem>();
			_itemList.clear();

			jsonReader.beginObject();

			while (jsonReader.hasNext()) {
				String entryName = jsonReader.nextName();

				// Uses the same case-insensitive, token-type-checked matching as JsonItem.
				if ((entryName.equalsIgnoreCase(JsonItem.ID_STR))
						&& (jsonReader.peek() == JsonToken.NUMBER)) {
					_item.setId(jsonReader.nextInt());
				} else if ((entryName.equalsIgnoreCase(JsonItem.TITLE_STR))
						&& (jsonReader.peek() == JsonToken.STRING)) {
					_item.setTitle(jsonReader.nextString().trim());
				} else if ((entryName.equalsIgnoreCase(JsonItem.URI_STR))
						&& (jsonReader.peek() == JsonToken.STRING)) {
					_item.setUri(jsonReader.nextString().trim());
				} else if ((entryName.equalsIgnoreCase(ITEMS_STR))
						&& (jsonReader.peek() == JsonToken.BEGIN_ARRAY)) {
					// Each array element must be an object, because the JsonItem ctor consumes
					// exactly one object.
					jsonReader.beginArray();

					while (jsonReader.hasNext()) {
						// Entries are kept in array order, and duplicates are kept.
						_itemList.add(new JsonItem(jsonReader));
					}

					jsonReader.endArray();
				} else {
					// Skip over any non-handled records
					jsonReader.skipValue();
				}
			}

			jsonReader.endObject();
		} catch (IllegalStateException e) {
			// Parse failures are logged only in non-release builds. Items added before the failure
			// stay in the list, and the object is still usable.
			if (!OpConnectApplication.isRelease) {
				Log.v("API", _CLASS + ".ctor(JsonReader)"
						+ "Unable to retrieve web page. URL may be invalid. " + e.toString());
			}
		} catch (IOException e) {
			if (!OpConnectApplication.isRelease) {
				Log.v("API", _CLASS + ".ctor(JsonReader)"
						+ "Unable to retrieve web page. URL may be invalid. " + e.toString());
			}
		}
	}

	/*-----------------------------------------------------------------------------*/
	/**
	 * Method returns the ID in the current item.
	 * 
	 * @return The first item ID.
	 */
	protected int getId() {
		return _item.getId();
	}

	/**
	 * Method returns the title in the current item.
	 * 
	 * @return The first item title.
	 */
	protected String getTitle() {
		return _item.getTitle();
	}

	/**
	 * Method returns the URI in the current item.
	 * 
	 * @return the _uri
	 */
	protected String getUri() {
		return _item.getUri();
	}

	/**
	 * Method returns a collection of item IDs.
	 * 
	 * @return {link Collection} containing the item IDs.
	 */
	public Collection<String> getItemIdList() {
		String uriString = "";
		ArrayList<String> itemIdList = new ArrayList<String>();

		itemIdList.clear();

		// Collects each item's URI in list order.
		for (int i = 0; i < _itemList.size(); i++) {
			uriString = _itemList.get(i).getUri();
			itemIdList.add(uriString);
		}

		return itemIdList;
	}

	/**
	 * Method returns a collection of item titles.
	 * 
	 * @return {link Collection} containing the item titles.
	 */
	public Collection<String> getItemTitleList() {
		String title = "";
		ArrayList<String> itemTitleList = new ArrayList<String>();

		for (int i = 0; i < _itemList.size(); i++) {
			title = _itemList.get(i).getTitle();
			itemTitleList.add(title);
		}

		return itemTitleList;
	}

	/**
	 * Method returns the URI associated with the specified {link
	 * JsonItem#URI_STR} name.
	 * 
	 * @param itemTitle
	 *            The title of the item.
	 * @return String containing the associated URI of the last matching item,
	 *         or null if no matching title was found.
	 */
	private String getItemUriByTitle(String itemTitle) {
		// The loop does not stop at a match, so the last item with a matching title wins.
		// getItemByTitle returns the first match instead. itemTitle must not be null.
		String uri = null;
		String title = "";

		// Remove any leading or trailing spaces
		itemTitle = itemTitle.trim();

		// Titles compare case-insensitively after the argument is trimmed.
		for (int i = 0; i < _itemList.size(); i++) {
			title = _itemList.get(i).getTitle();

			if (title.equalsIgnoreCase(itemTitle)) {
				uri = _itemList.get(i).getUri();
			}
		}

		return uri;
	}

	/**
	 * Method returns the {link JsonItem} associated with the item title passed
	 * in.
	 * 
	 * @param itemTitle
	 *            The title of the item as defined by {link
	 *            JsonItem#TITLE_STR}.
	 * @return The item if found, or null if no matching name was found.
	 */
	public JsonItem getItemByTitle(String itemTitle) {
		String title = "";

		// Remove any leading or trailing spaces
		itemTitle = itemTitle.trim();

		for (int i = 0; i < _itemList.size(); i++) {
			title = _itemList.get(i).getTitle();

			if (title.equalsIgnoreCase(itemTitle)) {
				return _itemList.get(i);
			}
		}

		return null;
	}

	/**
	 * Method returns the address associated with the specified title. The
	 * format required is compatible with the charging station interface to the
	 * API, i.e. everything up to and including the first "/" is removed.
	 * 
	 * @param title
	 *            The title of the item.
	 * @return String containing the associated ID or an empty string if not found.
	 */
	public String getItemIdByTitle(String title) {
		String itemUri = getItemUriByTitle(title);

		// If the item was found, remove the leading prefix up to the first "/"
		if (itemUri != null) {
			// Example: "stations/42" becomes "42". With no "/", indexOf returns -1, so the whole
			// URI is kept.
			itemUri = itemUri.substring(itemUri.indexOf("/") + 1);
		} else {
			itemUri = "";
		}

		return itemUri;
	}

	/**
	 * Method return the number of items in the list. The data is parsed into
	 * the class on construction.
	 * 
	 * @return The number of items in the list, if no items zero shall be
	 *         returned.
	 */
	public int getItemListSize() {
		// The ctor assigns _itemList before parsing, so after construction this is simply the list
		// size.
		return ((_itemList != null) ? (_itemList.size()) : (0));
	}

	/**
	 * Method returns a URI associated with the list item.
	 * 
	 * @param index
	 *            The index of the item in the range.
	 * @return The URI associated with the item, or an empty string if the index
	 *         is out of range.
	 */
	public String getItemUri(int index) {
		String idValue = "";

		// Range protection
		if ((index >= 0) && (index < _itemList.size())) {
			idValue = _itemList.get(index).getUri();
		}

		return idValue;
	}

	/**
	 * Method returns the title associated with the list item.
	 * 
	 * @param index
	 *            The index of the item in the range.
	 * @return The title associated with the item, or an empty string if the
	 *         index is out of range.
	 */
	public String getItemTitle(int index) {
		String titleValue = "";

		// Range protection
		if ((index >= 0) && (index < _itemList.size())) {
			titleValue = _itemList.get(index).getTitle();
		}

		return titleValue;
	}
}
