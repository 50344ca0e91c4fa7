/*
 * Pairs a collection of billing events, empty by default, with a current balance that defaults to
 * zero.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.BillingEventData;

import java.util.ArrayList;
import java.util.Collection;

public class BillingHistoryListTwoResponse {
    public Collection<BillingEventData> BillingList = new ArrayList<BillingEventData>();
    public float CurrentBalance;
}
