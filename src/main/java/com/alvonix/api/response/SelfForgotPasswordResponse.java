/*
 * Password-reset result; ErrorCode and UserId default to -1 and AccessCode to null.
 */
package com.alvonix.api.response;

public class SelfForgotPasswordResponse {
    public boolean Accepted = false;
    public int ErrorCode = -1;
    public String AccessCode = null;
    public int UserId = -1;
}
