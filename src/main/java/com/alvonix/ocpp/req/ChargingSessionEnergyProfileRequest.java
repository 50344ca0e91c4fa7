/*
 * Builds a DataTransfer request that reports a session's meter readings. The constructor writes
 * station, connector, transaction, start time, sampling interval and the current and voltage
 * arrays into a JSON string by hand.
 */
package com.alvonix.ocpp.req;

import com.syrorex.ocpp.OcppDateTime;
import com.alvonix.ocpp.OcppMessage;

public class ChargingSessionEnergyProfileRequest extends OcppMessage {
    private static String ACTION = "/DataTransfer";
    private static String VENDOR_ID = "OpConnect EnergyProfile";

    public String vendorId;
    public String data;

    public ChargingSessionEnergyProfileRequest(String messageId, int stationId, int connectorNum, long transactionId, long startTime, int interval, float[] currents, float[] voltages) {
        super(messageId, ACTION);
        this.vendorId = VENDOR_ID;
        this.data = null;

        String jsondata = "{";
        jsondata += "\"StationId\":" + String.valueOf(stationId); //int
        jsondata += ",\"ConnectorNum\":" + String.valueOf(connectorNum); //int
        jsondata += ",\"TransactionId\":" + String.valueOf(transactionId); //long
        // The start time is formatted by OcppDateTime and quoted as a string.
        jsondata += ",\"StartTime\":\"" + OcppDateTime.valueOf(Long.valueOf(startTime)) + "\""; //long
        jsondata += ",\"Interval\":" + String.valueOf(interval); //int, meter sampling interval
        // NumReadings counts currents only; the voltage array is written at its own length, so the
        // two arrays can differ in size.
        int numCurrents = 0, numVoltages = 0;
        if (currents != null) {
            numCurrents = currents.length;
        }
        jsondata += ",\"NumReadings\":" + String.valueOf(numCurrents); // int

        jsondata += ",\"Current\":"; //float array, one entry per reading, or null
        // A null or empty array is written as JSON null rather than []; for example, currents
        // {16.0f, 15.5f} give "Current":[16.0,15.5].
        if (numCurrents == 0) {
            jsondata += "null";
        } else {
            jsondata += "[";
            for (int i = 0; i < numCurrents; i++) {
                jsondata += String.valueOf(currents[i]); //float
                // Commas go only between elements, so no comma comes before the closing bracket.
                if (i + 1 < numCurrents) {
                    jsondata += ",";
                }
            }
            jsondata += "]";
        }
        if (voltages != null) {
            numVoltages = voltages.length;
        }
        jsondata += ",\"Voltage\":"; //float array or null
        if (numVoltages == 0) {
            jsondata += "null";
        } else {
            jsondata += "[";
            for (int i = 0; i < numVoltages; i++) {
                jsondata += String.valueOf(voltages[i]); //float
                if (i + 1 < numVoltages) {
                    jsondata += ",";
                }
            }
            jsondata += "]";
        }

        jsondata += "}"; //end of json thing

        this.data = jsondata;
    }

    /**
     * Empty form with a null vendor id and null data.
     */
    public ChargingSessionEnergyProfileRequest() {
        super("", ACTION);
        this.vendorId = null;
        this.data = null;
    }
}
