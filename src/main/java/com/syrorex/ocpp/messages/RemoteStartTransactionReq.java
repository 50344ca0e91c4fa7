package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.records.ChargingProfileRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * (JSON serialization format including Object Serialization support)
 * Represents the CS-->CP "RemoteStartTransaction" REQUEST message.  This event is
 * sent by the CS to the CP to request remote control of the charging process.  The
 * requests has 4 attributes:
 *   connectorID         - (optional) The id of the connectorId to control.
 *   idTag               - (required) the Authorized Idenifier of the driver
 *   csChargingProfiles  - (optional) the charging profile to use
 *   userId              - (optional) the id of the user
 */
public class RemoteStartTransactionReq implements Serializable 
{
    public static final String ACTION = "RemoteStartTransaction";

    private static final long serialVersionUID = 1;  // Serialization version

    private int                          _connectorId;
    private String                       _idTag;
    private int                          _userId;
    private ChargingProfileRecord        _chargingProfile;

    public RemoteStartTransactionReq(int connectorId, String idTag) 
    {
        initialize();
        setConnectorId(connectorId);
        setIdTag(idTag);
    }

    public RemoteStartTransactionReq() 
    {
        initialize();
    }

    public RemoteStartTransactionReq(int connectorId, String idTag, int userId) 
    {
        initialize();
        setConnectorId(connectorId);
        setIdTag(idTag);
        setUserId(userId);
    }

    /*
     * initialize - common initialization routines for all constructors.
     */
    private void initialize() 
    {
        // 0 means "no connector"; hasConnectorId() requires a value above 0.
        _connectorId   = 0;
        _idTag         = "";
        _chargingProfile = null;
        // -1 means "no userId". hasUserId() tests for it, and serialize() then leaves the field
        // out.
        _userId = -1;
    }

    /*
     * Construct a RemoteStartTransactionReq object from a JSON serialized string
     */
    public RemoteStartTransactionReq(String jsonString) 
    {
        initialize();
        parseObject(jsonString);
    }

    private void parseObject(String jsonString) 
    {
        JsonParser parser = new JsonParser(jsonString);

        /**** JSON fixed format:  <connectorId>, <idTag>, {<csChargingProfiles> } ****/
        while (parser.peekAtNextToken() != 0) 
        {
            JsonToken token = parser.read();
            if (token.isName("connectorId") && token.isNumericType()) 
            {
                setConnectorId(token.getIntegerValue());
            }
            else if (token.isName("idTag") && token.isStringType()) 
            {
                setIdTag(token.getStringValue());
            }
            else if (token.isName("csChargingProfiles") && token.isRecordType()) 
            {
                // The nested record's JSON text is handed to ChargingProfileRecord to parse.
                // serialize() writes it back under the same "csChargingProfiles" key, so the two
                // round-trip.
                setChargingProfile(
                        new ChargingProfileRecord(token.getStringValue()));
            } 
            else if(token.isName("userId") && token.isNumericType())
            {
                setUserId(token.getIntegerValue());
            }
        }
    }

    public boolean hasConnectorId() { return(_connectorId > 0); }
    public int getConnectorId() { return(_connectorId); }

    public String getIdTag() { return(_idTag); }

    public boolean hasChargingProfile() { return(_chargingProfile != null); }
    public ChargingProfileRecord getChargingProfile() { return(_chargingProfile); }

    public boolean hasUserId() { return(_userId != -1); }
    public int getUserId() { return(_userId); }

    /**** 
    **** Conditionally update methods for this command's attributes.  "Silent" handling
    **** is used when updating the attributes (nothing is updated or the data is normalized).
    ****/
    public void setConnectorId(int val) 
    {
        // Zero or negative ids are ignored and the previous value is kept (0 after initialize()).
        if (val > 0) 
        { 
            _connectorId = val; 
        }
    }

    private void setIdTag(String val) 
    {
        // idTag goes through validateString with a limit of 20; RemoteStopTransactionReq uses 22.
        _idTag = OcppUtils.validateString(val, 20);
    }

    public void setChargingProfile(ChargingProfileRecord val) 
    {
        _chargingProfile = val;
    }

    private void setUserId(int val) 
    { 
        _userId = val;
    }

    /*
     * Serialize this object into a JSON string (Request format)
     */
    public String serialize() 
    {
        /**** JSON fixed format:  <connectorId>, <idTag>, {<csChargingProfiles> } ****/
        JsonBuilder cmdAttrs = new JsonBuilder();

        // connectorId is left out while it is still 0.
        cmdAttrs.addOptionalIntegerField("connectorId", getConnectorId(), 
                                         hasConnectorId());
        // idTag is always written, as the empty string if it was never set.
        cmdAttrs.addStringField("idTag", getIdTag());

        if(hasChargingProfile()) 
        {
            // Serialize the chargingProfile (JSON record serialization)
            ChargingProfileRecord cpr = getChargingProfile ();
            String cprAttrs = cpr.serialize ();
            cmdAttrs.addRecordField("csChargingProfiles", cprAttrs);
        }

        cmdAttrs.addOptionalIntegerField("userId", getUserId(), hasUserId());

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
        String connectorId = OcppUtils.optionalParameterLog("connectorId", 
                                             String.valueOf(getConnectorId()), 
                                             fieldSep.isEmpty(),
                                             hasConnectorId());

        // idTag gets true only when fieldSep is empty and connectorId was not logged. Only the
        // first logged field can ever receive true.
        boolean nameSuppressed = (fieldSep.isEmpty() && !connectorId.isEmpty()) 
                                 ? false
                                 : fieldSep.isEmpty();
        String idTag = OcppUtils.quotedParameterLog("idTag", getIdTag(), 
                                        nameSuppressed);
        // userId is never the first logged field, so it always gets false.
        String userId = OcppUtils.optionalParameterLog("userId", 
                                                getUserId()+"", 
                                                false, hasUserId());

        /****
        **** Log optional data item if present
        ****/
        String chargingProfileInfo = "";
        if(hasChargingProfile()) 
        {
            chargingProfileInfo = OcppUtils.optionalParameterLog("csChargingProfiles", 
                                              getChargingProfile().serialize(), 
                                              false, hasChargingProfile());
        }

        return(OcppUtils.startMessage(ACTION, true) + fieldSep
               + connectorId + idTag + userId + chargingProfileInfo+ ")");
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
        // Constructors do not run on deserialization, so the defaults are restored before parsing.
        initialize();
        String jsonRep = (String) in.readObject();
        parseObject(jsonRep);
    }

}
