package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * (JSON serialization format including Object Serialization support)
 * Represents the "ReserveNow" RESPONSE message.  This event is sent to
 * indicate the status of the request (possible values are "Accepted", "Faulted",
 * "Occupied", "Rejected", "Unavailable" and are defined in OcppConstants).
 */
public class ReserveNowConf implements Serializable 
{
    private static final long serialVersionUID = 1;  // Serialization version

    public static final String ACTION = ("ReserveNow" + OcppConstants.RESPONSE_STR);

    private String                _status;

    public ReserveNowConf() 
    {
        initialize();
        // Unlike the Remote*Conf responses, a default-constructed ReserveNowConf reports Rejected.
        setStatus(OcppConstants.REJECTED);
    }

    /*
     * initialize - common initialization routines for all constructors.
     */
    private void initialize() 
    {
        _status      = OcppConstants.REJECTED;
    }

    /*
     * Construct a ReserveNowConf object from a JSON serialized string
     */
    public ReserveNowConf(String jsonString) 
    {
        initialize();
        parseObject(jsonString);
    }

    private void parseObject(String jsonString) 
    {
        JsonParser parser = new JsonParser(jsonString);

        /****
        **** JSON fixed format:
        ****    "ReserveNow", {"status": String}
        ****/
        while (parser.peekAtNextToken() != 0) 
        {
            JsonToken token = parser.read();
            if (token.isName("status") && token.isStringType()) 
            {
                setStatus(token.getStringValue());
            } 
        }
    }

    public String getStatus() { return(_status); }

    public void setStatus(String val) 
    { 
        // val must be non-null. After trimming, any value outside the five listed statuses is
        // ignored and the previous status is kept.
        val = val.trim();
        if (val.equals(OcppConstants.ACCEPTED) || val.equals(OcppConstants.FAULTED) || val.equals(OcppConstants.OCCUPIED)
            || val.equals(OcppConstants.REJECTED) || val.equals(OcppConstants.UNAVAILABLE)) _status = val;
    }

    /*
     * Serialize this object into a JSON string (Response format)
     */
    public String serialize() 
    {
        /****
        **** JSON fixed format:
        ****    "ReserveNow", {"status": String}
        ****/
        JsonBuilder cmdAttrs = new JsonBuilder();
 
        cmdAttrs.addStringField("status", getStatus());

        return(cmdAttrs.serialize());
    }

    /*
     * Produce a String suitable for logging this command.
     */
    public String forLogging() 
    {
        // status is always the only field logged here, so it always gets true.
        String status = OcppUtils.parameterLog("status", getStatus(), true);

        // The bare action name is used because ACTION carries the response suffix.
        return(OcppUtils.startMessage("ReserveNow", false) + status + ")");
    }

    /*
     * Serialization support methods - we serialize this object in JSON.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
            // Only the JSON text is written, so readObject() must read back exactly this one
            // String.
            out.writeObject(serialize());
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        // Constructors do not run on deserialization, so the Rejected default is restored before
        // parsing.
        initialize();
        String jsonRep = (String) in.readObject();
        parseObject(jsonRep);
    }
}
