/*
 * Parses a JSON object with an "Approved" boolean and an "Error" number into an approval result,
 * which defaults to not approved with error 0. Keys match without regard to case. A key whose
 * value has another token type is skipped, as is any other key. A read failure is only logged
 * outside release builds and keeps whatever fields were read before it. Equality uses the same two
 * fields, and hashing goes through the JSON text that toString builds from them.
 */
package com.alvonix.opclient.object;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.alvonix.opconnect.OpConnectApplication;

import java.io.IOException;

public class AuthorizationResponse {

	private static final String ERROR_STR = "Error";
	private static final String APPROVED_STR = "Approved";
	private static final String _CLASS = "AuthorizationResponse";
	private boolean _approved;
	private int _error;
	
	public AuthorizationResponse() {
		initialize();
	}
	
	private void initialize() {
		_approved = false;
		_error = 0;
	}

	public AuthorizationResponse(JsonReader reader) {
		
		initialize();
		try {
			// Read the object
			reader.beginObject();
			while (reader.hasNext()) {

				String name = reader.nextName();
				// The peek check means a value such as "approved":"true" is skipped instead of
				// throwing, so _approved stays false.
				if (name.equalsIgnoreCase(APPROVED_STR) && reader.peek() == JsonToken.BOOLEAN) {
					_approved = reader.nextBoolean();
				} else if (name.equalsIgnoreCase(ERROR_STR) && reader.peek() == JsonToken.NUMBER) {
					_error = reader.nextInt();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();

		} catch (IllegalStateException e1) {

			if (!OpConnectApplication.isRelease) {
				Log.v("API", _CLASS + ".ctor(JSonReader)" + "Unable to retrieve web page. URL may be invalid. " + e1.toString());
			}
		} catch (IOException e) {
			if (!OpConnectApplication.isRelease) {
				Log.v("API", _CLASS + ".ctor(JSonReader)" + "Unable to retrieve web page. URL may be invalid. " + e.toString());
			}
		}
	}

	public boolean isApproved() {
		return _approved;
	}

	public int getError() {
		return _error;
	}

	@Override
	public int hashCode() {
		// Hashing the toString text keeps hashCode consistent with equals, since both depend only
		// on the two fields, for example {"Approved":true,"Error":0}.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (obj.getClass() != getClass())
			return false;

		AuthorizationResponse other = (AuthorizationResponse) obj;
		return (isApproved() == other.isApproved() && getError() == other.getError());
	}

    @Override
    public String toString() {

        String returnString = "{\"Approved\":" + isApproved();
        returnString += ",\"Error\":" + getError();
        returnString += "}";

        return returnString;
    }	
}
