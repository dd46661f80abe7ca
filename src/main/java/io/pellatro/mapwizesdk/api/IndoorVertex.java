package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Graph vertex with a position, a connector that may be null and a floor that may be null.
 */
class IndoorVertex {
    private String id;
    private Connector connector;
    private LatLng latLng;
    private Double floor;
    /**
     * Stays 0.0 until setTimeToEnd is called, since the constructor never sets it.
     */
    private double timeToEnd;

    IndoorVertex(String id, Connector connector, LatLng latLng, Double floor, boolean isOnline) {
        this.id = id;
        this.connector = connector;
        this.latLng = latLng;
        this.floor = floor;
    }

    String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "OLVertex{" +
                "id='" + id + '\'' +
                ", latLng=" + latLng +
                ", floor=" + floor +
                '}';
    }

    Connector getConnector() {
        return connector;
    }

    LatLng getLatLng() {
        return latLng;
    }

    Double getFloor() {
        return floor;
    }

    void setTimeToEnd(double timeToEnd) {
        this.timeToEnd = timeToEnd;
    }

    double getTimeToEnd() {
        return timeToEnd;
    }
}
