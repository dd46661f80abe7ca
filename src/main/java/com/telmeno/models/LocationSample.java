/*
 * Holds the latest OS location fix. update overwrites every field, and getData returns a detached
 * copy.
 */
package com.telmeno.models;

import android.location.Location;

/**
 * The last OS location: receive time (ms), position, and NaN for what the OS left out.
 */
public class LocationSample {

    public long time;
    public double latitude;
    public double longitude;
    /**
     * NaN marks a value the OS fix did not provide.
     */
    public double altitude = Double.NaN;
    public double accuracy = Double.NaN;
    public double bearing = Double.NaN;
    public double speed = Double.NaN;

    public void update(long receiveTimeMillis, Location location) {
        time = receiveTimeMillis;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Each optional value is checked with its has method; a stale value from an earlier fix
        // never survives.
        altitude = location.hasAltitude() ? location.getAltitude() : Double.NaN;
        accuracy = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
        bearing = location.hasBearing() ? location.getBearing() : Double.NaN;
        speed = location.hasSpeed() ? location.getSpeed() : Double.NaN;
    }

    /**
     * A detached copy, so the caller can keep it while update keeps overwriting this object.
     */
    public LocationSample getData() {
        LocationSample copy = new LocationSample();
        copy.time = time;
        copy.latitude = latitude;
        copy.longitude = longitude;
        copy.altitude = altitude;
        copy.accuracy = accuracy;
        copy.bearing = bearing;
        copy.speed = speed;
        return copy;
    }
}
