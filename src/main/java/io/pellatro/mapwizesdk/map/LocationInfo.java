package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.PellatroApi;

/**
 * Holds a position with an optional radius and zoom range. Values are boxed and stored as given,
 * so each getter can return null.
 */
@SuppressWarnings("unused")
public class LocationInfo {

    private LatLng location;
    private Double radius;
    private Double minZoom;
    private Double maxZoom;

    public LocationInfo(String id, String name, String label, LatLng location, Double radius, Double minZoom, Double floor, Double maxZoom, PellatroApi api) {
        this.location = location;
        this.radius = radius;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public LatLng getCenter() {
        return location;
    }

    public Double getPitch() {
        return maxZoom;
    }

    public Double getZoom() {
        return radius;
    }

    public Double getBearing() {
        return minZoom;
    }
}
