package com.alvonix.api.data;

import java.util.ArrayList;
import java.util.List;

/** Represents the charging station data structure that is 
 *  retrieved from the API when the connector list is retrieved.
 */
public class ChargingStation 
{
	// Charging level constants
	public static final int LEVEL_1 = 0;
	public static final int LEVEL_2 = 1;
	public static final int LEVEL_3 = 2;
	
	// Connector or Receptacle Numbers. They are one in the same.
	public static final int RECEPTACLE_1 = 0;
	public static final int RECEPTACLE_2 = 1;

	// Is also the connector ID µC is using.
	public int ID = 0;
	
	public String Title = null;
	public String URI = null;
	
	// Station availability status.
	public int Status = 0;
	
	public String Name = null;
	
	// Connector information
	Ports Ports = null;
	
	public ChargingStationType Type = null;
	
	public StationLocation StationLocation = null;

	public boolean isHidden()
	{
		// A station with no Type is never reported as hidden.
		if ( null == Type )
		{
			return false;
		}
		else
		{
			return Type.Hidden;
		}
	}

	// The number of UI connectors drawn based only on the number of Port
	// specifications in the current JSON file.
	public int getReceptaclesCount()
	{
		if ( null == Ports )
		{
			return 0;
		}

		// Zero when there is no port data; otherwise one receptacle per port entry.
		return Ports.Ports.size();
	}

	public List<ChargingStationPort> getStationPorts()
	{
		if ( null == Ports )
		{
			// Returns null rather than an empty list when no port data is present.
			return null;
		}

		return Ports.Ports;
	}

	public int getStatus( int portIdx )
	{
		// An index past the port list, or no ports at all, falls back to the station-wide Status.
		if (( null == Ports ) || ( portIdx >= getReceptaclesCount() ))
		{
			return Status;
		}

		return Ports.Ports.get( portIdx ).Status;
	}

	public int getLevel( int portIdx )
	{
		// Without per-port data the level defaults to LEVEL_2.
		if (( null == Ports ) || ( portIdx >= getReceptaclesCount() ))
		{
			return LEVEL_2;
		}

		return Ports.Ports.get( portIdx ).Level;
	}

	public class Ports
	{
		List<ChargingStationPort> Ports = new ArrayList<ChargingStationPort>();
	}
}
