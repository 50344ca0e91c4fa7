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
 * Response to ClearChargingProfile. The status starts as Rejected, and only Accepted or Unknown
 * can replace it, so an unrecognised status in the JSON leaves Rejected in place.
 */
public class ClearChargingProfileConf implements Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * Built from the request's action name plus the response suffix, so the request and response
    * names cannot drift apart.
    */
   public static final String ACTION = ClearChargingProfileReq.ACTION + OcppConstants.RESPONSE_STR; 
   
   private String _status = OcppConstants.REJECTED;

   
   public ClearChargingProfileConf()
   {
      super();
   }
   
   
   public ClearChargingProfileConf(String jsonString)
   {
      super();
      
      parseObject(jsonString);
   }

   
   /**
    * Every token is read until peekAtNextToken returns 0. Unknown names, and a "status" that is
    * not a string, are skipped.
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
         
         // Check whether this token is the "status" field
         if (tok.isName("status") && tok.isStringType())
         {
            setStatus(tok.getStringValue());
         }
         
         // Take the next token in the json string
         token = json.peekAtNextToken();
      }
   }

   
   public String getStatus()
   {
      return(_status);
   }
   
   
   /**
    * The value is trimmed first, so " Accepted " is kept. Any other value, including Rejected
    * itself, leaves the current status unchanged.
    */
   public void setStatus(String status)
   {
      status = status.trim();
      
      if (status.equals(OcppConstants.ACCEPTED) || status.equals(OcppConstants.UNKNOWN)) _status = status;
   }
   
   
   public String serialize()
   {
      JsonBuilder json = new JsonBuilder();
      
      json.addStringField("status", getStatus());

      return(json.serialize());
   }
   
   
   public String forLogging()
   {
      String statusLog = OcppUtils.parameterLog("status", getStatus(), true);
      
      return(OcppUtils.startMessage(ClearChargingProfileReq.ACTION, false) + statusLog + ")");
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
    * Rebuilds the object by parsing the JSON string written by writeObject.
    */
   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      parseObject((String) in.readObject());
   }
}
