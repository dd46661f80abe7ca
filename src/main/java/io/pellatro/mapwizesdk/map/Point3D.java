package io.pellatro.mapwizesdk.map;

/**
 * Navigation state at a position: distance and time to the route's end, and the gap between the
 * raw and snapped locations. The setters are package-private, so only this package can change it.
 */
public class Point3D {
    private double distanceToEnd;
    private double timeToEnd;
    private double locationDelta;

    void setDistanceToEnd(double distanceToEnd) {
        this.distanceToEnd = distanceToEnd;
    }

    void setTimeToEnd(double timeToEnd) {
        this.timeToEnd = timeToEnd;
    }

    void setLocationDelta(double locationDelta) {
        this.locationDelta = locationDelta;
    }

    public double getDistanceToEnd() {
        return distanceToEnd;
    }

    public double getTimeToEnd() {
        return timeToEnd;
    }

    public double getLocationDelta() {
        return locationDelta;
    }
}
