/*
 * Builds a DataTransfer request that reports a finished transaction. Times are formatted by
 * OcppDateTime, energy is sent in kWh, and the end charging time and user id are included only
 * when positive.
 */
package com.alvonix.ocpp.req;

import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.ocpp.OcppMessage;

public class SavedTransactionRequest extends OcppMessage {

    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect SavedTransaction";

    public String vendorId;
    public String data;

    // constructor for the saved transaction request
    public SavedTransactionRequest(String messageId,
                              long transactionId,
                              int StationId,
                              int connectorNum,
                              int userId,
                              long startTime,
                              long endTime,
                              long endChargingTime,
                              long energyWh) {
        super(messageId, ACTION);
        this.vendorId = VENDOR_ID;

        // construct the json data
        this.data = "{";
        this.data += "\"TransactionId\":" + transactionId; //long
        this.data += ",\"StationId\":" + StationId; // int
        this.data += ",\"ConnectorNum\":" + connectorNum; // int
        this.data += ",\"StartTime\":\"" + OcppDateTime.valueOf(Long.valueOf(startTime)) + "\""; // long
        this.data += ",\"EndTime\":\"" + OcppDateTime.valueOf(Long.valueOf(endTime)) + "\""; // long
        // The end charging time is left out when it is 0 or less.
        if (endChargingTime > 0) {
            this.data += ",\"EndChargingTime\":\"" + OcppDateTime.valueOf(Long.valueOf(endChargingTime)) + "\""; // long
        }
        // For example, 12500 Wh becomes 12.5 and is written as "EnergyUsed":12.5; the value passes
        // through float before the division.
        double kWh = (float)energyWh / 1000.0; // convert from Wh to kWh
        this.data += ",\"EnergyUsed\":" + kWh; // double
        if (userId > 0) { // optional field, omitted unless positive
            this.data += ",\"UserId\":" + userId; // int
        }
        this.data += "}"; // end of object

    }

    /**
     * Empty form with a null vendor id and null data.
     */
    public SavedTransactionRequest() {
        super("", ACTION);
        this.vendorId = null;
        this.data = null;
    }

}
