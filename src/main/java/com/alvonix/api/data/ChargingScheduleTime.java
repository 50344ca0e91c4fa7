/*
 * One schedule window: an anytime flag or integer start and stop times.
 */
package com.alvonix.api.data;

public class ChargingScheduleTime {
	
	public Boolean Anytime;
	
	public Integer StartTime;
	public Integer StopTime;

}
