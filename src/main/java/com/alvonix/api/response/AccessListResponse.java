/*
 * Holds two string lists, allowed access and requesting access, each created empty so callers can
 * add or iterate without a null check.
 */
package com.alvonix.api.response;

import java.util.ArrayList;
import java.util.Collection;

public class AccessListResponse {
    public AccessListResponse() {
        AllowedAccess = new ArrayList<>();
        RequestingAccess = new ArrayList<>();
    }
    public Collection<String> AllowedAccess = new ArrayList<String>();
    public Collection<String> RequestingAccess = new ArrayList<String>();
}
