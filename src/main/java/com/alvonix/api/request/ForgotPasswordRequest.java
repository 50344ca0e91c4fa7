/*
 * Carries only the email address for a password reset request.
 */
package com.alvonix.api.request;

public class ForgotPasswordRequest
{
    String      email;

    public ForgotPasswordRequest(String email)
    {
        this.email  = email;
    }
}
