/*
 * Immutable value carrying one result from the location engine to
 * INAOLocationClient.onNewLocation. Every field is final and set once in the constructor, so a fix
 * never changes after it is built.
 */
package com.telmeno.naosdk.api;

/**
 * One fix of the location engine: x longitude, y latitude, z altitude, accuracy in metres
 * (above 1000 flags a device with limited accuracy) and heading in degrees.
 */
public class LocationFix {

    private final long time;
    private final double x;
    private final double y;
    private final double z;
    private final double hrzAccuracy;
    private final double heading;
    private final boolean isIndoor;
    private final boolean isOnGraph;

    /**
     * Values are stored unchecked: no range is enforced. For example, a heading of 400 or an
     * accuracy of 1500 comes back from the getters as given.
     */
    public LocationFix(long time, double x, double y, double z, double hrzAccuracy, double heading,
                       boolean isIndoor, boolean isOnGraph) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
        this.hrzAccuracy = hrzAccuracy;
        this.heading = heading;
        this.isIndoor = isIndoor;
        this.isOnGraph = isOnGraph;
    }

    public long getTime() {
        return time;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getHrzAccuracy() {
        return hrzAccuracy;
    }

    public double getHeading() {
        return heading;
    }

    public boolean getIsIndoor() {
        return isIndoor;
    }

    public boolean getIsOnGraph() {
        return isOnGraph;
    }
}
