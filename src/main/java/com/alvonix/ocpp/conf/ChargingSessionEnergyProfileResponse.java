/*
 * Carries only the status of the energy profile DataTransfer reply. The three constructors differ
 * in whether the message id, action and event time are given, set to empty with -1, or left to the
 * base class.
 */
package com.alvonix.ocpp.conf;

import com.alvonix.ocpp.OcppMessage;

public class ChargingSessionEnergyProfileResponse extends OcppMessage {

    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect EnergyProfile";

    public String status;

    public ChargingSessionEnergyProfileResponse(String messageId, long eventTime, String status) {
        super(messageId, ACTION, eventTime);
        this.status = status;
    }

    public ChargingSessionEnergyProfileResponse(String status) {
        this.status = status;
    }

    public ChargingSessionEnergyProfileResponse() {
        super("", ACTION, -1);
        this.status = null;
    }

    public String getStatus() { return(status); }

}
