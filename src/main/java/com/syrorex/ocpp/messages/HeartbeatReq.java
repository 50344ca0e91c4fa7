package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.ocpp.OcppUtils;

/**
 * (JSON serialization format)
 * Represents the CP-->CS "Heartbeat" REQUEST message.  The Heartbeat is a periodic message
 * sent by the CP to indicate that the CP is still "alive".  It has no arguments.
 */
public class HeartbeatReq 
{
    public static final String ACTION = "Heartbeat";

    public HeartbeatReq() {}

    /**
     * The JSON string is ignored because a Heartbeat request carries no fields to parse.
     */
    public HeartbeatReq(String jsonString) {}

    /*
     * Serialize this object into a JSON string (Request format)
     */
    public String serialize() 
    {
        /****
        **** JSON fixed format:
        ****     "Heartbeat", {}
        ****/
        JsonBuilder cmdAttrs = new JsonBuilder();
        // An empty builder yields the empty attribute object required by the fixed format above.
        return(cmdAttrs.serialize());
    }

    /*
     * Produce a String suitable for logging this command.
     */
    public String forLogging() 
    {
        // Requests pass true to startMessage; the response classes pass false.
        return(OcppUtils.startMessage(ACTION, true) + ")");
    }
}
