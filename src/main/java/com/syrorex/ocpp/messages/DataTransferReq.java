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
 * Request for DataTransfer. The vendorId always begins with BASE_VENDOR_ID. messageId and data are
 * optional, and an empty value means absent.
 */
public class DataTransferReq implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final String ACTION = "DataTransfer";
   
   /**
    * The trailing space separates the base from any suffix that setVendorId appends.
    */
   public static final String BASE_VENDOR_ID =  "OpConnect ";   // Note that this string ends with a trailing space
   
   private String _vendorId;
   private String _messageId;
   private String _data;
   
   
   public DataTransferReq()
   {
      super();
      
      initialize();
   }
   
   
   private void initialize()
   {
      _vendorId = BASE_VENDOR_ID;  // Note that this string ends with a trailing space
      _messageId = "";
      _data = "";
   }
   
   
   public DataTransferReq(String jsonString)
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
         
         // Check whether this token is the "vendorId" field
         if (tok.isName("vendorId") && tok.isStringType())
         {
            setVendorId(tok.getStringValue());
         }
         
         // Check whether this token is the "messageId" field
         else if (tok.isName("messageId") && tok.isStringType())
         {
            setMessageId(tok.getStringValue());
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

   
   public String getVendorId()
   {
      return(_vendorId);
   }
   
   
   public boolean hasMessageId()
   {
      return(!_messageId.equals(""));
   }
   
   
   public String getMessageId()
   {
      return(_messageId);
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
    * Input equal to the trimmed base gets its trailing space back. Input that does not already
    * start with the base has the base prepended, so "X" becomes BASE_VENDOR_ID + "X".
    */
   public void setVendorId(String vendorId)
   {
      vendorId = vendorId.trim();
      
      // If the vendor Id does not begin with our base vendor id, make sure that it does
      if (vendorId.equals(BASE_VENDOR_ID.trim())) vendorId = BASE_VENDOR_ID;
      else if (!vendorId.startsWith(BASE_VENDOR_ID)) vendorId = BASE_VENDOR_ID + vendorId;
      
      // Vendor ID is limited to 255 characters, including the base vendor id
      _vendorId = OcppUtils.validateString(vendorId, 255);
   }
   
   
   /**
    * The 50-character limit is applied through validateString. An empty result makes hasMessageId
    * false.
    */
   public void setMessageId(String MessageId)
   {
      _messageId = OcppUtils.validateString(MessageId, 50);
   }
   
   
   public void setData(String data)
   {
      _data = data.trim();
   }
   
   
   public String serialize()
   {
      JsonBuilder json = new JsonBuilder();
      
      json.addStringField("vendorId", getVendorId());
      json.addOptionalStringField("messageId", getMessageId(), hasMessageId());
      json.addOptionalStringField("data", getData(), hasData());

      return(json.serialize());
   }
   
   
   /**
    * The vendorId argument is a log prefix, separate from the field. The field is logged as first
    * only when that prefix is empty. messageId and data are never first because vendorId is always
    * present.
    */
   public String forLogging(String vendorId)
   {
      String vendorIdLog = OcppUtils.parameterLog("vendorId", getVendorId(), vendorId.isEmpty());
      String messageIdLog = OcppUtils.optionalParameterLog("messageId", getMessageId(), false, hasMessageId());
      String dataLog = OcppUtils.optionalParameterLog("data", getData(), false, hasData());
      
      return(ACTION + ".req(" + vendorId + vendorIdLog + messageIdLog + dataLog + ")");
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
    * Deserialization skips the constructor, so the defaults must be restored here to keep the
    * prefix and the empty-string markers in place.
    */
   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      // Set object field defaults
      initialize();
      parseObject((String) in.readObject());
   }
}
