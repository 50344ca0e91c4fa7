/*
 * Holds one saved charging transaction and converts it to and from a flat JSON object. It can be
 * filled from a ChargingRecord, from JSON read token by token with JsonParser, or left empty. Each
 * field starts at a marker value set by initialize: -1, an empty string,
 * OcppConstants.UNKNOWN_DATE or 0. Only the charge number has a public setter, so the other fields
 * are fixed once construction ends. serialize writes the fields only when a station id is present.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.OcppConstants;
import com.syrorex.ocpp.OcppDateTime;

import java.util.Date;

public class SavedTransactionRecord {
	public static final String VENDOR_ID = "OpConnect SavedTransaction";

	private String _chargeNumber;
	private long _transactionId;
	private String _idTag;
	private int _stationId;
	private int _sessionId;
	private int _connectorNum;
	/**
	 * These are never null: they start at OcppConstants.UNKNOWN_DATE, and each setter call passes
	 * a newly built Date.
	 */
	private Date _startTime;
	private Date _endTime;
	private Date _endChargingTime;
	private float _energyUsed;
	private int _userId;

	private void initialize() {
		_chargeNumber = "";
		_transactionId = -1;
		_idTag = "";
		_stationId = -1;
		_sessionId = -1;
		_connectorNum = -1;
		_startTime = OcppConstants.UNKNOWN_DATE;
		_endTime = OcppConstants.UNKNOWN_DATE;
		_endChargingTime = OcppConstants.UNKNOWN_DATE;
		_energyUsed = 0.0f;
		_userId = -1;
	}

	public SavedTransactionRecord() {
		initialize();
	}

	/**
	 * The charge number is not copied and stays empty. Date reads each long as milliseconds since
	 * the epoch. The energy figure is divided by 1000, so 12500 becomes 12.5.
	 */
	public SavedTransactionRecord(ChargingRecord chargingRecord) {
		initialize();
		setTransactionId(chargingRecord.getTransactionId());
		setIdTag(chargingRecord.getIdTag());
		setStationId(chargingRecord.getStationId());
		setSessionId(chargingRecord.getSessionId());
		setConnectorNum(chargingRecord.getConnectorNum());
		setStartTime(new Date(chargingRecord.getStartDate()));
		setEndTime(new Date(chargingRecord.getEndDate()));
		setEndChargingTime(new Date(chargingRecord.getEndChargingDate()));
		setEnergyUsed(chargingRecord.getEnergyUsed() / 1000.0f);
		setUserId(chargingRecord.getUserId());
	}

	/**
	 * Top-level tokens are read until peekAtNextToken returns 0. A token with an unknown name or
	 * the wrong value type is read and skipped, and a repeated name overwrites the earlier value.
	 */
	public SavedTransactionRecord(String jsonPayload) {
		initialize();

		JsonParser parser = new JsonParser(jsonPayload);
		int tokenType = parser.peekAtNextToken();

		while (tokenType != 0) {
			JsonToken token = parser.read();
			if ((token.isName("ChargeNumber")) && token.isStringType()) {
				setChargeNumber(token.getStringValue());
			} else if ((token.isName("TransactionId")) && token.isNumericType()) {
				setTransactionId(token.getLongValue());
			} else if ((token.isName("IdTag")) && token.isStringType()) {
				setIdTag(token.getStringValue());
			} else if ((token.isName("StationId")) && token.isNumericType()) {
				setStationId(token.getIntegerValue());
			} else if ((token.isName("SessionId")) && token.isNumericType()) {
				setSessionId(token.getIntegerValue());
			} else if ((token.isName("ConnectorNum")) && token.isNumericType()) {
				setConnectorNum(token.getIntegerValue());
			} else if ((token.isName("StartTime")) && token.isStringType()) {
				// Each time field accepts either a date string, parsed by OcppDateTime.valueOf, or
				// a number taken as milliseconds since the epoch.
				setStartTime(new Date(OcppDateTime.valueOf(token.getStringValue())));
			} else if ((token.isName("StartTime")) && token.isNumericType()) {
				setStartTime(new Date(token.getLongValue()));
			} else if ((token.isName("EndTime")) && token.isStringType()) {
				setEndTime(new Date(OcppDateTime.valueOf(token.getStringValue())));
			} else if ((token.isName("EndTime")) && token.isNumericType()) {
				setEndTime(new Date(token.getLongValue()));
			} else if ((token.isName("EndChargingTime")) && token.isStringType()) {
				setEndChargingTime(new Date(OcppDateTime.valueOf(token.getStringValue())));
			} else if ((token.isName("EndChargingTime")) && token.isNumericType()) {
				setEndChargingTime(new Date(token.getLongValue()));
			} else if ((token.isName("EnergyUsed")) && token.isNumericType()) {
				setEnergyUsed(token.getFloatValue());
			} else if ((token.isName("UserId")) && token.isNumericType()) {
				setUserId(token.getIntegerValue());
			}

			tokenType = parser.peekAtNextToken();
		}
	}

	public boolean hasChargeNumber() {
		return !_chargeNumber.equals("");
	}

	public String getChargeNumber() {
		return _chargeNumber;
	}

	/**
	 * Only ids above 100 count as present, so the default -1 and any id from 0 to 100 are left out
	 * by serialize.
	 */
	public boolean hasTransactionId() {
		return _transactionId > 100;
	}

	public long getTransactionId() {
		return _transactionId;
	}
	
	public boolean hasIdTag() {
		return !_idTag.equals("");
	}

	public String getIdTag() {
		return _idTag;
	}

	public int getStationId() {
		return _stationId;
	}

	public int getSessionId() {
		return _sessionId;
	}

	public int getConnectorNum() {
		return _connectorNum;
	}

	public Date getStartTime() {
		return _startTime;
	}

	public Date getEndTime() {
		return _endTime;
	}
	
	public Date getEndChargingTime() {
		return _endChargingTime;
	}

	public float getEnergyUsed() {
		return _energyUsed;
	}

	public int getUserId() {
		return _userId;
	}

	public void setChargeNumber(String chargeNumber) {
		_chargeNumber = chargeNumber;
	}

	private void setTransactionId(long transactionId) {
		_transactionId = transactionId;
	}

	private void setIdTag(String val) {
		_idTag = val;
	}

	private void setStationId(int val) {
		_stationId = val;
	}

	private void setSessionId(int val) {
		_sessionId = val;
	}

	private void setConnectorNum(int val) {
		_connectorNum = val;
	}

	private void setStartTime(Date val) {
		_startTime = val;
	}
	
	private void setEndTime(Date val) {
		_endTime = val;
	}
	
	private void setEndChargingTime(Date val) {
		_endChargingTime = val;
	}

	private void setEnergyUsed(float energyUsed) {
		_energyUsed = energyUsed;
	}

	private void setUserId(int userId) {
		_userId = userId;
	}

	/**
	 * With station id -1 no field is added and the empty builder's output is returned. Otherwise
	 * charge number, transaction id and id tag are written only when their has-checks pass. The
	 * other fields are always written, even while they still hold -1 or UNKNOWN_DATE.
	 */
	public String serialize() {
		JsonBuilder builder = new JsonBuilder();

		if (_stationId != -1) {
			builder.addOptionalStringField("ChargeNumber", getChargeNumber(), hasChargeNumber());
			builder.addOptionalLongField("TransactionId", getTransactionId(), hasTransactionId());
			builder.addOptionalStringField("IdTag", getIdTag(), hasIdTag());
			builder.addIntegerField("StationId", getStationId());
			builder.addIntegerField("SessionId", getSessionId());
			builder.addIntegerField("ConnectorNum", getConnectorNum());
			builder.addDateField("StartTime", getStartTime());
			builder.addDateField("EndTime", getEndTime());
			builder.addDateField("EndChargingTime", getEndChargingTime());
			builder.addFloatField("EnergyUsed", getEnergyUsed());
			builder.addIntegerField("UserId", getUserId());
		}

		return builder.serialize();
	}
}
