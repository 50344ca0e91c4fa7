/*
 * Holds the reply to a composite schedule query: a status plus an optional connector, start time
 * and charging schedule. Both construction from JSON and Java deserialization reset the fields
 * through initialize and then run parseObject, whose setters fill only the fields found. serialize
 * and writeObject go the other way, writing the object as a JSON string. Unset optional fields are
 * marked by sentinels (-1, the UNKNOWN_DATE instance, null) that the has methods test and that
 * serialize uses to leave those fields out.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.records.ChargingScheduleRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class GetCompositeScheduleConf implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final String ACTION = "GetCompositeSchedule" + OcppConstants.RESPONSE_STR; 
   
   /**
    * Holds only values that setStatus accepts, and starts as REJECTED.
    */
   private String _status;
   private int _connectorId;
   private Date _scheduleStart;
   private ChargingScheduleRecord _chargingSchedule;

   
   public GetCompositeScheduleConf()
   {
      super();
      
      initialize();
   }
   
   
   /**
    * Sets the sentinel defaults that the has methods compare against, so a field missing from the
    * JSON reads as absent.
    */
   private void initialize()
   {
      _status = OcppConstants.REJECTED;
      _connectorId = -1;
      _scheduleStart = OcppConstants.UNKNOWN_DATE;
      _chargingSchedule = null;
   }
   
   
   public GetCompositeScheduleConf(String jsonString)
   {
      super();
      
      initialize();
      
      parseObject(jsonString);
   }

   
   /**
    * Scans every token in order and sets each recognised field. Unknown names and tokens of an
    * unexpected type are skipped, and a field repeated in the JSON keeps its last accepted value.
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
         
         // Check whether this token is the "connectorId" field
         else if (tok.isName("connectorId") && tok.isNumericType())
         {
            setConnectorId(tok.getIntegerValue());
         }
         
         // Check whether this token is the "scheduleStart" field
         else if (tok.isName("scheduleStart") && tok.isStringType())
         {
            // A string scheduleStart is converted to a time value by OcppDateTime before being
            // wrapped in a Date.
            setScheduleStart(new Date(OcppDateTime.valueOf(tok.getStringValue())));
         }
         
         // Check whether this token is the "scheduleStart" field
         else if (tok.isName("scheduleStart") && tok.isNumericType())
         {
            // A numeric scheduleStart is taken directly as milliseconds since the epoch, so a
            // value of 0 gives the epoch itself.
            setScheduleStart(new Date(tok.getLongValue()));
         }
         
         // Check whether this token is the "chargingSchedule" field
         else if (tok.isName("chargingSchedule") && tok.isRecordType())
         {
            // The nested record's JSON text is handed to ChargingScheduleRecord to parse.
            setChargingSchedule(new ChargingScheduleRecord(tok.getStringValue()));
         }
         
         // Take the next token in the json string
         token = json.peekAtNextToken();
      }
   }

   
   public String getStatus()
   {
      return(_status);
   }
   
   
   public boolean hasConnectorId()
   {
      return(_connectorId != -1);
   }
   
   
   public int getConnectorId()
   {
      return(_connectorId);
   }
   
   
   public boolean hasScheduleStart()
   {
      // Compares by reference, so only the default UNKNOWN_DATE instance counts as absent, and any
      // Date passed to setScheduleStart counts as present.
      return(_scheduleStart != OcppConstants.UNKNOWN_DATE);
   }
   
   
   public Date getScheduleStart()
   {
      return(_scheduleStart);
   }
   
   
   public boolean hasChargingSchedule()
   {
      return(_chargingSchedule != null);
   }
   
   
   public ChargingScheduleRecord getChargingSchedule()
   {
      return(_chargingSchedule);
   }
   
   
   public void setStatus(String status)
   {
      // Trims first, then stores the value only if it equals ACCEPTED or REJECTED; any other value
      // leaves the previous status unchanged, and a null argument throws on trim.
      status = status.trim();
      
      if (status.equals(OcppConstants.ACCEPTED) || status.equals(OcppConstants.REJECTED)) _status = status;
   }
   
   
   public void setConnectorId(int connectorId)
   {
      _connectorId = connectorId;
   }
   
   
   public void setScheduleStart(Date scheduleStart)
   {
      _scheduleStart = scheduleStart;
   }
   
   
   public void setChargingSchedule(ChargingScheduleRecord chargingSchedule)
   {
      _chargingSchedule = chargingSchedule;   
   }
   
   
   public String serialize()
   {
      JsonBuilder json = new JsonBuilder();
      
      json.addStringField("status", getStatus());
      json.addOptionalIntegerField("connectorId", getConnectorId(), hasConnectorId());
      json.addOptionalDateField("scheduleStart", getScheduleStart(), hasScheduleStart());

      // The schedule is nested as a record built from its own serialized JSON, and is left out
      // entirely when it is null.
      if (hasChargingSchedule()) json.addRecordField("chargingSchedule", getChargingSchedule().serialize());
      
      return(json.serialize());
   }
   
   
   public String forLogging()
   {
      String statusLog = OcppUtils.parameterLog("status", getStatus(), true);
      
      String connectorIdLog = OcppUtils.optionalParameterLog("connectorId", String.valueOf(getConnectorId()), false, hasConnectorId());
      // Both the start time and the schedule are logged only when a charging schedule is present.
      String scheduleStartLog = hasChargingSchedule() ? OcppUtils.optionalParameterLog("scheduleStart", OcppDateTime.valueOf(Long.valueOf(getScheduleStart().getTime())), false, hasChargingSchedule()) : "";
      String chargingScheduleLog = hasChargingSchedule() ? OcppUtils.optionalParameterLog("chargingSchedule", getChargingSchedule().serialize(), false, hasChargingSchedule()) : "";
      
      return(OcppUtils.startMessage("GetCompositeSchedule", false) + statusLog + connectorIdLog + scheduleStartLog + chargingScheduleLog + ")");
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
   

   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      // Set object field defaults
      initialize();
      // Deserialization does not run this class's constructors, so initialize resets the defaults
      // before parsing the JSON string that writeObject wrote.
      parseObject((String) in.readObject());
   }
}
