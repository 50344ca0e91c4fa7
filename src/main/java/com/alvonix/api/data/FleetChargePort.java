/*
 * Plain data holder for one charge port's state.
 */
package com.alvonix.api.data;

// Station individual charge port.
public class FleetChargePort
{
	public int portNum = 0;
	
	public int assignedVehicleId = 0;
	
	public int portStatus = 0;
	
	public String plugInTime = "";
	
	public String startCharging = "";
	
	/**
	 * Defaults to -1, unlike the other numeric fields, which start at 0.
	 */
	public int transactionId = -1;
	
	public String suspendTime = "";
	
	public float energyDrawn = 0f;
}
