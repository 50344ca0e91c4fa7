/*
 * Wraps a list of billing card entries, which starts empty rather than null.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.BillingCardInfo;

import java.util.ArrayList;
import java.util.List;

public class BillingCardsResponse {
    public List<BillingCardInfo> Items = new ArrayList<BillingCardInfo>();
}
