/*
 * Billing history entry whose getters format the amount and a /Date(...)/ style timestamp.
 */
package com.alvonix.api.data;

import java.text.DateFormat;
import java.util.Date;

public class BillingHistoryInfo {
	
	public Double AmountBilled;
	public int ID;
	public boolean IsRecurring;
	public PaymentCard PaymentCard;
	public String Title;
	public String TransactionDate;

	public String URI;


	public String getAmountBilled() {
		return String.format("$%.2f", AmountBilled);
	}
	
	/**
	 * Strips Date(, ) and / so /Date(1500000000000)/ becomes 1500000000000, then formats those
	 * milliseconds as a medium date in the default locale.
	 */
	public String getFormattedDate() {
		String date = TransactionDate.replace("Date(", "");
		date = date.replace(")", "");
		date = date.replace("/", "");

		Date dateObj = new Date(Long.parseLong(date));

		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateObj);
	}

}
