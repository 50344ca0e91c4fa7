/*
 * Models a StopTransaction request: final meter reading, timestamp, transaction id, optional id
 * tag and reason, and a list of meter value records. The object constructor turns an
 * end-of-charging time into a one-sample MeterValueRecord in that list, and getEndChargingTime
 * reads the timestamp back from the first record. The JSON constructor fills the same fields by
 * name and type, appending each record of a transactionData array and a built record for a numeric
 * endChargingTime. serialize and forLogging use the has-methods to skip absent fields.
 */
package com.syrorex.ocpp.messages;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppDateTime;
import com.syrorex.ocpp.OcppUtils;
import com.syrorex.ocpp.enums.ReasonEnum;
import com.syrorex.ocpp.records.MeterValueRecord;
import com.syrorex.ocpp.records.SampleValueRecord;

import java.util.ArrayList;
import java.util.Date;

public class StopTransactionReq
{
	public  static final String ACTION = "StopTransaction";
	private float _meterStop;
	private String _idTag;
	private Date _timestamp;
	private int _transactionId;
	private ReasonEnum _reason;
	private ArrayList<MeterValueRecord> _transactionData;
	
	/**
	 * A null list is what hasTransactionData treats as no data, and LOCAL as the default reason
	 * makes hasReason false, so a LOCAL reason is never serialized.
	 */
	private void initialize()
	{
		_idTag = "";
		_meterStop = 0;
		_timestamp = new Date();
		_transactionId = -1;
		_reason = ReasonEnum.LOCAL;
		_transactionData = null;
	}
	
	/**
	 * meterStop arrives as an int and widens to float in setMeterStop.
	 */
	public StopTransactionReq(int meterStop, Date timeStamp, int transactionId, Date endChargingTime)
	{
		initialize();
		setMeterStop(meterStop);
		setTimestamp(timeStamp);
		setTransactionId(transactionId);
		setEndChargingTime(endChargingTime);
	}

	public StopTransactionReq(String jsonString) {
		initialize();
		JsonParser jsonParser = new JsonParser(jsonString);
		int token = jsonParser.peekAtNextToken();

		while (token != 0)
		{
			JsonToken jsonToken = jsonParser.read();

			if (jsonToken.isName("idTag") && (jsonToken.isStringType()))
			{
				setIdTag(jsonToken.getStringValue());
			}
			else if (jsonToken.isName("meterStop") && (jsonToken.isNumericType()))
			{
				setMeterStop(jsonToken.getFloatValue());
			}
			else if (jsonToken.isName("timestamp") && (jsonToken.isStringType()))
			{
				setTimestamp(new Date(OcppDateTime.valueOf(jsonToken.getStringValue())));
			}
			else if ((jsonToken.isName("timestamp")) && (jsonToken.isNumericType()))
			{
				setTimestamp(new Date(jsonToken.getLongValue()));
			}
			else if (jsonToken.isName("transactionId") && (jsonToken.isNumericType()))
			{
				setTransactionId(jsonToken.getIntegerValue());
			}
			else if (jsonToken.isName("reason") && (jsonToken.isStringType()))
			{
				setReason(ReasonEnum.getEnumValue(jsonToken.getStringValue()));
			}
			else if (jsonToken.isName("transactionData") && (jsonToken.isArrayType()))
			{
				// Array elements are read from the array token itself; only record elements are
				// appended, in order, through setTransactionData.
				JsonParser.JsonArrayToken jsonArrayToken = (JsonParser.JsonArrayToken) jsonToken;
				int nextToken = jsonArrayToken.peekAtNextToken();
				
				while (nextToken != 0)
				{
					jsonToken = jsonArrayToken.read();
					
					if (jsonToken.isRecordType())
					{
						setTransactionData(new MeterValueRecord(jsonToken.getStringValue()));
					}
					nextToken = jsonArrayToken.peekAtNextToken();
				}
			}
			else if (jsonToken.isName("endChargingTime") && (jsonToken.isNumericType()))
			{
				// A numeric endChargingTime is taken as epoch milliseconds and appended as one
				// more record after any already parsed.
				setEndChargingTime(new Date(jsonToken.getLongValue()));
			}
			token = jsonParser.peekAtNextToken();
		}
	}

	public boolean hasIdTag()
	{
		return !_idTag.equals("");
	}

	public String getIdTag()
	{
		return _idTag;
	}

	public float getMeterStop()
	{
		return _meterStop;
	}

	public Date getTimestamp()
	{
		return _timestamp;
	}

	public int getTransactionId()
	{
		return _transactionId;
	}
	
	public boolean hasReason()
	{
		return _reason != ReasonEnum.LOCAL;
	}

	public ReasonEnum getReason()
	{
		return _reason;
	}
	
	public boolean hasTransactionData()
	{
		return _transactionData != null;
	}
	
	/**
	 * Returns only the first record of the list, or null when there is none; serialize and
	 * getEndChargingTime both read through this.
	 */
	public MeterValueRecord getTransactionData()
	{
		MeterValueRecord meterValueRecord = null;
		if (hasTransactionData())
		{
			meterValueRecord = _transactionData.get(0);
		}
		return meterValueRecord;
	}
	
	public Date getEndChargingTime()
	{
		Date endChargingTime = null;
		if (hasTransactionData())
		{
			MeterValueRecord meterValueRecord = getTransactionData();
			endChargingTime = meterValueRecord.getTimestamp();
		}
		return endChargingTime;
	}

	public void setIdTag(String idTag)
	{
		_idTag = OcppUtils.validateString(idTag, 20);
	}

	private void setMeterStop(float meterStop)
	{
		_meterStop = meterStop;
	}

	private void setTimestamp(Date timestamp)
	{
		_timestamp = timestamp;
	}

	private void setTransactionId(int transactionId)
	{
		_transactionId = transactionId;
	}

	public void setReason(ReasonEnum reason)
	{
		_reason = reason;
	}
	
	public void setTransactionData(MeterValueRecord meterValueRecord)
	{
		// The list is created on first use, so hasTransactionData turns true with the first record
		// and later calls append.
		if (_transactionData == null)
		{
			_transactionData = new ArrayList<>();
		}
		_transactionData.add(meterValueRecord);
	}
	
	private void setEndChargingTime(Date endChargingTime)
	{
		// Wraps the time in a MeterValueRecord holding a single SampleValueRecord built from 1,
		// 100 and 0.
		SampleValueRecord sampleValueRecord = new SampleValueRecord(1, 100, 0);
		MeterValueRecord meterValueRecord = new MeterValueRecord();
		meterValueRecord.setTimestamp(endChargingTime);
		meterValueRecord.addSampleValue(sampleValueRecord);
		setTransactionData(meterValueRecord);
	}

	public String serialize()
	{
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.addOptionalStringField("idTag", getIdTag(), hasIdTag());
		jsonBuilder.addFloatField("meterStop", getMeterStop());
		jsonBuilder.addDateField("timestamp", getTimestamp());
		jsonBuilder.addIntegerField("transactionId", getTransactionId());
		jsonBuilder.addOptionalStringField("reason", getReason().getName(), hasReason());
		if (hasTransactionData())
		{
			// Only the first record's serialized form reaches addArrayField, even when several
			// were added.
			jsonBuilder.addArrayField("transactionData", getTransactionData().serialize());
		}
		return jsonBuilder.serialize();
	}
	
	/**
	 * transactionId is logged only above 100, and then idTag is left out; otherwise idTag is
	 * logged when non-empty, so id 57 logs idTag and id 500 logs transactionId.
	 */
	public String forLogging(String leader, String trailer)
	{
		String msg = "";
		boolean first = leader.isEmpty();
		
		if (getTransactionId() > 100)
		{
			msg += OcppUtils.parameterLog("transactionId", String.valueOf(getTransactionId()), first);
			first = !first;
		}
		
		if (msg.isEmpty())
		{
			msg += OcppUtils.optionalQuotedParameterLog("idTag", getIdTag(), first, hasIdTag());
		}
		
		msg += OcppUtils.parameterLog("meterStop", String.valueOf(getMeterStop()), false);
		msg += OcppUtils.parameterLog("timestamp", OcppDateTime.valueOf(getTimestamp().getTime()), false);
		// endChargingTime is formatted only when transaction data exists, since getEndChargingTime
		// returns null otherwise.
		String endChargingTime = hasTransactionData() ? OcppDateTime.valueOf(getEndChargingTime().getTime()) : "";
		msg += OcppUtils.optionalParameterLog("endChargingTime", endChargingTime, false, hasTransactionData());
		return OcppUtils.startMessage("StopTransaction", true) + leader + msg + trailer + ")";
	}
}
