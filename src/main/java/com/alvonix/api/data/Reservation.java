/*
 * Holds a station reservation whose numeric fields are stored as strings and parsed by the
 * getters.
 */
package com.alvonix.api.data;

/** Class used to hold the user's station reservation information. */
public class Reservation 
{
	public String Email;
	
	public String PortNum;
	
	public String StationLocationID;
	
	public String StationName;
	
	
	public int getStationLocationId()
	{
		// Throws NumberFormatException if the field is null or not a decimal integer;
		// getConnectorNum parses PortNum the same way.
		return Integer.parseInt( this.StationLocationID );
	}
	
	public String getStationName()
	{
		return this.StationName;
	}
	
	public int getConnectorNum()
	{
		return Integer.parseInt( this.PortNum );
	}
	
	public String getEmail()
	{
		return this.Email;
	}
}
