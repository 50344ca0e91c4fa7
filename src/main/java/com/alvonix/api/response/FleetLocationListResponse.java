/*
 * A company name, empty by default, and its list of fleet sites.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.FleetSite;

import java.util.ArrayList;

public class FleetLocationListResponse {
    public String companyName = "";
    public ArrayList<FleetSite> siteList = new ArrayList<FleetSite>();
}
