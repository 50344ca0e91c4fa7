/*
 * Builds a DataTransfer request whose vendor id names the session cost exchange and whose data is
 * a one-field JSON object; for example, transaction id 42 gives {"TransactionId":42}.
 */
package com.alvonix.ocpp.req;

import com.alvonix.ocpp.OcppMessage;

// Asks for the cost of the session with the given transaction id
public class ChargeSessionCostRequest extends OcppMessage {

    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect SessionCost";

    public String vendorId;
    public String data;

    public ChargeSessionCostRequest(String messageId, long transactionId) {
        super(messageId, ACTION);
        this.vendorId = VENDOR_ID;

        this.data = "{";
        this.data += "\"TransactionId\":" + String.valueOf(transactionId);
        this.data += "}";
    }

    /**
     * Empty form with a null vendor id and null data.
     */
    public ChargeSessionCostRequest() {
        super("", ACTION);
        this.vendorId = null;
        this.data = null;
    }

}
