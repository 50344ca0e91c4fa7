/*
 * Serializable holder for a fleet site whose toString builds a JSON object by hand from its four
 * fields.
 */
package com.alvonix.api.data;

import java.io.Serializable;

/** Class used to hold an AFM site member. */
public class FleetSite implements Serializable
{
	public String name = "";
	
	public int siteId = 0;
	
	public int siteType = 0;
	
	public int tagTypeId = 0;
	
	
	@Override
	public String toString()
	{
		String json = "{";
		
		// Only name is quoted; the three int fields are written as bare JSON numbers.
		json += "\"name\"" + ":" + "\"" + this.name + "\",";
		json += "\"siteId\"" + ":" + this.siteId + ",";
		json += "\"siteType\"" + ":" + this.siteType + ",";
		json += "\"tagTypeId\"" + ":" + this.tagTypeId;
		
		json += "}";
		
		return json;
	}
}
