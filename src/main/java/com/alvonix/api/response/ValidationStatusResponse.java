/*
 * Email and SMS PIN status codes, both zero by default.
 */
package com.alvonix.api.response;

public class ValidationStatusResponse {
    public int EmailPinStatus = 0;
    public int SMSPinStatus = 0;
}
