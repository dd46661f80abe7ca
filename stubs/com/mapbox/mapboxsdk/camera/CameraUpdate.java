// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): a change of
// camera, resolved against the map it is applied to.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    /** The position this update leads to, or null when it cannot be worked out yet. */
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
