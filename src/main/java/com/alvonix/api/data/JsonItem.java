package com.alvonix.api.data;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/*-----------------------------------------------------------------------------*/
/** Class used to hold a JSON item. JSON item lists are in format:
 *  
 *  "ITEMS":[{"ID":1,"Title":"some text","URI":"some text"},...]
 */
public class JsonItem {
	protected static final String ID_STR = "ID";
	protected static final String TITLE_STR = "Title";
	protected static final String URI_STR = "URI";

	// Class variables
	private int _id;
	private String _title;
	private String _uri;

	/*-----------------------------------------------------------------------------*/
	/* Ctor methods. */
	/**
	 * Ctor to initialize an empty JSON instance
	 */
	protected JsonItem()
	{
		// An ID of -1 marks an item that has not been read from JSON.
		_id = -1;
		_title = "";
		_uri = "";
	}

	/**
	 * Ctor to build a JSON item from the JSONReader passed in.
	 * 
	 * @param jsonReader
	 *            JsonReader to parse for a valid record.
	 */
	public JsonItem(JsonReader jsonReader) {
		// Keys match case-insensitively, and only when the value has the expected token type;
		// anything else is skipped so the reader stays aligned on the next name.
		try {
			// Parse the object element
			jsonReader.beginObject();

			// Iterate over this element, parse each instance
			while (jsonReader.hasNext()) {
				// Check for one of the fields.
				String entryName = jsonReader.nextName();

				// Check for the item of interest
				if ((entryName.equalsIgnoreCase(ID_STR))
				&& (jsonReader.peek() == JsonToken.NUMBER)) {
					_id = jsonReader.nextInt();
				} else if ((entryName.equalsIgnoreCase(TITLE_STR))
						&& (jsonReader.peek() == JsonToken.STRING)) {
					// Title and URI are trimmed as they are read.
					_title = jsonReader.nextString().trim();
				} else if ((entryName.equalsIgnoreCase(URI_STR))
						&& (jsonReader.peek() == JsonToken.STRING)) {
					_uri = jsonReader.nextString().trim();
				} else {
					// Skip over any non-handled records
					jsonReader.skipValue();
				}
			}

			jsonReader.endObject();

		} catch (IOException e) {
			// The error is printed and swallowed. Fields never read keep their Java defaults (0
			// and null), since this ctor does not initialize them.
			e.printStackTrace();
		}
	}

	/*-----------------------------------------------------------------------------*/
	/**
	 * @return the _id
	 */
	protected int getId() {
		return _id;
	}

	/**
	 * @return the _title
	 */
	protected String getTitle() {
		return _title;
	}

	/**
	 * @return the _uri
	 */
	protected String getUri() {
		return _uri;
	}

	/**
	 * @param _id
	 *            the _id to set
	 */
	protected void setId(int _id) {
		this._id = _id;
	}

	/**
	 * @param _title
	 *            the _title to set
	 */
	protected void setTitle(String _title) {
		this._title = _title;
	}

	/**
	 * @param _uri
	 *            the _uri to set
	 */
	protected void setUri(String _uri) {
		this._uri = _uri;
	}

	/**
	 * Method to return the item as a string.
	 * 
	 * @return String representation of the JSON item.
	 */
	@Override
	public String toString() {
		String jsonString = "";

		jsonString = "{\"" + ID_STR + "\":" + String.valueOf(getId());
		jsonString += ",\"" + TITLE_STR + "\":\"" + getTitle() + "\"";
		jsonString += ",\"" + URI_STR + "\":\"" + getUri() + "\"";
		jsonString += "}";

		return jsonString;
	}
	
	/**
	 * Method to return the hash code identifying a view of the item.
	 * @return The hash code of the item.
	 */
	@Override
	public int hashCode ()
	{
		// Two items with the same ID, title and URI hash alike; equals is not overridden, so it
		// still compares identity.
		return toString().hashCode();
	}
}
