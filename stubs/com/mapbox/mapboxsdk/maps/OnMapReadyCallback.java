// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): told when
// MapView.getMapAsync has its map, on the main looper.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
