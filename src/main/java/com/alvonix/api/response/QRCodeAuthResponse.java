/*
 * Approval flag, error code and token auth id for a QR code authorization; Approved is a Boolean
 * object and stays null until set.
 */
package com.alvonix.api.response;

public class QRCodeAuthResponse {
    public Boolean Approved;
    public int Error;
    public int TokenAuthId = 0;
}
