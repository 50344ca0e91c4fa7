package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * (JSON serialization format including Object Serialization support)
 * Represents the CS-->CP "RemoteStopTransaction" REQUEST message.  This event is
 * sent by the CS to the CP to request remote control of the charging process.  The
 * requests has 2 attributes:
 *   transactionId       - (optional) The id of the transaction to stop; only sent
 *                         when greater than 100.
 *   idTag               - (optional) the Authorized Idenifier of the driver
 */
public class RemoteStopTransactionReq implements Serializable 
{
    public static final String ACTION = "RemoteStopTransaction";

    private static final long serialVersionUID = 1;  // Serialization version

    private int                          _transactionId;
    private String                       _idTag;

    public RemoteStopTransactionReq(int transactionId) 
    {
        initialize();
        setTransactionId(transactionId);
    }

    public RemoteStopTransactionReq() 
    {
        initialize();
    }

    public RemoteStopTransactionReq(int transactionId, String idTag) 
    {
        initialize();
        // At 100 or less, hasRealTransactionId() is false and the id is not serialized, so the
        // idTag is kept instead. Above 100, the idTag is dropped and only the id is sent.
        if(transactionId<=100){
            setTransactionId(transactionId);
            setIdTag(idTag);
        }else {
            setTransactionId(transactionId);
        }
    }

    /*
     * initialize - common initialization routines for all constructors.
     */
    private void initialize() 
    {
        // -1 and the empty string both count as absent when serializing and logging.
        _transactionId = -1;
        _idTag         = "";
    }

    /*
     * Construct a RemoteStopTransactionReq object from a JSON serialized string
     */
    public RemoteStopTransactionReq(String jsonString) 
    {
        initialize();
        parseObject(jsonString);
    }

    private void parseObject(String jsonString) 
    {
        JsonParser parser = new JsonParser(jsonString);

        /**** JSON fixed format:  <transactionId>, <idTag> ****/
        while (parser.peekAtNextToken() != 0) 
        {
            JsonToken token = parser.read();
            if (token.isName("transactionId") && token.isNumericType()) 
            {
                setTransactionId(token.getIntegerValue());
            } 
            else if (token.isName("idTag") && token.isStringType()) 
            {
                setIdTag(token.getStringValue());
            }
        }
    }

    /**
     * Ids of 100 or less, including the -1 default, are treated as absent. For example, 100 is
     * omitted and 101 is sent.
     */
    public boolean hasRealTransactionId() { return(_transactionId > 100); }
    public int getTransactionId() { return(_transactionId); }

    private boolean hasIdTag() { return(!_idTag.equals("")); }
    public String getIdTag() { return(_idTag); }

    /**** 
    **** Update methods for this command's attributes.  The idTag is normalized
    **** by OcppUtils.validateString().
    ****/
    private void setTransactionId(int val) { _transactionId = val; }

    /**
     * The limit here is 22, while RemoteStartTransactionReq uses 20.
     */
    private void setIdTag(String val) { _idTag = OcppUtils.validateString(val, 22); }

    /*
     * Serialize this object into a JSON string (Request format)
     */
    public String serialize() 
    {
        /**** JSON fixed format:  <transactionId>, <idTag> ****/
        JsonBuilder cmdAttrs = new JsonBuilder();
        cmdAttrs.addOptionalIntegerField("transactionId", getTransactionId(), hasRealTransactionId());
        // Either field may be omitted. An object built with (int) and an id of 100 or less
        // serializes to an empty object.
        cmdAttrs.addOptionalStringField("idTag", getIdTag(), hasIdTag());

        return(cmdAttrs.serialize());
    }

    /*
     * Produce a String suitable for logging this command.
     */
    public String forLogging(String fieldSep) 
    {
        /****
        **** Log provided optional data
        ****/
        String transaction = OcppUtils.optionalParameterLog("transactionId", 
                                             String.valueOf(getTransactionId()), 
                                             fieldSep.isEmpty(),
                                             hasRealTransactionId());

        // idTag gets true only when fieldSep is empty and transactionId was not logged. Only the
        // first logged field can ever receive true.
        boolean nameSuppressed = (fieldSep.isEmpty() && !transaction.isEmpty()) 
                                 ? false
                                 : fieldSep.isEmpty();
        String idTag = OcppUtils.optionalQuotedParameterLog("idTag", getIdTag(), nameSuppressed,
                                        hasIdTag());

        return(OcppUtils.startMessage(ACTION, true) + fieldSep
               + transaction + idTag + ")");
    }

    /*
     * Serialization support methods - we serialize this object in JSON.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        out.writeObject(serialize());
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        // Constructors do not run on deserialization, so the defaults are restored before parsing.
        initialize();
        String jsonRep = (String) in.readObject();
        parseObject(jsonRep);
    }

}
