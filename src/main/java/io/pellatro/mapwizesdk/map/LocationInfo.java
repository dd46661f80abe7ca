package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.PellatroApi;

/**
 * Holds a camera target: centre, zoom, bearing and pitch. Values are boxed and stored as given,
 * so each getter can return null.
 */
@SuppressWarnings("unused")
public class LocationInfo {

    private LatLng center;
    private Double zoom;
    private Double bearing;
    private Double pitch;

    public LocationInfo(String id, String name, String label, LatLng center, Double zoom, Double bearing, Double floor, Double pitch, PellatroApi api) {
        this.center = center;
        this.zoom = zoom;
        this.bearing = bearing;
        this.pitch = pitch;
    }

    public LatLng getCenter() {
        return center;
    }

    public Double getPitch() {
        return pitch;
    }

    public Double getZoom() {
        return zoom;
    }

    public Double getBearing() {
        return bearing;
    }
}
