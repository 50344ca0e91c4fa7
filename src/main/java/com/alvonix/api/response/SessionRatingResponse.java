/*
 * Holds a session rating reply string, which is null until set.
 */
package com.alvonix.api.response;

public class SessionRatingResponse {
    public String ratingResponse = null;
}
