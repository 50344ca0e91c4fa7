/*
 * Keeps per-connector state for one managed station: a station type, a connector count and a fixed
 * array of four connector records, each holding an OCPP status, four current levels and a
 * charging-profile unit and limit. Public accessors take OCPP connector ids 1 to 4, map each to
 * array slot id minus 1, and answer any other id with a fixed default without touching the array.
 * Values can be copied from another instance, built from JSON, or written back to JSON, where
 * copying and writing cover only the first ConnectorNum slots.
 */
package com.syrorex.payloads;

import com.syrorex.json.JsonBuilder;
import com.syrorex.json.JsonParser;
import com.syrorex.json.JsonToken;
import com.syrorex.ocpp.enums.ChargePointStatusEnum;
import com.syrorex.ocpp.enums.ChargingRateUnitTypeEnum;

public class StationConnectorValues 
{	
	/**
	 * Slot positions inside every four-entry current-level array, both the per-connector ones and
	 * those returned by getConnectorCurrentLevels; only the high slot is public.
	 */
	public static final int HIGH_CURRENT_INDEX = 0;
	
	private static final int LOW_CURRENT_INDEX = 1;
	private static final int MEDIUM_HIGH_CURRENT_INDEX = 2;
	private static final int MEDIUM_LOW_CURRENT_INDEX = 3;
	
	private ManagedStationEnum _stationType;
	private int _numConnectors;
	/**
	 * Always four entries, created in initialize regardless of _numConnectors, so slots past the
	 * connector count exist and keep their defaults.
	 */
	private ConnectorValues[] _connectors;
	
	public StationConnectorValues(ManagedStationEnum stationType, int numConnectors)
	{
		// initialize runs first so all four connector slots hold default records before the type
		// and count are set; no connector data is filled in here.
		initialize();
		_stationType = stationType;
		_numConnectors = numConnectors;
	}
	
	private void initialize()
	{
		_stationType = ManagedStationEnum.Undefined;
		_numConnectors = 1;
		_connectors = new ConnectorValues[4];
		for(int index = 0; index < 4; index++)
			_connectors[index] = new ConnectorValues();
	}
	
	public StationConnectorValues(StationConnectorValues cloneValues)
	{
		// Copies through the source's public accessors using connector id index plus 1, so slot 0
		// is read as connector 1. Only the first getConnectorNum slots are copied and the rest
		// keep initialize's defaults; for example, a source with count 2 fills slots 0 and 1 from
		// connectors 1 and 2.
		initialize();
		
		_stationType = cloneValues.getStationType();
		_numConnectors = cloneValues.getConnectorNum();
		
		int connectorId;
		for(int index = 0; index < _numConnectors; index++)
		{
			connectorId = index + 1;
			_connectors[index].setStatus(cloneValues.getConnectorStatus(connectorId));
			int[] currentLevels = cloneValues.getConnectorCurrentLevels(connectorId);
			// All four levels are copied, including -1 entries, so a level marked unsupported in
			// the source stays unsupported in the copy.
			_connectors[index].setCurrentLimits(currentLevels[HIGH_CURRENT_INDEX], currentLevels[LOW_CURRENT_INDEX],
					currentLevels[MEDIUM_HIGH_CURRENT_INDEX], currentLevels[MEDIUM_LOW_CURRENT_INDEX]);
			ChargingRateUnitTypeEnum profileUnit = cloneValues.getConnectorProfileUnit(connectorId);
			float profileLimit = cloneValues.getConnectorProfileLimit(connectorId);
			_connectors[index].setProfileLimits(profileUnit, profileLimit);
		}
	}
	
	public ManagedStationEnum getStationType()
	{
		return _stationType;
	}
	
	public int getConnectorNum()
	{
		return _numConnectors;
	}
	
	// connectorId is the same as ConnectorID in OCPP:
	//		id 0 is station itself
	// 		ids 1 through 4 are connectors
	public ChargePointStatusEnum getConnectorStatus(int connectorId)
	{
		// Id 0, the station itself, and any id above 4 fall to the else branch and give Undefined.
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].getStatus();
		else
			return ChargePointStatusEnum.Undefined;
	}
	
	public int getHighCurrentLevel(int connectorId)
	{
		// Out-of-range ids give 0 here, while getConnectorCurrentLevels gives -1 for the same ids.
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].getHighCurrentLevel();
		else
			return 0;
	}
	
	public boolean hasLowLevel(int connectorId)
	{
		// Delegates to checkLevels, which looks only at array length; with the four-entry array
		// this is true for every valid id, even when the stored level is -1.
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].hasLowLevel();
		else
			return false;
	}
	
	public int getLowCurrentLevel(int connectorId)
	{
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].getLowCurrentLevel();
		else
			return 0;
	}
	
	public boolean hasMediumHighLevel(int connectorId)
	{
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].hasMediumHighLevel();
		else
			return false;
	}
	
	public int getMediumHighCurrentLevel(int connectorId)
	{
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].getMediumHighCurrentLevel();
		else
			return 0;
	}
	
	public boolean hasMediumLowLevel(int connectorId)
	{
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].hasMediumLowLevel();
		else
			return false;
	}
	
	public int getMediumLowCurrentLevel(int connectorId)
	{
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].getMediumLowCurrentLevel();
		else
			return 0;
	}
	
	// Returns the current levels as an array of integers for the
	// specified connector Id.
	// The array size is fixed at 4 and the HIGH_CURRENT_INDEX, LOW_CURRENT_INDEX,
	// MEDIUM_HIGH_CURRENT_INDEX and MEDIUM_LOW_CURRENT_INDEX constants are used as indexes to access the values.
	// Value -1 indicates the charger does not support that current level.
	public int[] getConnectorCurrentLevels(int connectorId)
	{
		// Pre-filling with -1 means an invalid id such as 0 or 5 returns four -1 values; a valid
		// id such as 2 then overwrites all four from slot 1.
		int[] currentLevels = new int[4];
		for(int index = 0; index < 4; index++)
		{
			currentLevels[index] = -1;
		}
		if(connectorId > 0 && connectorId <= 4)
		{
			currentLevels[HIGH_CURRENT_INDEX] = _connectors[connectorId - 1].getHighCurrentLevel();
			currentLevels[LOW_CURRENT_INDEX] = _connectors[connectorId - 1].getLowCurrentLevel();
			currentLevels[MEDIUM_HIGH_CURRENT_INDEX] = _connectors[connectorId - 1].getMediumHighCurrentLevel();
			currentLevels[MEDIUM_LOW_CURRENT_INDEX] = _connectors[connectorId - 1].getMediumLowCurrentLevel();
		}
		return currentLevels;
	}
	
	public ChargingRateUnitTypeEnum getConnectorProfileUnit(int connectorId)
	{
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].getProfileUnit();
		else
			return ChargingRateUnitTypeEnum.Undefined;
	}
	
	public float getConnectorProfileLimit(int connectorId)
	{
		// An out-of-range id gives -1.0f, the same value a new connector record holds by default,
		// so this result alone does not tell the two cases apart.
		if(connectorId > 0 && connectorId <= 4)
			return _connectors[connectorId - 1].getProfileLimit();
		else
			return -1.0f;
	}
	
	public void setConnectorStatus(int connectorId, ChargePointStatusEnum status)
	{
		// Writes to an out-of-range id are ignored without any signal to the caller.
		if(connectorId > 0 && connectorId <= 4)
			_connectors[connectorId - 1].setStatus(status);
	}
	
	public void setCurrentLevels(int connectorId, int currentLevel0)
	{
		// Sets only the high level; the low and both medium levels keep their previous values.
		if(connectorId > 0 && connectorId <= 4)
			_connectors[connectorId - 1].setCurrentLimits(currentLevel0);
	}
	
	public void setCurrentLevels(int connectorId, int currentLevel0, int currentLevel1)
	{
		// Sets the high and low levels; both medium levels keep their previous values.
		if(connectorId > 0 && connectorId <= 4)
			_connectors[connectorId - 1].setCurrentLimits(currentLevel0, currentLevel1);
	}
	
	public void setCurrentLevels(int connectorId, int currentLevel0, int currentLevel1, int currentLevel2, int currentLevel3)
	{
		if(connectorId > 0 && connectorId <= 4)
			_connectors[connectorId - 1].setCurrentLimits(currentLevel0, currentLevel1, currentLevel2, currentLevel3);
	}
	
	public void setConnectorProfileLimits(int connectorId, ChargingRateUnitTypeEnum unit, float limit)
	{
		if(connectorId > 0 && connectorId <= 4)
			_connectors[connectorId - 1].setProfileLimits(unit, limit);
	}
	
	public StationConnectorValues(String serializedValues) 
	{
		// Starts from initialize's defaults, then reads top-level tokens until peekAtNextToken
		// returns 0. A field is applied only when both its name and its JSON type match, so
		// unknown or mistyped fields are read and dropped, and fields absent from the text keep
		// their defaults.
		initialize();
	    JsonParser parser = new JsonParser(serializedValues);
	    int nextToken = parser.peekAtNextToken();
	    while (nextToken != 0)
	    {
	    	JsonToken token = parser.read();
	    	if(token.isName("StationType") && token.isStringType())
	    	{
	      		_stationType = ManagedStationEnum.getEnumValue(token.getStringValue());
	    	}
	    	else if(token.isName("ConnectorNum") && token.isNumericType())
	    	{
	      		_numConnectors = token.getIntegerValue();
	      	}
	    	else if(token.isName("ConnectorValues") && token.isArrayType())
	    	{
	    		JsonParser.JsonArrayToken connectorTokens = (JsonParser.JsonArrayToken) token;
	    		int nextConnectorToken = connectorTokens.peekAtNextToken();
	    		// Records fill slots from 0 in array order, each replacing the default instance;
	    		// non-record entries are skipped without using a slot, so an array of record, 7,
	    		// record fills slots 0 and 1.
	    		int connectorIndex = 0;
	    		while (nextConnectorToken != 0)
	    		{
	    			JsonToken connectorToken = connectorTokens.read();
	    	    	if(connectorToken.isRecordType())
	    	    	{
	    	    		_connectors[connectorIndex] = new ConnectorValues(connectorToken.getStringValue());
	    	    		connectorIndex++;
	    	    	}
	    	    	nextConnectorToken = connectorTokens.peekAtNextToken();
	    		}
    		}
	    	
	      	nextToken = parser.peekAtNextToken();
	    }
	}
	
    public String serialize() 
    {
	    // Writes StationType, ConnectorNum and then a ConnectorValues array with one record per
	    // slot for the first ConnectorNum slots, which is the shape the String constructor reads
	    // back.
	    JsonBuilder builder = new JsonBuilder();
	    
	    builder.addStringField("StationType", getStationType().getName());
	    builder.addIntegerField("ConnectorNum", getConnectorNum());
	    
	    builder.startArray("ConnectorValues");
	    int numConnectors = getConnectorNum();
	    for(int index = 0; index < numConnectors; index++)
	    {
	    	String connectorStr = _connectors[index].serialize();
	    	builder.addRecordField(connectorStr);
	    }
	    builder.closeArray();
	    
	    return builder.serialize();
    }

	/**
	 * State of a single connector; a new instance starts AVAILABLE with all four levels at -1,
	 * unit AMPERES and limit -1.
	 */
	private class ConnectorValues 
	{
		private ChargePointStatusEnum _status;
		private int[] _currentLevels;
		private ChargingRateUnitTypeEnum _profileUnit;
		private float _profileLimit;
		
		protected ConnectorValues()
		{
			initialize();
		}
		
		private void initialize()
		{
			_status = ChargePointStatusEnum.AVAILABLE;
			_currentLevels = new int[4];
			for(int index = 0; index < 4; index++)
			{
				_currentLevels[index] = -1;
			}
			_profileUnit = ChargingRateUnitTypeEnum.AMPERES;
			_profileLimit = -1;
		}		

		protected ConnectorValues(String serializedValues) 
		{
			// MaxCurrentDraw fills the high slot, MinCurrentDraw the low slot, and
			// MedHighCurrentDraw and MedLowCurrentDraw the two medium slots; any of these missing
			// from the text stays -1.
			initialize();
		    JsonParser parser = new JsonParser(serializedValues);
		    int nextToken = parser.peekAtNextToken();
		    while (nextToken != 0)
		    {
		    	JsonToken token = parser.read();
		    	if(token.isName("ConnectorStatus") && token.isStringType())
		    	{
		      		_status = ChargePointStatusEnum.getEnumValue(token.getStringValue());
		    	}
		    	else if(token.isName("MaxCurrentDraw") && token.isNumericType())
		    	{
		      		_currentLevels[HIGH_CURRENT_INDEX] = token.getIntegerValue();
		      	}
		    	else if(token.isName("MinCurrentDraw") && token.isNumericType())
			    {
			      	_currentLevels[LOW_CURRENT_INDEX] = token.getIntegerValue();
		      	}
		    	else if(token.isName("MedHighCurrentDraw") && token.isNumericType())
			    {
			      	_currentLevels[MEDIUM_HIGH_CURRENT_INDEX] = token.getIntegerValue();
		      	}
		    	else if(token.isName("MedLowCurrentDraw") && token.isNumericType())
			    {
			      	_currentLevels[MEDIUM_LOW_CURRENT_INDEX] = token.getIntegerValue();
		      	}
		    	else if(token.isName("ConnectorProfileUnit") && token.isStringType())
		    	{
		      		_profileUnit = ChargingRateUnitTypeEnum.getEnumValue(token.getStringValue());
		    	}
		    	else if(token.isName("ConnectorProfileLimit") && token.isNumericType())
		    	{
		      		_profileLimit = token.getFloatValue();
		      	}
		    	
		      	nextToken = parser.peekAtNextToken();
		    }
		}
		
		/**
		 * True when index lies below the array length; it never looks at the stored value, so a
		 * slot holding -1 still counts as present.
		 */
		private boolean checkLevels(int index)
		{
			return _currentLevels.length > index;
		}
		
		/**
		 * An index past the array end gives -1, the same marker used for an unsupported level.
		 */
		private int getCurrentLevel(int index)
		{
			if(checkLevels(index))
				return _currentLevels[index];
			else
				return -1;
		}

		public ChargePointStatusEnum getStatus() 
		{
			return _status;
		}

		public int getHighCurrentLevel() 
		{
			return getCurrentLevel(HIGH_CURRENT_INDEX);
		}

		public boolean hasLowLevel() 
		{
			return checkLevels(LOW_CURRENT_INDEX);
		}
		
		public int getLowCurrentLevel() 
		{
			return getCurrentLevel(LOW_CURRENT_INDEX);
		}

		public boolean hasMediumHighLevel() 
		{
			return checkLevels(MEDIUM_HIGH_CURRENT_INDEX);
		}
		
		public int getMediumHighCurrentLevel()
		{
			return getCurrentLevel(MEDIUM_HIGH_CURRENT_INDEX);
		}

		public boolean hasMediumLowLevel() 
		{
			return checkLevels(MEDIUM_LOW_CURRENT_INDEX);
		}
		
		public int getMediumLowCurrentLevel()
		{
			return getCurrentLevel(MEDIUM_LOW_CURRENT_INDEX);
		}

		public ChargingRateUnitTypeEnum getProfileUnit() 
		{
			return _profileUnit;
		}

		public float getProfileLimit() 
		{
			return _profileLimit;
		}
		
		protected void setStatus(ChargePointStatusEnum status)
		{
			_status = status;
		}
		
		protected void setCurrentLimits(int currentLevel0)
		{
			_currentLevels[HIGH_CURRENT_INDEX] = currentLevel0;
		}
		
		protected void setCurrentLimits(int currentLevel0, int currentLevel1)
		{
			_currentLevels[HIGH_CURRENT_INDEX] = currentLevel0;
			_currentLevels[LOW_CURRENT_INDEX] = currentLevel1;
		}

		protected void setCurrentLimits(int currentLevel0, int currentLevel1, int currentLevel2, int currentLevel3)
		{
			_currentLevels[HIGH_CURRENT_INDEX] = currentLevel0;
			_currentLevels[LOW_CURRENT_INDEX] = currentLevel1;
			_currentLevels[MEDIUM_HIGH_CURRENT_INDEX] = currentLevel2;
			_currentLevels[MEDIUM_LOW_CURRENT_INDEX] = currentLevel3;
		}
		
		protected void setProfileLimits(ChargingRateUnitTypeEnum unit, float limit)
		{
			_profileUnit = unit;
			_profileLimit = limit;
		}
		
	    public String serialize() 
	    {
		    // MaxCurrentDraw is always written, while the other three levels go through
		    // addOptionalIntegerField with the matching has flag; the key names are the ones the
		    // String constructor reads.
		    JsonBuilder builder = new JsonBuilder();
		    builder.addStringField("ConnectorStatus", getStatus().getStatusName());
		    builder.addIntegerField("MaxCurrentDraw", getHighCurrentLevel());
		    builder.addOptionalIntegerField("MinCurrentDraw", getLowCurrentLevel(), hasLowLevel());
		    builder.addOptionalIntegerField("MedHighCurrentDraw", getMediumHighCurrentLevel(), hasMediumHighLevel());
		    builder.addOptionalIntegerField("MedLowCurrentDraw", getMediumLowCurrentLevel(), hasMediumLowLevel());
		    builder.addStringField("ConnectorProfileUnit", getProfileUnit().getName());
		    builder.addFloatField("ConnectorProfileLimit", getProfileLimit());
		    
		    return builder.serialize();
	    }
	}
}
