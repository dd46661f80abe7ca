/*
 * Computes an indoor route offline between two points in one venue. Each endpoint is first
 * resolved to coordinates through the database, then the venue's cached graph data is loaded and
 * turned into a RoutingGraph for the direction mode. Temporary "from" and "to" vertices are
 * connected to that graph, and ShortestPathFinder searches it from the "from" vertex. The
 * resulting vertex path is then split into one Route per floor, with travel time, distance, bounds
 * and links between neighbouring floors. Any lookup failure or missing path makes buildRoute
 * return null rather than throw.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class RouteBuilder {
    /**
     * Returns null when either endpoint cannot be resolved, neither endpoint carries a venue id,
     * the venue has no cached graph, the origin lacks coordinates, any place in a destination list
     * cannot be resolved, or no path is found.
     */
    static Direction buildRoute(OfflineDatabase db, JsonConvertible from, JsonConvertible to, DirectionMode mode) throws JSONException {
        DirectionPointWrapper fromPoint = resolvePoint(db, from);
        DirectionPointWrapper toPoint = resolvePoint(db, to);

        if(fromPoint == null || toPoint == null){
            return null;
        }
        // The venue comes from the origin first and falls back to the destination. For example, a
        // raw coordinate origin with no venue id and a place destination use the place's venue.
        String venueId = fromPoint.getVenueId();
        if(venueId == null){
            venueId = toPoint.getVenueId();
        }
        if(venueId == null){
            return null;
        }

        GraphData data = db.getDirectionGraphCached(venueId);
        if(data == null){
            return null;
        }
        // The graph is built for the chosen mode before the endpoints are attached, because
        // computeRoute and computeRoutes connect their vertices to this model.
        RoutingGraph model = GraphUtils.buildGraph(data, mode);
        LatLngFloor fromLatLng = null;
        // A place-list point resolves without coordinates, so it can only be a destination; as the
        // origin it ends here with null.
        if( fromPoint.getLatitude() != null && fromPoint.getLongitude() != null){
            fromLatLng = new LatLngFloor(fromPoint.getLatitude(), fromPoint.getLongitude(), fromPoint.getFloor());
        } else {
            return null;
        }

        List<IndoorVertex> directionNodes;
        // For a place list, every place is resolved, and one unresolvable place aborts the whole
        // route rather than being skipped. The finder then picks the nearest reachable place.
        if(toPoint.getPlaceListId() != null){
            List<Place> placelistPlaces = db.getPlacelistPlaces(toPoint.getPlaceListId());
            List<LatLngFloor> destinationLatLng = new ArrayList<>();
            for (Place place : placelistPlaces) {
                DirectionPointWrapper directionPointWrapper = resolvePoint(db, place);
                if(directionPointWrapper != null && directionPointWrapper.getLatitude() != null && directionPointWrapper.getLongitude() != null) {
                    destinationLatLng.add(new LatLngFloor(directionPointWrapper.getLatitude(), directionPointWrapper.getLongitude(), directionPointWrapper.getFloor()));
                } else {
                    return null;
                }
            }
            directionNodes = computeRoutes(model, fromLatLng,destinationLatLng);
        } else {
            if(toPoint.getLatitude() != null && toPoint.getLongitude() != null) {
                LatLngFloor latLngFloor = new LatLngFloor(toPoint.getLatitude(), toPoint.getLongitude(), toPoint.getFloor());
                directionNodes = computeRoute(model, fromLatLng, latLngFloor);
            } else {
                return null;
            }
        }

        // An empty path is treated as no route. createRoute also reads path.get(0), so it needs at
        // least one node.
        if(directionNodes == null || directionNodes.size() == 0){
            return null;
        }

        return createRoute(fromPoint, toPoint, directionNodes, model);

    }

    /**
     * A new segment starts at each floor change. The first node on the new floor opens that
     * segment and is not added to the previous one. travelTime and each segment's timeToEnd come
     * from getTimeToEnd() of the segment's first node.
     */
    private static Direction createRoute(DirectionPointWrapper from, DirectionPointWrapper to, List<IndoorVertex> path, RoutingGraph model) {
        Direction direction = new Direction();
        direction.from = from;
        direction.to = to;
        direction.distance = 0.0;
        direction.travelTime = path.get(0).getTimeToEnd();
        direction.routes = new ArrayList<>();
        Route currentSegment = new Route();
        currentSegment.floor = path.get(0).getFloor();
        currentSegment.timeToEnd = path.get(0).getTimeToEnd();
        currentSegment.path = new ArrayList<>();
        // Holds the nodes of the current floor in path order, so that edge penalties can be summed
        // over consecutive pairs.
        List<IndoorVertex> branching = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            IndoorVertex node = path.get(i);
            if (node.getFloor().equals(currentSegment.floor)) {
                currentSegment.path.add(node.getLatLng());
                branching.add(node);
            } else {
                // Segment travel time is the sum of the penalties of edges between consecutive
                // same-floor nodes, and pairs with no direct edge add 0. For example, A→B with
                // penalty 3 and B→C with penalty 4 give 7.
                currentSegment.traveltime = 0.0;
                for(int j = 0; j < branching.size()-1; j++){
                    GraphEdge edge = findEdge(model, branching.get(j), branching.get(j+1));
                    if(edge != null){
                        currentSegment.traveltime += edge.penalty;
                    }
                }
                // The new list starts with the first node on the new floor, so the connector edge
                // from the previous floor's last node is counted in neither segment's travel time.
                branching = new ArrayList<>();
                branching.add(node);
                // Both connector types come from the first node on the new floor, so getConnector()
                // must be non-null there.
                currentSegment.connectorTypeTo = node.getConnector().getType();
                direction.routes.add(currentSegment);
                currentSegment = new Route();
                currentSegment.timeToEnd = node.getTimeToEnd();
                currentSegment.floor = node.getFloor();
                currentSegment.path = new ArrayList<>();
                currentSegment.path.add(node.getLatLng());
                currentSegment.connectorTypeFrom = node.getConnector().getType();
            }
        }
        // The last segment is never closed inside the loop, so its travel time is summed and the
        // segment added here.
        currentSegment.traveltime = 0.0;
        for(int j = 0; j < branching.size()-1; j++){
            GraphEdge edge = findEdge(model, branching.get(j), branching.get(j+1));
            if(edge != null){
                currentSegment.traveltime += edge.penalty;
            }
        }
        direction.routes.add(currentSegment);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // Each segment's distance is the sum of the straight distances between its path points,
        // and the direction's distance and bounds gather all segments. The reverse order does not
        // change either total.
        for (int i = direction.routes.size() - 1; i >= 0; i--) {
            currentSegment = direction.routes.get(i);
            currentSegment.distance = segmentLength(currentSegment);
            direction.distance += currentSegment.distance;
            boundsBuilder.includes(currentSegment.getPath());
            LatLngBounds.Builder segmentBoundsBuilder = new LatLngBounds.Builder();
            segmentBoundsBuilder.includes(currentSegment.getPath());
            currentSegment.bounds = segmentBoundsBuilder.build();
        }
        direction.bounds = boundsBuilder.build();

        // The first segment has no floor before it and the last has none after it. A single
        // segment is both start and end, with no floor links.
        direction.routes.get(0).isStart = true;

        direction.routes.get(0).fromFloor = null;
        direction.routes.get(direction.routes.size()-1).isEnd = true;
        direction.routes.get(direction.routes.size()-1).toFloor = null;
        // With three or more segments, each neighbouring pair is linked and middle segments are
        // neither start nor end. For example, floors 0, 1 and 2 give route 1 fromFloor 0 and
        // toFloor 2.
        if (direction.routes.size() > 2) {
            direction.routes.get(0).isEnd = false;
            direction.routes.get(direction.routes.size()-1).isStart = false;
            for (int i = 1; i < direction.routes.size(); i++) {
                direction.routes.get(i - 1).toFloor = direction.routes.get(i).floor;
                direction.routes.get(i).fromFloor = direction.routes.get(i - 1).floor;
                if (i != direction.routes.size() -1) {
                    direction.routes.get(i).isEnd = false;
                }
                direction.routes.get(i).isStart = false;
            }
        } else if (direction.routes.size() == 2) {
            direction.routes.get(0).isEnd = false;
            direction.routes.get(0).toFloor = direction.routes.get(direction.routes.size()-1).floor;
            direction.routes.get(direction.routes.size() -1).isStart = false;
            direction.routes.get(direction.routes.size() -1).fromFloor = direction.routes.get(0).floor;
        }
        direction.subdirections = new ArrayList<>();

        return direction;
    }

    /**
     * Find the edge going from a to b in the graph
     * @return null if a and b are not directly connected, otherwise the existing edge.
     */
    private static GraphEdge findEdge(RoutingGraph model, IndoorVertex a, IndoorVertex b) {
        // Scans every edge, matching by object identity and direction, so an edge from b to a does
        // not match and each lookup costs one pass over the edges.
        for(GraphEdge edge : model.edges){
            if(edge.startNode == a && edge.endNode == b) {
                return edge;
            }
        }
        return null;
    }



    /**
     * A path with fewer than two points has length 0.
     */
    private static double segmentLength(Route segment) {
        double distance = 0.0;
        for (int i = 0; i < segment.getPath().size() - 1; i++) {
            LatLng latLngFrom = new LatLng(segment.getPath().get(i).getLatitude(), segment.getPath().get(i).getLongitude());
            LatLng latLngTo = new LatLng(segment.getPath().get(i + 1).getLatitude(), segment.getPath().get(i + 1).getLongitude());
            distance += GraphUtils.distance(latLngFrom, latLngTo);
        }
        return distance;
    }


    /**
     * Resolution order is explicit coordinates first, then the place's entrance or otherwise its
     * location, then a place list returned without coordinates, and otherwise null.
     */
    private static DirectionPointWrapper resolvePoint(OfflineDatabase db, JsonConvertible directionPoint) {
        DirectionPointWrapper wrapper = directionPoint.toPointWrapper();
        if (wrapper.getLatitude() != null && wrapper.getLongitude() != null) {
            return wrapper;
        }
        if (wrapper.getPlaceId() != null) {
            Place place = db.getPlace(wrapper.getPlaceId());
            if(place == null){
                return null;
            }
            // When the place has an entrance, the point uses the entrance coordinates instead of
            // the place location.
            if (place.getEntrance() != null) {
                DirectionPointWrapper.DirectionPointWrapperBuilder directionPointBuilder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
                directionPointBuilder.setLatitude(place.getEntrance().getLatitude());
                directionPointBuilder.setLongitude(place.getEntrance().getLongitude());
                directionPointBuilder.setFloor(place.getAccuracy());
                directionPointBuilder.setPlaceId(place.getId());
                directionPointBuilder.setVenueId(place.getName());
                return directionPointBuilder.build();
            }
            DirectionPointWrapper.DirectionPointWrapperBuilder directionPointBuilder = new DirectionPointWrapper.DirectionPointWrapperBuilder();
            directionPointBuilder.setLatitude(place.getLocation().getLatitude());
            directionPointBuilder.setLongitude(place.getLocation().getLongitude());
            directionPointBuilder.setFloor(place.getAccuracy());
            directionPointBuilder.setPlaceId(place.getId());
            directionPointBuilder.setVenueId(place.getName());
            return directionPointBuilder.build();
        }
        if(wrapper.getPlaceListId() != null){
            return wrapper;
        }
        return null;
    }

    /**
     * The origin and every destination get temporary vertices connected to the model, and
     * findPathToNearest then returns the path to whichever destination the finder reaches as
     * nearest.
     */
    private static List<IndoorVertex> computeRoutes(RoutingGraph model, LatLngFloor from, List<LatLngFloor> to) {
        IndoorVertex indoorFrom = new IndoorVertex("from", null, from, from.getFloor(), true);
        GraphUtils.connectVertex(model, indoorFrom);
        List<IndoorVertex> indoorToList = new ArrayList<>();
        for (LatLngFloor latLngFloor : to) {
            IndoorVertex indoorTo = new IndoorVertex("to",null, latLngFloor, latLngFloor.getFloor(), true);
            GraphUtils.connectVertex(model, indoorTo);
            indoorToList.add(indoorTo);
        }
        ShortestPathFinder dijkstra = new ShortestPathFinder(model);
        dijkstra.setStart(indoorFrom);
        return dijkstra.findPathToNearest(indoorToList);

    }
    /**
     * For a single destination, both temporary vertices are connected and findPathTo searches from
     * the "from" vertex to the "to" vertex.
     */
    private static List<IndoorVertex> computeRoute(RoutingGraph model, LatLngFloor from, LatLngFloor to) {
        IndoorVertex indoorFrom = new IndoorVertex("from", null, from, from.getFloor(), true);
        IndoorVertex indoorTo = new IndoorVertex("to",null, to, to.getFloor(), true);
        GraphUtils.connectVertex(model, indoorFrom);
        GraphUtils.connectVertex(model, indoorTo);
        ShortestPathFinder dijkstra = new ShortestPathFinder(model);
        dijkstra.setStart(indoorFrom);
        return dijkstra.findPathTo(indoorTo);
    }
}
