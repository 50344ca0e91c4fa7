/*
 * Carries a station's electrical readings and moves them to and from JSON. The readings are either
 * current, voltage or energy values, or a timestamp and interval for meter value setup.
 * _readingType selects which array name, or which timestamp fields, serialize writes. When _index
 * is set, serialize writes Index instead of any readings. setReading appends values and advances
 * _numReadings, which is capped at MAX_BLE_READING_ENTRIES.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;

public class GetReadingsRecord {

	/**
	 * None of these identifier strings are referenced inside this class.
	 */
	public static final String CURRENT_VENDOR_ID   = "OpConnect GetCurrentReadings";
	public static final String ENERGY_VENDOR_ID   = "OpConnect GetEnergyReadings";
	public static final String VOLTAGE_VENDOR_ID   = "OpConnect GetVoltageReadings";
	public static final String METER_VALUES_VENDOR_ID = "OpConnect GetMeterValues";
	public static final String METER_VALUE_CURRENT_VENDOR_ID = "OpConnect GetMeterCurrentReadings";
	public static final String METER_VALUE_ENERGY_VENDOR_ID = "OpConnect GetMeterEnergyReadings";
	public static final String METER_VALUE_VOLTAGE_VENDOR_ID = "OpConnect GetMeterVoltageReadings";

	/**
	 * These are the values of _readingType. The first three choose the array name that serialize
	 * writes, and ESTABLISH_METER_VALUES writes Timestamp and readingInterval instead.
	 */
	public static final int CURRENT_READINGS = 1;
	public static final int VOLTAGE_READINGS = 2;
	public static final int ENERGY_READINGS = 3;
	public static final int ESTABLISH_METER_VALUES = 4;

	public static final int MAX_BLE_ENERGY_ENTRIES = 5;
	/**
	 * This is the limit on stored readings in setReading, and the array size used by the index and
	 * JSON constructors.
	 */
	public static final int MAX_BLE_READING_ENTRIES = 10;
	

	private int _stationId;
	private int _connectorNum;
	private int _index;

	private int _readingType;
	/**
	 * This is both the count of valid entries in _readings and the next slot setReading writes to.
	 */
	private int _numReadings;
	private float[] _readings;
	
	private long _timestamp;
	private int  _readingInterval;

		
	/**
	 * Builds an index-form record. serialize writes StationId, ConnectorNum and Index.
	 */
	public GetReadingsRecord(int stationId, int sessionId, int index) {

		initialize(MAX_BLE_READING_ENTRIES);
		
		setStationId(stationId);
		setIndex(index);
		
	}
	
	
	/**
	 * The value -1 means unset; hasIndex depends on _index being -1 to choose the readings form.
	 * The reading type defaults to CURRENT_READINGS.
	 */
	private void initialize(int maxItems) {
		
		_stationId = -1;
		_index = -1;
		_readingType = CURRENT_READINGS;
		_numReadings = 0;
		_readings = new float[maxItems];
		
		_timestamp = -1;
		_readingInterval = -1;
	}


	/**
	 * The array is sized to numReadings. setReadingType resets the count to 0, so the loop fills
	 * slots from 0 upward. readings must hold at least numReadings values; for example, 3 values
	 * give _numReadings 3.
	 */
	public GetReadingsRecord(int stationId, int readingType, int numReadings, float[] readings) {
	
		initialize(numReadings);
		
		setStationId(stationId);
		setReadingType(readingType, 0);
		for (int i=0; i<numReadings; i++) 
			setReading(readings[i]);
		
	}

	/**
	 * Builds a record for meter value setup. _numReadings is set to numEntries directly and no
	 * readings are stored. With ESTABLISH_METER_VALUES, serialize writes NumReadings, Timestamp
	 * and readingInterval.
	 */
	public GetReadingsRecord(int stationId, int readingType, int numEntries, long timestamp, int interval) {
		
		initialize(numEntries);
		
		setNumReadings(numEntries);
		setStationId(stationId);
		setReadingType(readingType);
		setTimestamp(timestamp);
		setReadingInterval(interval);
	}


	/**
	 * Reads a JSON text. Unknown names and wrongly typed values are skipped.
	 */
	public GetReadingsRecord(String dataBuffer) {

		JsonParser parser;
		
		initialize(MAX_BLE_READING_ENTRIES);

		parser = new JsonParser(dataBuffer);

		int recordToken = parser.peekAtNextToken();
		
		while (recordToken != 0) {
			
			JsonToken token = parser.read();
			if (token.isName("StationId") && token.isNumericType())
				setStationId(token.getIntegerValue());
			else if (token.isName("ConnectorNum") && token.isNumericType())
				setConnectorNum(token.getIntegerValue());
			else if (token.isName("Index") && token.isNumericType())
				setIndex(token.getIntegerValue());
			else if (token.isName("NumReadings") && token.isNumericType())
				setNumReadings(token.getIntegerValue());
			else if (token.isName("Current") && token.isArrayType()) {
				// Each array resets the count to 0 before filling, so the last array seen wins.
				// Order matters: NumReadings 7 followed by a 3-element Current array leaves 3, but
				// NumReadings placed after the array overrides the count.
				setReadingType(CURRENT_READINGS, 0);
				
				readArrayElements((JsonParser.JsonArrayToken) token);
			}
			else if (token.isName("Voltage") && token.isArrayType()) {
				setReadingType(VOLTAGE_READINGS, 0);
				
				readArrayElements((JsonParser.JsonArrayToken) token);
			}
			else if (token.isName("Energy") && token.isArrayType()) {
				setReadingType(ENERGY_READINGS, 0);
				
				readArrayElements((JsonParser.JsonArrayToken) token);
			}
			else if (token.isName("Timestamp") && token.isNumericType()) {
				setTimestamp(token.getLongValue());
			}
			else if (token.isName("readingInterval") && token.isNumericType()) {
				setReadingInterval(token.getIntegerValue());
			}
			
			recordToken = parser.peekAtNextToken();
		}
		
	}

	/**
	 * Non-numeric elements are skipped, and values beyond the 10th are dropped by setReading.
	 */
	private void readArrayElements(JsonParser.JsonArrayToken arrayToken) {
		
		int recordToken;
		
		JsonToken token;
		
		recordToken = arrayToken.peekAtNextToken();
		while (recordToken != 0) {
			token = arrayToken.read();
			
			if (token.isNumericType())
				setReading(token.getFloatValue());
			
			recordToken = arrayToken.peekAtNextToken();
		}
	}

	
	public int getStationId() { return _stationId; }
	public int getConnectorNum() { return _connectorNum; }
	
	private boolean hasIndex() { return _index != -1; }
	public int getIndex() { return _index; }
	/**
	 * Returns the same _index value, widened to long.
	 */
	public long getTransactionId() { return _index; }
	
	
	public int getNumReadings() {
		return _numReadings;
	}

	/**
	 * An index outside 0.._numReadings-1 returns -1.
	 */
	public float getReading(int i) {
		if (i>=0 && i<_numReadings)
			return _readings[i];
		return -1;
	}

	public long getTimestamp() { return _timestamp; }
	public int getReadingInterval() { return _readingInterval; }

	
	private void setStationId(int stationId) { _stationId = stationId; }
	private void setConnectorNum(int connectorNum) { _connectorNum = connectorNum; }
	private void setIndex(int index) { _index = index; }

	private void setReadingType(int readingType) { _readingType = readingType; }
	private void setReadingType(int readingType, int numReadings) {
		_readingType = readingType;
		_numReadings = numReadings;
	}
	
	/**
	 * Once 10 readings are held, further values are silently ignored.
	 */
	private void setReading(float reading) {
		if (_numReadings < MAX_BLE_READING_ENTRIES)
			_readings[_numReadings++] = reading;
	}
	
	
	private void setNumReadings(int numReadings) { _numReadings = numReadings; }
	private void setTimestamp(long timestamp) { _timestamp = timestamp; }
	private void setReadingInterval(int readingInterval) { _readingInterval = readingInterval; }


	/**
	 * ConnectorNum is always written, and is 0 if it was never set. For example, VOLTAGE_READINGS
	 * with 2 readings gives NumReadings 2 and a Voltage array holding the first 2 values.
	 */
	public String serialize() {
		String json;

		JsonBuilder builder = new JsonBuilder();

		builder.addIntegerField("StationId", getStationId());
		builder.addIntegerField("ConnectorNum",   getConnectorNum());
		if (hasIndex())
			builder.addIntegerField("Index",   getIndex());
		else {
			builder.addIntegerField("NumReadings",   getNumReadings());
			
			if (_readingType == CURRENT_READINGS)
				builder.addArrayField("Current", getNumReadings(), _readings);
			else if (_readingType == VOLTAGE_READINGS)
					builder.addArrayField("Voltage", getNumReadings(), _readings);
			else if (_readingType == ENERGY_READINGS)
				builder.addArrayField("Energy", getNumReadings(), _readings);
			else if (_readingType == ESTABLISH_METER_VALUES) {
				builder.addLongField("Timestamp",  getTimestamp());
				builder.addIntegerField("readingInterval", getReadingInterval());
			}

		}
		
		json = builder.serialize();

		return json;
	}


}
