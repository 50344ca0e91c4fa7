/*
 * Fans one camera-idle event out to several listeners, in the order they were added, so a map's
 * single OnCameraIdleListener slot can drive more than one handler.
 */
package com.alvonix.opconnect.map;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompositeCameraChangeListener implements GoogleMap.OnCameraIdleListener {
    private final List<GoogleMap.OnCameraIdleListener> _listeners =
            Collections.synchronizedList(new ArrayList<>());

    public void onCameraIdle() {
        for (GoogleMap.OnCameraIdleListener cameraIdleListener : _listeners) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void addListener(GoogleMap.OnCameraIdleListener OnCameraIdleListener) {
        _listeners.add(OnCameraIdleListener);
    }
}
