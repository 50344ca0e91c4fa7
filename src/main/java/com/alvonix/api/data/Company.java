package com.alvonix.api.data;

// Company information used directly with the API.
public class Company 
{
	/**
	 * No initializer, so the int default of zero applies until assigned.
	 */
	public int companyid;
}
