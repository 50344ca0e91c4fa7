/*
 * Wraps a list of cell providers, which starts empty rather than null.
 */
package com.alvonix.api.response;

import com.alvonix.api.data.CellProvider;

import java.util.ArrayList;
import java.util.List;

public class CellProvidersResponse {
    public List<CellProvider> Items = new ArrayList<CellProvider>();
}
