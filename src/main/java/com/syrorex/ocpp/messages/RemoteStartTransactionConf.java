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
 * Represents the "RemoteStartTransaction" RESPONSE message.  This 
 * even is sent to indicate the status ("Accepted"/"Rejected") of the request.
 * The response has the fields:
 *   status         - (required)
 *   ErrorCode      - (optional)
 */
public class RemoteStartTransactionConf implements Serializable 
{
    private static final long serialVersionUID = 1;  // Serialization version

    public static final String ACTION = ("RemoteStartTransaction" + OcppConstants.RESPONSE_STR);

    private String                _status;
    private int                _errorCode;

    public RemoteStartTransactionConf() 
    {
        initialize();
        // A default-constructed response reports Accepted; initialize() alone leaves it at
        // Rejected.
        setStatus(OcppConstants.ACCEPTED);
    }

    /*
     * initialize - common initialization routines for all constructors.
     */
    private void initialize() 
    {
        _status      = OcppConstants.REJECTED;
        // -1 means "no error code". haveErrorCode() tests for it, and serialize() then leaves
        // ErrorCode out.
        _errorCode   = -1;
    }

    /*
     * Construct a RemoteStartTransactionConf object from a JSON serialized string
     */
    public RemoteStartTransactionConf(String jsonString) 
    {
        initialize();
        parseObject(jsonString);
    }

    private void parseObject(String jsonString) 
    {
        JsonParser parser = new JsonParser(jsonString);

        /****
        **** JSON fixed format:
        ****    "RemoteStartTransaction", {"status": String, [ErrorCode: Number]}
        ****/
        while (parser.peekAtNextToken() != 0) 
        {
            JsonToken token = parser.read();
            if (token.isName("status") && token.isStringType()) 
            {
                setStatus(token.getStringValue());
            } 
            else if (token.isName("ErrorCode") && token.isNumericType()) 
            {
                setErrorCode(token.getIntegerValue());
            }
        }
    }

    public String getStatus() { return(_status); }

    public int getErrorCode () { return(_errorCode); }
    public boolean haveErrorCode () { return(_errorCode != -1); }

    public void setStatus(String val) 
    { 
        // val must be non-null. After trimming, anything other than Accepted or Rejected is
        // ignored and the previous status is kept.
        val = val.trim();
        if (val.equals(OcppConstants.ACCEPTED) || val.equals(OcppConstants.REJECTED)) 
            _status = val;
    }

    public void setErrorCode(int val) { _errorCode = val; }

    /*
     * Serialize this object into a JSON string (Response format)
     */
    public String serialize() 
    {
        /****
        **** JSON fixed format:
        ****    "RemoteStartTransaction", {"status": String, [ErrorCode: Number]}
        ****/
        JsonBuilder cmdAttrs = new JsonBuilder();
 
        cmdAttrs.addStringField("status", getStatus());
        cmdAttrs.addOptionalIntegerField("ErrorCode", getErrorCode(), haveErrorCode());

        return(cmdAttrs.serialize());
    }

    /*
     * Produce a String suitable for logging this command.
     */
    public String forLogging(String fieldSep) 
    {
        // status is the first logged field, so it gets true only when fieldSep is empty.
        String status = OcppUtils.parameterLog("status", getStatus()
                                                , fieldSep.isEmpty());
        /****
        **** Log optional data item if present
        ****/
        String errorCode =  OcppUtils.optionalParameterLog("ErrorCode", String.valueOf(getErrorCode())
                                                , false, haveErrorCode());

        return(OcppUtils.startMessage("RemoteStartTransaction", false) + fieldSep + status + errorCode+ ")");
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
        // Deserialization does not run this class's constructors. Defaults are therefore set here
        // before the parsed fields override them.
        initialize();
        String jsonRep = (String) in.readObject();
        parseObject(jsonRep);
    }
}
