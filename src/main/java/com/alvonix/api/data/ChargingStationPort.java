package com.alvonix.api.data;

// Identifies each individual charging station connector.
public class ChargingStationPort
{
	// Is also the connector ID that the charging unit µC is using.
	public int ID = 0;
	
	/**
	 * ChargingStation.getStatus returns this for an in-range port index.
	 */
	public int Status = 0;
	
	public int Level = 0;
}
