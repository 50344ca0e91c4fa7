/*
 * Wraps a list of billing history summaries, which starts as an empty list rather than null.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.BillingHistorySummary;

import java.util.ArrayList;
import java.util.List;

public class BillingHistoryListResponse {
    public List<BillingHistorySummary> Items = new ArrayList<BillingHistorySummary>();
}
