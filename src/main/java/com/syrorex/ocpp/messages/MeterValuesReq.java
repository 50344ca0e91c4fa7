package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.records.MeterValueRecord;
import com.syrorex.ocpp.records.SampleValueRecord;

import java.util.ArrayList;
import java.util.Date;

/**
 * (JSON serialization format)
 * Represents the CP-->CS "MeterValues" REQUEST message.  The MeterValues message is used
 * by CPs to periodically supply a meter reading for the connectorId to the CS. The request
 * has 4 attributes:
 *   connectorID   - (required) If 0 then the charge point measurement is identified, if 1
 *                   or n then measured on the connector with that ID.
 *   transactionId - (optional) If a transaction is in progress when this measurement is
 *                   taken, then this should be the transactionID of that associated
 *                   transaction.
 *   timestamp     - (required) The most recent time the meter was sampled.
 *   sampledValue  - (required) The SampleValueRecord of the most recent reading(s).
 *                   Typically this will include only a single sample value reading
 *                   reporting something like the "Energy.Active.Import.Register" index
 *                   (the grid real power usage for the charging device).  But it can
 *                   also include additional data points if they are required. 
 */
public class MeterValuesReq 
{
    public static final String ACTION = "MeterValues";

    private int                _connectorId;
    private int                _transactionId;
    private ArrayList<MeterValueRecord> _meterValue;


    /**
     * This constructor always creates the first MeterValueRecord (through setTimestamp).
     * serialize() and forLogging() rely on that record existing.
     */
    public MeterValuesReq(int connectorId, Date timestamp) 
    {
        initialize();
        setConnectorId(connectorId);
        setTimestamp(timestamp);
    }

    /*
     * initialize - common initialization routines for all constructors.
     */
    private void initialize() 
    {
        _connectorId   = 0;
        // -1 means "no transaction" and is what hasTransactionId() tests for, so a real
        // transaction id of -1 can never be sent.
        _transactionId = -1;
        _meterValue = new ArrayList<MeterValueRecord>();
    }

    /*
     * Construct a MeterValuesReq object from a JSON serialized string
     */
    public MeterValuesReq(String jsonString)
    {
        JsonToken            token;
        JsonParser.JsonArrayToken meterValArray;
        initialize();
        JsonParser  parser = new JsonParser(jsonString);

        /****
        **** JSON fixed format:
        ****  <connectorId>, <transactionId>, { <timestamp>, { <sampledValue>* }* }
        ****/
        while (parser.peekAtNextToken() != 0) 
        {
            token = parser.read();
            // Tokens whose name or type do not match are skipped. Unknown or mistyped fields
            // therefore leave the defaults from initialize().
            if (token.isName("connectorId") && (token.isNumericType())) 
            {
                setConnectorId(token.getIntegerValue());
            } 
            else if (token.isName("transactionId") && (token.isNumericType())) 
            {
                setTransactionId(token.getIntegerValue());
            } 
            else if (token.isName("meterValue") && (token.isArrayType())) 
            {

                meterValArray = (JsonParser.JsonArrayToken)token;
                // Each record in the meterValue array becomes its own MeterValueRecord, and
                // non-record entries are dropped. The getters below read only index 0.
                while (meterValArray.peekAtNextToken() != 0) 
                {
                    token = meterValArray.read();
                    if (token.isRecordType()) 
                        _meterValue.add(
                                new MeterValueRecord(token.getStringValue()));
                }
            }
        }
    }

    public int getConnectorId() { return(_connectorId); }

    public boolean hasTransactionId() { return(_transactionId != -1); }

    public int getTransactionId() { return(_transactionId); }

    /**
     * Returns null when the parsed JSON held no meterValue records.
     */
    public Date getTimestamp() 
    { 
        if(_meterValue.isEmpty()) return null;
        return(_meterValue.get(0).getTimestamp()); 
    }

    public int getSampleValueSize() 
    { 
        if(_meterValue.isEmpty()) return 0;
        return(_meterValue.get(0).getSampleValueSize()); 
    }

    public SampleValueRecord getSampleValue(int ndx) 
    { 
        if(_meterValue.isEmpty()) return null;
        return(_meterValue.get(0).getSampleValue(ndx)); 
    }

    /**** 
    **** Update methods for this command's attributes.  The timestamp and sample values
    **** are stored in the first MeterValueRecord, which is created when needed.
    ****/
    private void setConnectorId(int val) { _connectorId = val; }

    public void setTransactionId(int val) { _transactionId = val; }

    /**
     * Only one record is ever built here. The timestamp is written into the first record, which is
     * created when the list is empty.
     */
    private void setTimestamp (Date val) 
    { 
        if(_meterValue.isEmpty()){
            MeterValueRecord mVR=new MeterValueRecord();
            mVR.setTimestamp(val);
            _meterValue.add(mVR);
        }else{
            _meterValue.get(0).setTimestamp(val); 
        }
    }

    public void addSampleValue ( SampleValueRecord srt) 
    { 
        // When no record exists yet, the new record holds this sample but no timestamp.
        if(_meterValue.isEmpty()){
            MeterValueRecord mVR=new MeterValueRecord();
            mVR.addSampleValue(srt);
            _meterValue.add(mVR);
        }else{
            _meterValue.get(0).addSampleValue(srt); 
        }
    }
    public void addSampleValue (int measurand, int unit, float value) 
    {
        addSampleValue(new SampleValueRecord(measurand,unit,value));
    }

    /*
     * Serialize this object into a JSON string (Request format)
     */
    public String serialize() 
    {
        /****
        **** JSON fixed format:
        ****  <connectorId>, <transactionId>, { <timestamp>, { <sampledValue>* }* }
        ****/
        JsonBuilder cmdAttrs = new JsonBuilder();

        // Requires at least one MeterValueRecord, which the (int, Date) constructor guarantees.
        // Only that first record is written out below.
        cmdAttrs.addIntegerField("connectorId", getConnectorId());
        // transactionId is written only when it differs from the -1 default.
        cmdAttrs.addOptionalIntegerField("transactionId", getTransactionId(), 
                                      hasTransactionId());

        /****
        **** Only the first MeterValueRecord is serialized
        ****/
        cmdAttrs.addArrayField("meterValue", _meterValue.get(0).serialize());

        return(cmdAttrs.serialize());
    }

    /*
     * Produce a String suitable for logging this command.
     */
    public String forLogging() 
    {
        /****
        **** Log provided data
        ****/
        String connectorId   = OcppUtils.parameterLog("connectorId",   
                                               String.valueOf(getConnectorId()), true);
        String transactionId = OcppUtils.optionalParameterLog("transactionId", 
                                               String.valueOf(getTransactionId()), false,
                                               hasTransactionId());

        // getTimestamp() must be valid...
        String timestamp = OcppUtils.parameterLog("timestamp", 
                                      OcppDateTime.valueOf(getTimestamp().getTime()), false);

        /****
        **** Log each sampled value of the first MeterValueRecord as a list.
        ****/
        SampleValueRecord sampledValue;
        // With zero samples the log shows "sampledValue:[]".
        int             attrCount = getSampleValueSize();
        String sampledValue_log  = ", sampledValue:[";
        for (int i = 0; i < attrCount; i++) 
        {
            // The separator goes before every element but the first, giving "a, b, c".
            if (i > 0) sampledValue_log += ", ";
            sampledValue = getSampleValue(i);
            sampledValue_log += sampledValue.forLogging();
        }
        sampledValue_log += "]";

        return(OcppUtils.startMessage(ACTION, true) + connectorId + transactionId
               + timestamp + sampledValue_log + ")");
    }
}
