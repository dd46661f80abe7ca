/*
 * Builds and extends the routing model that ShortestPathFinder walks. buildGraph copies the
 * vertices and turns each usable graph edge into a pair of opposite one-way GraphEdges, timed for
 * the chosen mode. connectVertex then mutates that same model in place, adding one vertex and at
 * most two edges per call. It must therefore run after buildGraph on a model whose lists accept
 * additions. Both methods measure length with distance, so the times from the graph and from the
 * links are in the same units.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.map.NavigationSnapper;

import java.util.ArrayList;
import java.util.Map;

/**
 * Turns a venue's direction graph into the weighted model ShortestPathFinder walks. An edge's
 * weight is its travel time in seconds for the chosen mode.
 */
class GraphUtils {

    /**
     * Keeps the edges the mode can use: those with a duration or an average speed for its id. A
     * null mode uses each edge's first average speed.
     */
    static RoutingGraph buildGraph(GraphData data, DirectionMode mode) {
        // The vertices go into a fresh list so that connectVertex can append to it without
        // changing data's own list. The edges start empty and are filled below.
        RoutingGraph model = new RoutingGraph(new ArrayList<>(data.getNodes()), new ArrayList<>());
        for (RouteEdge edge : data.getEdges()) {
            IndoorVertex from = edge.getSource();
            IndoorVertex to = edge.getDestination();
            // Edges with a missing endpoint are skipped, because distance needs both positions.
            if (from == null || to == null) {
                continue;
            }
            // With a mode, both values are looked up by its id. A mode absent from either map
            // gives null for that value.
            Double duration = mode == null ? null : valueFor(edge.getDurationByMode(), mode.getId());
            Double speed = mode == null ? firstValue(edge.getAverageSpeedByMode()) : valueFor(edge.getAverageSpeedByMode(), mode.getId());
            double length = distance(from.getLatLng(), to.getLatLng());
            // An edge with no duration and no positive speed cannot be timed, so this mode cannot
            // use it. The check also keeps the division below from using a zero speed.
            if (duration == null && (speed == null || speed <= 0)) {
                continue;
            }
            // Example: a 30 m edge at 1.5 m/s gets a duration of 20 s.
            if (duration == null) {
                duration = length / speed;
            } else if (speed == null) {
                speed = duration > 0 ? length / duration : 0;
            }
            model.edges.add(new GraphEdge(from, to, duration, speed, duration));
            // A graph edge is walkable both ways; the finder follows GraphEdges one way only.
            model.edges.add(new GraphEdge(to, from, duration, speed, duration));
        }
        return model;
    }

    /**
     * Adds a free point to the model and links it both ways to the nearest vertex that an edge of
     * its floor touches, at that edge's average speed.
     */
    static void connectVertex(RoutingGraph model, IndoorVertex vertex) {
        // Scans both ends of every edge on the vertex's floor and keeps the nearest end. The speed
        // kept is that of the edge on which the nearest end was found.
        IndoorVertex nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        double speed = 0;
        for (GraphEdge edge : model.edges) {
            // matches needs both ends on the floor, so an edge joining two floors is never a link
            // target.
            if (!edge.matches(vertex.getFloor())) {
                continue;
            }
            for (IndoorVertex end : new IndoorVertex[]{edge.startNode, edge.endNode}) {
                double d = distance(vertex.getLatLng(), end.getLatLng());
                if (d < nearestDistance) {
                    nearest = end;
                    nearestDistance = d;
                    speed = edge.averageSpeed;
                }
            }
        }
        // The vertex is added even when no edge on its floor exists; it then stays unconnected.
        model.vertices.add(vertex);
        if (nearest == null) {
            return;
        }
        // Example: 12 m at 1.2 m/s gives a 10 s link. A zero speed gives a free link of 0 s.
        double time = speed > 0 ? nearestDistance / speed : 0;
        model.edges.add(new GraphEdge(vertex, nearest, time, speed, time));
        model.edges.add(new GraphEdge(nearest, vertex, time, speed, time));
    }

    /**
     * Great-circle distance in metres, as the map's navigation snapper measures it.
     */
    static double distance(LatLng a, LatLng b) {
        return NavigationSnapper.haversineDistance(a, b);
    }

    private static Double valueFor(Map<String, Double> values, String modeId) {
        // A null map or an absent id gives null, which buildGraph treats as not given.
        return values == null ? null : values.get(modeId);
    }

    private static Double firstValue(Map<String, Double> values) {
        // Takes whichever value the map's iteration yields first, so the result depends on the
        // map's order.
        return values == null || values.isEmpty() ? null : values.values().iterator().next();
    }
}
