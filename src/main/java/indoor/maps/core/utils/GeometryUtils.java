/*
 * Pure static geometry on Mapbox LatLng values that treats latitude and longitude as plane
 * coordinates.
 */
package indoor.maps.core.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/**
 * Plane geometry on latitude/longitude pairs.
 */
public final class GeometryUtils {

    /**
     * Ray casting: true when the point lies inside the ring (the ring may be closed or open).
     */
    public static boolean isPointInPolygon(LatLng point, List<LatLng> ring) {
        boolean inside = false;
        // j trails i by one, starting at the last point, so each pass tests the edge from point j
        // to point i, wrapping around. An empty ring runs no pass and returns false.
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            LatLng a = ring.get(i);
            LatLng b = ring.get(j);
            // The first test means the two latitudes differ, so the division cannot be by zero; a
            // closing duplicate point gives a flat edge and is never counted. For the unit square
            // (0,0),(0,1),(1,1),(1,0) and point (0.5,0.5), only edge (0,1)-(1,1) crosses at
            // longitude 1 > 0.5, one toggle, so the result is inside.
            if ((a.getLatitude() > point.getLatitude()) != (b.getLatitude() > point.getLatitude())
                    && point.getLongitude() < (b.getLongitude() - a.getLongitude()) * (point.getLatitude() - a.getLatitude()) / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }
}
