/*
 * Carries the email, country code and phone to be validated, along with flags asking for the email
 * PIN or the SMS PIN to be sent again.
 */
package com.alvonix.api.request;

public class SelfValidationRequest
{
    public String      Email           = null;
    public String      CountyCode      = null;
    public String      ContactPhone    = null;
    public boolean     EmailPinResend  = false;
    public boolean     SMSPinResend    = false;


    public SelfValidationRequest(String email, String countryCode, String contactPhone, boolean emailPinResend, boolean smsPinResend)
    {
        this.Email          = email;
        this.CountyCode     = countryCode;
        this.ContactPhone   = contactPhone;
        this.EmailPinResend = emailPinResend;
        this.SMSPinResend   = smsPinResend;
    }
}
