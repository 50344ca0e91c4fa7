/*
 * Title and URI of a charging session, both null until set.
 */
package com.alvonix.api.data;

public class ChargingSessionInfo {
	
	public String Title = null;
	public String URI   = null;
}
