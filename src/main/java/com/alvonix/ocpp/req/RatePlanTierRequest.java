/*
 * Builds a DataTransfer request for the rate plan tiers whose data is an empty JSON object, so the
 * vendor id alone identifies what is asked for.
 */
package com.alvonix.ocpp.req;

import com.alvonix.ocpp.OcppMessage;

// Asks for the rate plan tiers
public class RatePlanTierRequest extends OcppMessage {

    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect RatePlanTierRequest";

    public String vendorId;
    public String data;

    public RatePlanTierRequest(String messageId) {
        super(messageId, ACTION);
        this.vendorId = VENDOR_ID;

        // json payload is empty
        this.data = "{ }";
    }

    /**
     * Empty form with a null vendor id and null data.
     */
    public RatePlanTierRequest() {
        super("", ACTION);
        this.vendorId = null;
        this.data = null;
    }

}
