package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.maps.l;
import com.mapbox.mapboxsdk.maps.m;

class MapReadyChecker {
    /**
     * Returns true, so the caller skips, when either argument is null or a check on them is true.
     */
    static boolean shouldSkipUpdate(l mapView, m mapboxMap) {
        if (mapboxMap == null) {
            return true;
        }
        if (mapboxMap.a() == null) {
            return true;
        }
        if (mapView == null) {
            return true;
        }
        if (mapView.a_8()) {
            return true;
        }
        return false;
    }
}
