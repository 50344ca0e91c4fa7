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
 * Response to DataTransfer. The status is required and the data is optional; empty data counts as
 * absent.
 */
public class DataTransferConf implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final String ACTION = DataTransferReq.ACTION + OcppConstants.RESPONSE_STR; 
   
   private String _status;
   private String _data;
   
   
   /**
    * A no-arg object starts as Accepted. The JSON constructor and deserialization start as
    * Rejected, so a parsed message without a valid status reads as Rejected.
    */
   public DataTransferConf()
   {
      super();
      
      initialize();
      setStatus(OcppConstants.ACCEPTED);
   }
   
   
   private void initialize()
   {
      _status = OcppConstants.REJECTED;
      _data = "";
   }
   
   
   public DataTransferConf(String jsonString)
   {
      super();
      
      initialize();
      
      parseObject(jsonString);
   }

   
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
         
         // Check whether this token is the "data" field
         else if (tok.isName("data") && tok.isStringType())
         {
            setData(tok.getStringValue());
         }
         
         // Take the next token in the json string
         token = json.peekAtNextToken();
      }
   }

   
   public String getStatus()
   {
      return(_status);
   }
   
   
   public boolean hasData()
   {
      return(!_data.equals(""));
   }
   
   
   public String getData()
   {
      return(_data);
   }
   
   
   /**
    * The value is trimmed, and only the five listed statuses are kept. Anything else leaves the
    * current status unchanged.
    */
   public void setStatus(String status)
   {
      status = status.trim();
      
      if (status.equals(OcppConstants.ACCEPTED) ||
          status.equals(OcppConstants.REJECTED) ||
          status.equals(OcppConstants.FAILED)   ||
          status.equals(OcppConstants.UNKNOWN_MESSAGE_ID) ||
          status.equals(OcppConstants.UNKNOWN_VENDOR_ID)) _status = status;
   }
   
   
   /**
    * The value is trimmed, so whitespace-only data becomes empty and is treated as absent.
    */
   public void setData(String data)
   {
      _data = data.trim();
   }
   
   
   public String serialize()
   {
      JsonBuilder json = new JsonBuilder();
      
      json.addStringField("status", getStatus());
      json.addOptionalStringField("data", getData(), hasData());

      return(json.serialize());
   }
   
   
   /**
    * The vendorId text is inserted ahead of the parameters, so the status is logged as first only
    * when that text is empty. data is never first because status always comes before it.
    */
   public String forLogging(String vendorId)
   {
      String statusLog = OcppUtils.parameterLog("status", getStatus(), vendorId.isEmpty());

      String dataLog = OcppUtils.optionalParameterLog("data", getData(), false, hasData());
      
      return(OcppUtils.startMessage(DataTransferReq.ACTION, false) + vendorId + statusLog + dataLog + ")");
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
    * The reset is needed because deserialization skips the constructor, which would otherwise
    * leave _data null for hasData.
    */
   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      // Set object field defaults
      initialize();
      parseObject((String) in.readObject());
   }
}
