/*
 * Serializable postal address for a billing card, with public fields that all start null.
 */
package com.alvonix.api.data;

import java.io.Serializable;

public class BillingAddress implements Serializable {
    public String Address1    = null;
    public String Address2    = null;
    public String City        = null;
    public String CountryCode = null;
    public String State       = null;
    public String Zip         = null;
}
