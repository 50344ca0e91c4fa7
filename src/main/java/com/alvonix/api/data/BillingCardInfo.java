/*
 * Plain holder for a card's id, title and URI.
 */
package com.alvonix.api.data;

public class BillingCardInfo {
	
	public int ID;
	public String Title;
	public String URI;

}
