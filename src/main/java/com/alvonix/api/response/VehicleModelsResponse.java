/*
 * Wraps a list of vehicle models, which starts empty rather than null.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.VehicleModel;

import java.util.ArrayList;
import java.util.List;

public class VehicleModelsResponse {
    public List<VehicleModel> Items = new ArrayList<VehicleModel>();
}
