/*
 * Immutable circle handed to geofencing listeners and turned into OS geofences by
 * GeofenceSettings, which uses the name as the request id. contains answers whether a point lies
 * inside the circle.
 */
package com.telmeno.naosdk.api.external;

import android.location.Location;

/**
 * One geofence of the geofencing service: a circle of the given radius (metres) around a point.
 */
public class NAOGeofenceData {

    private final int id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final double radius;

    public NAOGeofenceData(int id, String name, double latitude, double longitude, double radius) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    /** Whether the point lies within the circle. */
    public boolean contains(double lat, double lon) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into distance[0]. The boundary counts as
        // inside: with radius 100, a point exactly 100 m away returns true.
        Location.distanceBetween(latitude, longitude, lat, lon, distance);
        return distance[0] <= radius;
    }
}
