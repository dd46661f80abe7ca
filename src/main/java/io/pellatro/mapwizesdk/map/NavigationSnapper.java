/*
 * Snaps a raw indoor position onto the nearest point of the tracked direction's routes that are on
 * the same floor or have no floor. It updates the shared RouteTracker as it goes. Each consecutive
 * vertex pair is projected in a locally flattened frame, and the candidate with the smallest
 * haversine distance wins. The tracker is then advanced to that route and given its covered path
 * up to the snapped point. If no segment exists, the input location is returned unchanged.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.indoorlocation.core.IndoorLocation;

import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.Route;

import java.util.ArrayList;
import java.util.List;

public class NavigationSnapper {

    static IndoorLocation snapLocation(RouteTracker tracker, IndoorLocation location) {
        Direction route = tracker.route;

        LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());

        final List<Route> routes = new ArrayList<>();
        for (Route r : route.getRoutes()) {
            // A route with no floor matches every floor. A location with a null floor matches only
            // those routes.
            if (r.getFloor() == null || r.getFloor().equals(location.getFloor())) {
                routes.add(r); }
        }

        // Project the position onto every segment of the routes on the current floor
        List<SegmentCandidate> candidates = new ArrayList<>();
        for (Route r : routes) {
            List<LatLng> path = r.getPath();
            // Paths with fewer than two points contribute no candidates. subList gives two-vertex
            // views of the path.
            for (int i = 0; i < path.size() -1; i++) {
                List<LatLng> segment = path.subList(i, i+2);
                SnappedLatLng snappedLatLng = projectOntoSegment(currentPosition, segment);
                candidates.add(new SegmentCandidate(r, segment, snappedLatLng));
            }
        }

        SegmentCandidate segmentCandidate = null;
        double minDistance = Double.MAX_VALUE;

        // Seeds with the first candidate. The loop revisits it, but the strict comparison keeps
        // the earliest candidate on equal distances.
        if (candidates.size() > 0) {
            segmentCandidate = candidates.get(0);
            minDistance = haversineDistance(currentPosition, segmentCandidate.snapped);
        }

        for (SegmentCandidate candidate : candidates) {
            double distance = haversineDistance(currentPosition, candidate.snapped);
            if (distance < minDistance) {
                minDistance = distance;
                segmentCandidate = candidate;
            }
        }

        if (segmentCandidate != null) {
            // advanceTo replaces segmentPoints with the full paths of earlier routes, so the
            // partial path for this route must be put afterwards or it would be lost.
            tracker.advanceTo(segmentCandidate.segment);
            tracker.points = segmentCandidate.points;

            List<LatLng> points = new ArrayList<>();
            // Copies vertices up to the first whose coordinates exactly equal the segment's start,
            // then appends the snapped point. Example: path A,B,C,D with segment C-D and snap S
            // gives A,B,C,S.
            for (LatLng latLng : segmentCandidate.segment.getPath()) {
                if (latLng.getLatitude() == segmentCandidate.points.get(0).getLatitude() && latLng.getLongitude() == segmentCandidate.points.get(0).getLongitude()) {
                    points.add(latLng);
                    points.add(segmentCandidate.snapped);
                    break;
                } else {
                    points.add(latLng);
                }
            }
            tracker.segmentPoints.put(segmentCandidate.segment, points);
        }

        if (segmentCandidate != null) {
            // The provider name is Navigation. Floor and time come from the raw location, so only
            // latitude and longitude change.
            return new IndoorLocation("Navigation", segmentCandidate.snapped.getLatitude(), segmentCandidate.snapped.getLongitude(), location.getFloor(), location.getTime());
        } else {
            return location;
        }
    }


    /**
     * Scales longitudes by the cosine of the start latitude, then clamps the projection parameter
     * to [0,1], so the result lies on the segment. Example: a=(0,0), b=(0,2) as lat,lng, point
     * (1,1): V=(2,0), dot=2, lenSq=4, param 0.5, result (0,1). A point past b snaps to b, and a
     * zero-length segment returns a.
     */
    private static SnappedLatLng projectOntoSegment(LatLng latLng, List<LatLng> segment) {
        LatLng a = segment.get(0);
        LatLng b = segment.get(1);

        // Longitudes are scaled by the cosine of the start latitude to work in an approximately planar frame
        double lngScale = Math.cos(a.getLatitude() * Math.PI / 180);

        double Vx = (b.getLongitude() - a.getLongitude()) * lngScale;
        double Vy = b.getLatitude() - a.getLatitude();

        double PdotV = (latLng.getLongitude() - a.getLongitude()) * lngScale * Vx + (latLng.getLatitude() - a.getLatitude()) * Vy;

        double lenSq = Vx * Vx + Vy * Vy;

        double param = 0;

        if (lenSq != 0) //in case of 0 length line
            param = PdotV / lenSq;

        if (param > 1) {
            param = 1;
        }

        if (param < 0) {
            param = 0;
        }

        double x = Vx * param;
        double y = Vy * param;

        double newLat = a.getLatitude() + y;
        double newLng = a.getLongitude() + x / lngScale;

        return new SnappedLatLng(newLat, newLng, param);

    }

    /**
     * segment holds the whole Route, while points holds the two-vertex view that was projected
     * onto.
     */
    static class SegmentCandidate {
        List<LatLng> points;
        Route segment;
        SnappedLatLng snapped;
        SegmentCandidate(Route segment, List<LatLng> points, SnappedLatLng snapped) {
            this.segment = segment;
            this.points = points;
            this.snapped = snapped;
        }
    }

    static class SnappedLatLng extends LatLng {
        SnappedLatLng(double latitude, double longitude, double percentage) {
            super(latitude, longitude);
        }
    }

    /**
     * Great-circle distance in metres by the haversine formula with the radius below. atan2 keeps
     * it stable for nearly identical points.
     */
    public static double haversineDistance(LatLng a, LatLng b) {
        int earthRadius = 6381000; //metres
        double lat1 = a.getLatitude() * Math.PI / 180;
        double lat2 = b.getLatitude() * Math.PI / 180;
        double deltaLat = (b.getLatitude() - a.getLatitude()) * Math.PI / 180;
        double deltaLong = (b.getLongitude() - a.getLongitude()) * Math.PI / 180;
        double aa = Math.sin(deltaLat/2) * Math.sin(deltaLat/2) +
                Math.cos(lat1) * Math.cos(lat2 ) *
                        Math.sin(deltaLong/2) * Math.sin(deltaLong/2);
        double c = 2 * Math.atan2(Math.sqrt(aa), Math.sqrt(1-aa));
        return earthRadius * c;
    }

}
