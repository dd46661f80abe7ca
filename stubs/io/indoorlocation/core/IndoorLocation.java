// Stand-in for the IndoorLocation library's location class (io.indoorlocation.core), which is
// not served: an android.location.Location with a floor that may be unknown (null).
package io.indoorlocation.core;

import android.location.Location;

public class IndoorLocation extends Location {

    private Double floor;

    public IndoorLocation(Location location, Double floor) {
        super(location);
        this.floor = floor;
    }

    public IndoorLocation(String provider, double latitude, double longitude, Double floor, long time) {
        super(provider);
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(time);
        this.floor = floor;
    }

    public Double getFloor() {
        return floor;
    }
}
