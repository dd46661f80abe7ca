/*
 * Holds the mutable state of one navigation. NavigationSnapper writes points and segmentPoints
 * after each snap, and totalDistance reads them back as the distance covered so far.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.api.Route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RouteTracker {
    Direction route;
    /**
     * For each route already reached, the part of its path that has been covered: full paths for
     * earlier routes, partial for the current one.
     */
    Map<Route, List<LatLng>> segmentPoints;
    DirectionOptions options;
    List<LatLng> points;
    JsonConvertible destination;
    DirectionMode directionMode;

    RouteTracker(Direction route, JsonConvertible destination, DirectionOptions options, DirectionMode directionMode) {
        this.route = route;
        this.options = options;
        this.destination = destination;
        new ArrayList<>();
        this.segmentPoints = new HashMap<>();
        this.directionMode = directionMode;
    }

    /**
     * Routes are compared by reference in direction order. Example: routes R1,R2,R3 and
     * advanceTo(R3) maps R1 and R2 to full paths. A route not in the direction adds all of them.
     */
    void advanceTo(Route route) {
        segmentPoints = new HashMap<>();
        for (Route segment : this.route.getRoutes()) {
            if (segment == route) {
                break;
            } else {
                segmentPoints.put(segment, segment.getPath());
            }
        }
    }

    /**
     * Sums the haversine distance over each consecutive pair of points in every covered path; a path with fewer
     * than two points adds nothing.
     */
    double totalDistance() {
        double distance = 0;
        for (Map.Entry<Route, List<LatLng>>  entry : segmentPoints.entrySet()) {
            List<LatLng> path = entry.getValue();
            for (int i = 0; i < path.size() - 1; i++) {
                LatLng latLng = path.get(i);
                distance += NavigationSnapper.haversineDistance(latLng, path.get(i+1));
            }
        }
        return distance;
    }
}
