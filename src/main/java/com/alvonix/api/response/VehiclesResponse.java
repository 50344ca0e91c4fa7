/*
 * Wraps a list of vehicle detail entries, which starts empty rather than null.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.VehicleDetailInfo;

import java.util.ArrayList;
import java.util.List;

public class VehiclesResponse {
    public List<VehicleDetailInfo> Items = new ArrayList<VehicleDetailInfo>();
}
