package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.ChargingProfilePurposeEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Request to clear charging profiles. All four fields are optional: -1 for the integers and
 * Undefined for the purpose mark a field as absent. serialize and forLogging leave absent fields
 * out.
 */
public class ClearChargingProfileReq implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final String ACTION = "ClearChargingProfile";
   
   private int _id;
   private int _connectorId;
   private ChargingProfilePurposeEnum _profilePurpose;
   private int _stackLevel;

   
   public ClearChargingProfileReq()
   {
      super();
      
      initialize();
   }
   
   
   /**
    * These sentinels are what the has... methods test against, so changing one means changing its
    * matching test. Setting an integer field to -1 makes it absent again.
    */
   private void initialize()
   {
      _id = -1;
      _connectorId = -1;
      _profilePurpose = ChargingProfilePurposeEnum.Undefined;
      _stackLevel = -1;
   }
   

   public ClearChargingProfileReq(String jsonString)
   {
      super();
      
      initialize();
      
      parseObject(jsonString);
   }

   
   /**
    * A field whose JSON type does not match, such as a string "id", is skipped and keeps its
    * default. If a name repeats, the later value overwrites the earlier one.
    */
   private void parseObject(String jsonString)
   {
      // Create a JsonParser to read from the jsonString
      JsonParser json = new JsonParser(jsonString);
      
      // Check the first token in jsonString
      int token = json.peekAtNextToken();
      
      // Continue while we have not reached the end of the json string
      while (token != 0)
      {
         // Read the next JsonToken in the string
         JsonToken tok = json.read();
         
         // Check whether this token is the "id" field
         if (tok.isName("id") && tok.isNumericType())
         {
            setId(tok.getIntegerValue());
         }
         
         // Check whether this token is the "connectorId" field
         else if (tok.isName("connectorId") && tok.isNumericType())
         {
            setConnectorId(tok.getIntegerValue());
         }
         
         // Check whether this token is the "chargingProfilePurpose" field
         else if (tok.isName("chargingProfilePurpose") && tok.isStringType())
         {
            // The value from getEnumValue is stored as is, and serialize and forLogging call
            // getName() on it, so it must not be null.
            setChargingProfilePurpose(ChargingProfilePurposeEnum.getEnumValue(tok.getStringValue()));
         }
         
         // Check whether this token is the "stackLevel" field
         else if (tok.isName("stackLevel") && tok.isNumericType())
         {
            setStackLevel(tok.getIntegerValue());
         }
         
         // Take the next token in the json string
         token = json.peekAtNextToken();
      }
   }

   
   /**
    * Indicates whether this ClearChargingProfile.req object has
    * an optional id field
    * @return whether there is an id field
    */
   public boolean hasId()
   {
      return(_id != -1);
   }
   
   
   /**
    * Indicates the optional id associated with this ClearChargingProfile.req object,
    * if any.
    * @return the id for this object
    */
   public int getId()
   {
      return(_id);
   }

   
   /**
    * Indicates whether this ClearChargingProfile.req object has
    * an optional connectorId field
    * @return whether there is a connectorId field
    */
   public boolean hasConnectorId()
   {
      return(_connectorId != -1);
   }
   
   
   /**
    * Indicates the optional connectorId associated with this ClearChargingProfile.req object,
    * if any.
    * @return the connectorId for this object
    */
   public int getConnectorId()
   {
      return(_connectorId);
   }

   
   /**
    * Indicates whether this ClearChargingProfile.req object has
    * an optional chargingProfilePurpose field
    * @return whether there is a chargingProfilePurpose field
    */
   public boolean hasChargingProfilePurpose()
   {
      return(_profilePurpose != ChargingProfilePurposeEnum.Undefined);
   }
   
   
   /**
    * Indicates the optional chargingProfilePurpose associated with this ClearChargingProfile.req object,
    * if any.
    * @return the chargingProfilePurpose for this object
    */
   public ChargingProfilePurposeEnum getChargingProfilePurpose()
   {
      return(_profilePurpose);
   }

   
   /**
    * Indicates whether this ClearChargingProfile.req object has
    * an optional stackLevel field
    * @return whether there is a stackLevel field
    */
   public boolean hasStackLevel()
   {
      return(_stackLevel != -1);
   }
   
   
   /**
    * Indicates the optional stackLevel associated with this ClearChargingProfile.req object,
    * if any.
    * @return the stackLevel for this object
    */
   public int getStackLevel()
   {
      return(_stackLevel);
   }

   
   /**
    * Sets the id field for this ClearChargingProfile.req object.
    * @param id the id for this object
    */
   public void setId(int id)
   {
      _id = id;
   }
   
   
   /**
    * Sets the connectorId field for this ClearChargingProfile.req object.
    * @param connectorId the connectorId for this object
    */
   public void setConnectorId(int connectorId)
   {
      _connectorId = connectorId;
   }
   
   
   /**
    * Sets the chargingProfilePurpose field for this ClearChargingProfile.req object.
    * @param profilePurpose the chargingProfilePurpose for this object
    */
   public void setChargingProfilePurpose(ChargingProfilePurposeEnum profilePurpose)
   {
      _profilePurpose = profilePurpose;
   }
   
   
   /**
    * Sets the stackLevel field for this ClearChargingProfile.req object.
    * @param stackLevel the stackLevel for this object
    */
   public void setStackLevel(int stackLevel)
   {
      _stackLevel = stackLevel;
   }
   

   /**
    * Only fields that are present are written, so a freshly constructed request serializes with no
    * fields.
    */
   public String serialize()
   {
      JsonBuilder json = new JsonBuilder();
      
      json.addOptionalIntegerField("id", getId(), hasId());
      json.addOptionalIntegerField("connectorId", getConnectorId(), hasConnectorId());
      // getName() runs even when the purpose is absent, which is a second reason _profilePurpose
      // must never be null.
      json.addOptionalStringField("chargingProfilePurpose", getChargingProfilePurpose().getName(), hasChargingProfilePurpose());
      json.addOptionalIntegerField("stackLevel", getStackLevel(), hasStackLevel());
      
      return(json.serialize());
   }
   
   
   /**
    * first stays true until some earlier log fragment is non-empty, so only the first present
    * field is logged as first. For example, with only stackLevel set, stackLevel is passed first =
    * true.
    */
   public String forLogging()
   {
      boolean first = true;
      
      String idLog = OcppUtils.optionalParameterLog("id", String.valueOf(getId()), first, hasId());
      
      if (first && !idLog.isEmpty()) first = false;
      
      String connectorIdLog = OcppUtils.optionalParameterLog("connectorId", String.valueOf(getConnectorId()), first, hasConnectorId());
      
      if (first && !connectorIdLog.isEmpty()) first = false;
      
      String chargingProfilePurposeLog = OcppUtils.optionalParameterLog("chargingProfilePurpose", getChargingProfilePurpose().getName(), first, hasChargingProfilePurpose());
      
      if (first && !chargingProfilePurposeLog.isEmpty()) first = false;
      
      String stackLevelLog = OcppUtils.optionalParameterLog("stackLevel", String.valueOf(getStackLevel()), first, hasStackLevel());
      
      return(OcppUtils.startMessage(ACTION, true) + idLog + connectorIdLog + chargingProfilePurposeLog + stackLevelLog + ")");
   }
   
   
   /*
    * Support serialization and deserialization for this object
    * through its JSON form.
    */
   private void writeObject(ObjectOutputStream out)
      throws IOException
   {
      // Write a serialized form of this object to the object stream
      out.writeObject(serialize());
   }
   

   /**
    * Deserialization does not run this class's constructor. Without this reset, fields missing
    * from the JSON would be 0 or null, and a 0 would count as present.
    */
   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      // Set object field defaults
      initialize();
      parseObject((String) in.readObject());
   }
}
