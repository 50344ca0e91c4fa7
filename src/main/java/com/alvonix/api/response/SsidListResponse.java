/*
 * Holds a collection of SSID strings, created empty so it is not null by default.
 */
package com.alvonix.api.response;

import java.util.ArrayList;
import java.util.Collection;

public class SsidListResponse {
    public SsidListResponse() {
        ssidList = new ArrayList<>();
    }
    public Collection<String> ssidList = new ArrayList<String>();
}
