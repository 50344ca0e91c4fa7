/*
 * Represents the reply to a firmware status notification, which carries no fields: serialize adds
 * nothing to its JsonBuilder, and forLogging prints only the response header for the request
 * action.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppUtils;

/**
 * This class encapsulates the OCPP FirmwareStatusNotification response message.
 */
public class FirmwareStatusNotificationConf
{
   public static final String ACTION = FirmwareStatusNotificationReq.ACTION + OcppConstants.RESPONSE_STR;

   
   public FirmwareStatusNotificationConf()
   {
      super();
   }
   
   
   /**
    * The JSON payload is ignored, since this reply has no fields to read.
    */
   public FirmwareStatusNotificationConf(String jsonString)
   {
      super();
   }

   
   public String serialize()
   {
      JsonBuilder json = new JsonBuilder();
      
      return(json.serialize());
   }
   
   
   public String forLogging()
   {
      return(OcppUtils.startMessage(FirmwareStatusNotificationReq.ACTION, false) + ")");
   }
}
