package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.DiagnosticsStatusEnum;

/**
 * This class encapsulates the OCPP DiagnosticsStatusNotification request message.
 */
public class DiagnosticsStatusNotificationReq
{
   public static final String ACTION = "DiagnosticsStatusNotification";
   
   private DiagnosticsStatusEnum _status;

   
   public DiagnosticsStatusNotificationReq()
   {
      super();
      
      initialize();
   }
   
   
   private void initialize()
   {
      // The status stays IDLE when the JSON has no "status" given as a string.
      _status = DiagnosticsStatusEnum.IDLE;
   }
   
   
   /**
    * Parsing happens inline here because this class is not Serializable and has no readObject that
    * would need to reuse it.
    */
   public DiagnosticsStatusNotificationReq(String jsonString)
   {
      super();
      
      initialize();
      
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
            // The enum lookup result is stored directly. serialize and forLogging call getName()
            // on it, so it must not be null.
            setStatus(DiagnosticsStatusEnum.getEnumValue(tok.getStringValue()));
         }
         
         // Take the next token in the json string
         token = json.peekAtNextToken();
      }
   }

   
   public DiagnosticsStatusEnum getStatus()
   {
      return(_status);
   }
   
   
   /**
    * status must be non-null, because serialize and forLogging call getName() on it.
    */
   public void setStatus(DiagnosticsStatusEnum status)
   {
      _status = status;
   }
   
   
   public String serialize()
   {
      JsonBuilder json = new JsonBuilder();
      
      json.addStringField("status", getStatus().getName());
      
      return(json.serialize());
   }
   
   
   public String forLogging()
   {
      String statusLog = OcppUtils.parameterLog("status", getStatus().getName(), true);
      
      return(OcppUtils.startMessage(ACTION, true) + statusLog + ")");
   }
}
