/*
 * Holds the email PIN and phone PIN to be checked, both as text.
 */
package com.alvonix.api.request;

public class ValidatePins
{
    public String PhonePIN = null;
    public String EmailPIN = null;

    public ValidatePins(String emailPin, String phonePin)
    {
        this.PhonePIN = phonePin;
        this.EmailPIN = emailPin;
    }


    /**
     * The numbers become decimal text with no padding, so leading zeros can't be carried; 731
     * gives "731".
     */
    public ValidatePins(int emailPin, int phonePin)
    {
        this.PhonePIN = String.valueOf(phonePin);
        this.EmailPIN = String.valueOf(emailPin);
    }
}
