/*
 * Draws each station pin on the clustered map. Before a single station marker is shown, it totals
 * the receptacles across that location's stations. It then asks the shared descriptor cache for an
 * icon keyed by the station's hue and that count. Clusters of several stations take the brand's
 * cluster colour instead of a colour based on their size.
 */
package com.alvonix.opconnect.map;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.alvonix.api.data.StationLocation;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;
import com.alvonix.utilities.BitmapDescriptorCache;

public class CustomIconRenderer extends DefaultClusterRenderer<StationLocation> {
    private final BrandedApplication _brand;
    private final BitmapDescriptorCache _bitmapDescriptorCache;
    private final Resources _resources;

    public CustomIconRenderer(Context context, GoogleMap map, ClusterManager<StationLocation> clusterManager,
                              BitmapDescriptorCache bitmapDescriptorCache, Resources resources) {
        super(context, map, clusterManager);
        _bitmapDescriptorCache = bitmapDescriptorCache;
        _resources = resources;
        _brand = new BrandedApplication(OpConnectApplication.applicationType);
    }

    @Override
    protected void onBeforeClusterItemRendered(StationLocation item, MarkerOptions markerOptions) {
        float markerHue = item.getStationHue();
        BitmapDescriptor bitmapDescriptor;
        int portCount = 0;

        // Sums receptacles over every station at this location; for example, two stations with 2
        // and 4 receptacles give a count of 6 for the icon lookup.
        for (int i = 0; i < item.Stations.size(); i++) {
            portCount += item.Stations.get(i).getReceptaclesCount();
        }

        markerOptions.position(new LatLng(item.Latitude, item.Longitude));
        markerOptions.title(item.getTitle());
        markerOptions.snippet(item.getSnippet());
        // The cache is passed the resources so it can build an icon when this hue and count pair
        // has not been seen yet.
        bitmapDescriptor = _bitmapDescriptorCache.getBitmapDescriptor(markerHue, portCount, _resources);
        markerOptions.icon(bitmapDescriptor);
        // Anchors the icon at its bottom centre, so the pin's tip sits on the coordinate rather
        // than the middle of the image.
        markerOptions.anchor(.5f, 1f);
        markerOptions.draggable(false);
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    @Override
    protected int getColor(int clusterSize) {
        // Ignores clusterSize, so every cluster bubble gets the same brand colour whatever its
        // size.
        return _brand.getClusterColor();
    }
}
