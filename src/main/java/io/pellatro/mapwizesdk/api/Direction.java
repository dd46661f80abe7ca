/*
 * Immutable-looking result of a route request: endpoints, total distance and travel time, routes,
 * bounds, waypoints, nested subdirections and travel mode. Fields are package-private so code in
 * this package fills them, while outside callers only read them through the public getters.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

/**
 * This class defines a direction
 */
public class Direction {
    LatLngBounds bounds;
    Double distance;
    Double travelTime;
    DirectionPointWrapper from;
    DirectionPointWrapper to;
    List<DirectionPointWrapper> waypoints;
    List<Route> routes;
    List<Direction> subdirections;
    DirectionMode mode;

    /**
     * Leaves every field null until code in the package assigns it directly.
     */
    Direction() {
    }

    public Double getDistance() {
        return distance;
    }

    public Double getTravelTime() {
        return travelTime;
    }

    @Override
    public String toString() {
        // The mode is not part of this text.
        return "Direction{" +
                "from=" + from +
                ", to=" + to +
                ", distance=" + distance +
                ", traveltime=" + travelTime +
                ", routes=" + routes +
                ", bounds=" + bounds +
                ", waypoints=" + waypoints +
                ", subdirections=" + subdirections +
                '}';
    }

    /**
     * Stores each argument by reference, with no copies and no null checks, so the lists are
     * shared with the caller.
     */
    Direction(DirectionPointWrapper from,
              DirectionPointWrapper to,
              Double distance,
              Double travelTime,
              List<Route> routes,
              LatLngBounds bounds,
              List<DirectionPointWrapper> waypoints,
              List<Direction> subdirections,
              DirectionMode mode) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.travelTime = travelTime;
        this.routes = routes;
        this.bounds = bounds;
        this.waypoints = waypoints;
        this.subdirections = subdirections;
        this.mode = mode;
    }

    /**
     * Gets the routes of this direction.
     *
     * @return the Routes
     * @see Route
     */
    public List<Route> getRoutes() {
        return routes;
    }

    public DirectionMode getMode() {
        return mode;
    }
}
