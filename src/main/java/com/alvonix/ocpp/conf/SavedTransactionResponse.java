/*
 * Carries only the status of the saved transaction DataTransfer reply. The no-argument constructor
 * uses an empty message id and event time -1, while the status-only constructor leaves those to
 * the base class.
 */
package com.alvonix.ocpp.conf;

import com.alvonix.ocpp.OcppMessage;

public class SavedTransactionResponse extends OcppMessage {

    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect SavedTransaction";

    public String status;

    public SavedTransactionResponse(String messageId, long eventTime, String status) {
        super(messageId, ACTION, eventTime);
        this.status = status;
    }

    public SavedTransactionResponse(String status) {
        this.status = status;
    }

    public SavedTransactionResponse() {
        super("", ACTION, -1);
        this.status = null;
    }

    public String getStatus() { return(status); }

}
