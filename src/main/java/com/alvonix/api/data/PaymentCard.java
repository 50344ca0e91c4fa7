/*
 * Plain data holder for a payment card's ID, title and URI.
 */
package com.alvonix.api.data;

public class PaymentCard 
{
	public int ID;
	
	public String Title;

	public String URI;
}
