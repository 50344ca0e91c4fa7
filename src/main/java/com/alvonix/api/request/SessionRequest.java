/*
 * Identifies a charge box and a connector for a session.
 */
package com.alvonix.api.request;

public class SessionRequest 
{
	public String    chargeBoxId;
	public int Connector;

	/**
	 * The defaults are an empty box ID and connector -1.
	 */
	public SessionRequest() {
		chargeBoxId	= "";
		Connector = -1;
	}

	public SessionRequest(String chargeBoxId, int connector) {
		this.chargeBoxId = chargeBoxId;
		this.Connector = connector;
	}
}
