/*
 * Keeps the status and raw data text of the rate plan tier DataTransfer reply without parsing the
 * data, so callers read the tiers through getData.
 */
package com.alvonix.ocpp.conf;

import com.alvonix.ocpp.OcppMessage;

// Response carrying the rate plan tiers
public class RatePlanTierResponse extends OcppMessage {

    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect RatePlanTierRequest";

    public String status;
    public String data;

    public RatePlanTierResponse(String messageId, long eventTime, String status, String data) {
        super(messageId, ACTION, eventTime);
        this.status = status;
        this.data = data;
    }

    public RatePlanTierResponse(String status, String data) {
        this.status = status;
        this.data = data;
    }

    /**
     * Defaults are an empty message id, event time -1, a null status and empty data.
     */
    public RatePlanTierResponse() {
        super("", ACTION, -1);
        this.status = null;
        this.data = "";
    }

    public String getStatus() { return(status); }
    public String getData() { return(data); }

}
