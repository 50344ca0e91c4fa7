/*
 * Holds one billing event and formats its date and cost for display.
 */
package com.alvonix.api.data;

import com.alvonix.opconnect.UTCDateConverter;

import java.util.Locale;

public class BillingEventData {

	public float Amount = 0.0f;
	public String StationName;
	public String Date;
	public int TransactionType = 0;

	/**
	 * Codes for TransactionType; the default value 0 matches none of them.
	 */
	public static final int CHARGING_SESSION = 1;
	public static final int FUNDS_ADDED = 2;
	public static final int FEES = 3;
	public static final int REFUND = 4;

	public String getFormattedDate() {
		JsonDate date = new JsonDate(Date);
		return UTCDateConverter.utcTimeToHistoryString(date.getDate().getTime());
	}

	/**
	 * Locale.US keeps the dot as the decimal separator, so Amount 3.5 gives $3.50.
	 */
	public String getFormattedCost() {
	return String.format(Locale.US, "$%.02f", Amount);
}

}
