/*
 * Wraps a list of vehicle makes, which starts empty rather than null.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.VehicleMake;

import java.util.ArrayList;
import java.util.List;

public class VehicleMakesResponse {
    public List<VehicleMake> Items = new ArrayList<VehicleMake>();
}
