/*
 * Cell provider record with id, title, URI and email domain.
 */
package com.alvonix.api.data;

public class CellProvider {
	
	public int ID;
	public String Title;
	public String URI;
	
	public String EmailDomain;

}
