/*
 * Title and URI of one billing history entry, both null until set.
 */
package com.alvonix.api.data;

public class BillingHistorySummary {
	
	public String Title = null;
	public String URI   = null;

}
