/*
 * Holds owner-access and home-access string lists, both created empty so callers can add to them
 * or iterate without null checks.
 */
package com.alvonix.api.response;

import java.util.ArrayList;
import java.util.Collection;

public class HomeStationResponse {
    public HomeStationResponse() {
        OwnerAccess = new ArrayList<>();
        HomeAccess = new ArrayList<>();
    }
    public Collection<String> OwnerAccess = new ArrayList<String>();
    public Collection<String> HomeAccess = new ArrayList<String>();
}
