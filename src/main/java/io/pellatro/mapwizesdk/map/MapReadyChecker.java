/*
 * Tells callers to skip a map update when the map, its style or the view is missing, or the view
 * is destroyed. The null checks come first so nothing null is dereferenced.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class MapReadyChecker {
    static boolean shouldSkipUpdate(MapView mapView, MapboxMap mapboxMap) {
        if (mapboxMap == null) {
            return true;
        }
        if (mapboxMap.getStyle() == null) {
            return true;
        }
        if (mapView == null) {
            return true;
        }
        if (mapView.isDestroyed()) {
            return true;
        }
        return false;
    }
}
