package com.syrorex.storage;

import com.syrorex.Settings;

/**
 * The different settings to be used with Storage implementations
 */
public enum StorageSettings implements Settings
{
	/** The location of the database */
	SQL_LOCATION("op.cs.database","opconnect.db"),
	/** The station number of who is using the database */
	SQL_STATION_ID("op.cs.stationid","5500");
	
	/**
	 * Each constant pairs a settings key with the value used as its default.
	 */
	private String _settingLabel;
	private String _defaultValue;
	
	private StorageSettings(String label, String defaultValue)
	{
		_settingLabel = label;
		_defaultValue = defaultValue;
	}
	
	@Override
	public String label() {return _settingLabel;}
	@Override
	public String defaultValue() {return _defaultValue;}
}
