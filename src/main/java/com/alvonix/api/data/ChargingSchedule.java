/*
 * Charge box id with separate schedule times for weekdays and weekends.
 */
package com.alvonix.api.data;

public class ChargingSchedule {
	
	public String ChargeBoxId;
	
	public ChargingScheduleTime Weekdays;
	public ChargingScheduleTime Weekends;

}
