package com.alvonix.api.data;

/** Represents the charging station data structure that is 
 *  retrieved from the API when the connector list is retrieved.
 */
public class ChargingStationType 
{
	/**
	 * When true, ChargingStation.isHidden reports the owning station as hidden.
	 */
	public boolean Hidden = false;
	
	public String Type = null;
}
