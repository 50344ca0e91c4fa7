/*
 * Keeps the status and raw data of a session cost DataTransfer reply. It extracts TransactionId
 * and Cost by splitting the data text on commas and colons rather than with a JSON parser.
 */
package com.alvonix.ocpp.conf;

import com.alvonix.ocpp.OcppMessage;

// Session cost DataTransfer response; transaction id and cost are parsed from the data payload.
public class ChargeSessionCostResponse extends OcppMessage {

    /**
     * Both constants match ChargeSessionCostRequest; only ACTION is passed to the base class.
     */
    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect SessionCost";

    public String status;
    public String data;
    public long transactionId;
    public float cost;

    public ChargeSessionCostResponse(String messageId, long eventTime, String status, String data) {
        super(messageId, ACTION, eventTime);
        this.transactionId = 0;
        this.cost = 0;
        this.status = status;
        this.data = data;
        parse();
    }

    /**
     * Calls the base no-argument constructor, so message id, action and event time are left to
     * OcppMessage.
     */
    public ChargeSessionCostResponse(String status, String data) {
        this.transactionId = 0;
        this.cost = 0;
        this.status = status;
        this.data = data;
        parse();
    }

    /**
     * Does not parse, so the transaction id and cost stay 0.
     */
    public ChargeSessionCostResponse() {
        super("", ACTION, -1);
        this.transactionId = 0;
        this.cost = 0;
        this.status = null;
        this.data = "";
    }

    public String getStatus() { return(status); }
    public String getData() { return(data); }
    public long getTransactionId() { return(transactionId); }
    public float getCost() { return(cost); }

    /**
     * Takes the text between the first '{' and the last '}', splits it on commas, then splits each
     * entry on colons, skipping entries that do not yield exactly two parts. For example,
     * {"TransactionId": 42, "Cost": "3.75"} gives transactionId 42 and cost 3.75. If either brace
     * is missing nothing changes, and a non-numeric value makes Long.valueOf or Float.valueOf
     * throw NumberFormatException out of the constructor.
     */
    private void parse() {
        if (data != null) {
            int indexStart = data.indexOf("{"); // start of json list
            int indexEnd = data.lastIndexOf("}"); // end of json list
            if ((indexStart != -1) && (indexEnd != -1)) {
                String dataCopy = data.substring(indexStart+1, indexEnd);
                String[] parameters = dataCopy.split(","); // get each key:value entry
                for (String parameter : parameters) {
                    String[] p = parameter.split(":"); // split the key:value
                    if (p.length == 2) {
                        p[1] = p[1].trim().replace("\"", "").trim(); // allow spaces and quoted values
                        // Keys are matched with contains, so their surrounding quotes and spaces
                        // never need stripping; TransactionId is tested before Cost.
                        if (p[0].contains("TransactionId")) {
                            transactionId = Long.valueOf(p[1]);
                        } else if (p[0].contains("Cost")) {
                            cost = Float.valueOf(p[1]);
                        } else if (p[0].contains("cost")) { // lowercase key is accepted as well
                            cost = Float.valueOf(p[1]);
                        }
                    }
                }
            }
        }
    }


}
