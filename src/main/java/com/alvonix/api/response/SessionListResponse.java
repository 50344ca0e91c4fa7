/*
 * Wraps a collection of session data entries, empty rather than null by default.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.SessionData;

import java.util.ArrayList;
import java.util.Collection;

public class SessionListResponse {
    public Collection<SessionData> SessionList = new ArrayList<SessionData>();
}
