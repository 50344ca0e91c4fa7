package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;

/**
 * (JSON serialization format)
 * Represents the "MeterValues" RESPONSE message.  This is the
 * reply from a "MeterValuesReq".  it has no arguments.
 */
public class MeterValuesConf 
{
    public static final String ACTION = ("MeterValues" + OcppConstants.RESPONSE_STR);

    public MeterValuesConf() {}

    /**
     * Nothing is parsed because this response has no fields.
     */
    public MeterValuesConf(String jsonString) {}

    /*
     * Serialize this object into a JSON string (Response format)
     */
    public String serialize() 
    {
        /****
        **** JSON fixed format:
        ****     "MeterValues", {}
        ****/
        JsonBuilder cmdAttrs = new JsonBuilder();
        return(cmdAttrs.serialize());
    }

    /*
     * Produce a String suitable for logging this command.
     */
    public String forLogging() 
    {
        // The bare action name is logged because ACTION carries the response suffix. The false
        // flag marks this as a response.
        return(OcppUtils.startMessage("MeterValues", false) + ")");
    }

}
