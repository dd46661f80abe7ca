package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

/**
 * A sub-part of direction.
 */

public class Route {

    /**
     * Boxed types, so any field may be null; the no-argument constructor leaves all of them null.
     */
    Double floor;
    Double fromFloor;
    Double toFloor;
    /**
     * Boxed Boolean: unboxing isStart or isEnd throws when it was never set.
     */
    Boolean isStart;
    Boolean isEnd;
    Double traveltime;
    Double timeToEnd;
    LatLngBounds bounds;
    Double distance;
    String connectorTypeTo;
    String connectorTypeFrom;
    List<LatLng> path;
    FloorDetails floorDetails;
    FloorDetails fromFloorDetails;
    FloorDetails toFloorDetails;

    Route() {
    }

    /**
     * The floor number of the route.
     * @return A double representing the floor number.
     */
    public Double getFloor() {
        return floor;
    }

    public Double getToFloor() {
        return toFloor;
    }

    @Override
    public String toString() {
        return "Route{" +
                "floor=" + floor +
                ", fromFloor=" + fromFloor +
                ", toFloor=" + toFloor +
                ", isStart=" + isStart +
                ", isEnd=" + isEnd +
                ", traveltime=" + traveltime +
                ", timeToEnd=" + timeToEnd +
                ", bounds=" + bounds +
                ", distance=" + distance +
                ", connectorTypeTo='" + connectorTypeTo + '\'' +
                ", connectorTypeFrom='" + connectorTypeFrom + '\'' +
                ", path=" + path +
                ", floorDetails=" + floorDetails +
                ", fromFloorDetails=" + fromFloorDetails +
                ", toFloorDetails=" + toFloorDetails +
                '}';
    }

    /**
     * Stores every value as given, with no checks or copies.
     */
    Route(Double floor, Double fromFloor, Double toFloor, Boolean isStart, Boolean isEnd, Double traveltime, Double timeToEnd, LatLngBounds bounds, Double distance, String connectorTypeTo, String connectorTypeFrom, List<LatLng> path, FloorDetails floorDetails, FloorDetails fromFloorDetails, FloorDetails toFloorDetails) {
        this.floor = floor;
        this.fromFloor = fromFloor;
        this.toFloor = toFloor;
        this.isStart = isStart;
        this.isEnd = isEnd;
        this.traveltime = traveltime;
        this.timeToEnd = timeToEnd;
        this.bounds = bounds;
        this.distance = distance;
        this.connectorTypeTo = connectorTypeTo;
        this.connectorTypeFrom = connectorTypeFrom;
        this.path = path;
        this.floorDetails = floorDetails;
        this.fromFloorDetails = fromFloorDetails;
        this.toFloorDetails = toFloorDetails;
    }

    /**
     * Get a boolean indicating if this route is the last route in the direction.
     * @return true if it is the last route
     */
    public Boolean getIsEnd() {
        // May return null, not only true or false.
        return isEnd;
    }

    /**
     * Get the connector type towards the destination.
     * @return The connector type
     */
    public String getConnectorTypeTo() {
        return connectorTypeTo;
    }

    /**
     * Get a list of LatLng to draw on the map.
     * @return The multiple points of the route.
     */
    public List<LatLng> getPath() {
        // Returns the stored list itself, so changes by the caller affect this route.
        return path;
    }

    public FloorDetails getToFloorDetails() {
        return toFloorDetails;
    }
}
