/*
 * Carries the user ID, email, passcode and access code for setting a new password, each stored
 * exactly as given.
 */
package com.alvonix.api.request;

public class UpdatePasswordRequest
{
    public int userId;
    public String email;
    public String passcode;
    public String accesscode;

    public UpdatePasswordRequest(int userId, String email, String passcode, String accesscode)
    {
        this.userId         = userId;
        this.email          = email;
        this.passcode       = passcode;
        this.accesscode     = accesscode;
    }
}
