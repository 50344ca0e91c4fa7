/*
 * Mutable state of one charging session: ids, times, cost, meter readings, the linked station and
 * flags for the stop button and animation.
 */
package com.alvonix.api.data;

import com.alvonix.opconnect.pay.UserChargingStation;

public class ChargingSessionData {

	public Integer TransactionId;
	public Integer RadioId;
	public Integer ConnectorId;
	public String StartTime;
	public String EndTime;
	public Float Cost;
	public Float Current;
	public Float Voltage;
	public Float Energy;
	public Boolean isQrSession;
	public String StationName;
	public UserChargingStation station;
	public boolean haveMeterValues = false;
	public boolean haveIterativeBilling = false;
	/**
	 * These four flags are volatile, so a write on one thread is seen by reads on other threads.
	 */
	public volatile boolean stopButtonIsEnabled = true;
	public volatile boolean stopButtonIsVisible = true;
	public volatile boolean chargingAnimationIsVisible = true;
	public volatile boolean isStopped = false;
}
