/*
 * Result of adding a user: an accepted flag, an error text, and a UserId that stays -1 unless set.
 */
package com.alvonix.api.response;

public class AddUserResponse {
    public boolean Accepted = false;
    public String Error = null;
    public int UserId = -1;
}
