/*
 * Plain data holder for one fleet charging station and its charge ports.
 */
package com.alvonix.api.data;

import java.util.ArrayList;

/** Class used to hold an AFM charging station. */
public class FleetStation
{
	public String chargeBoxId = "";
	
	public int stationId = 0;
	
	public String stationMake = "";
	
	public String stationModel = "";
	
	public int supportTicketId = 0;
	
	public int portConfigurationId = 0;
	
	public int portTypeId = 0;
	
	public int mountType = 0;
	
	/**
	 * Starts as an empty list, so a new station has no ports rather than null.
	 */
	public ArrayList<FleetChargePort> chargePortList = new ArrayList<FleetChargePort>();
}
