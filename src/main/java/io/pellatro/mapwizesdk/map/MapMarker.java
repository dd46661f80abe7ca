/*
 * Immutable marker description that pairs a position and a MarkerStyle with an id. The id is a
 * random UUID string. Both static factories replace a null style with a default-built one, so
 * markers made through them always carry a style.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Place;

import java.util.UUID;

public class MapMarker {

    private final String id;
    private final LatLngFloor position;
    private final MarkerStyle style;

    /**
     * Package-private, so callers in this package can supply their own id; the style is stored as
     * passed, including null.
     */
    MapMarker(String id, LatLngFloor position, MarkerStyle style) {
        this.id = id;
        this.position = position;
        this.style = style;
    }

    public static MapMarker create(LatLngFloor position, MarkerStyle style) {
        String id = generateId();
        return new MapMarker(id, position, style != null ? style : new MarkerStyle.Builder().build());
    }

    protected static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static MapMarker createFromPlace(Place place, MarkerStyle style) {
        String id = generateId();
        return new MapMarker(id, place.getLocation(), style != null ? style : new MarkerStyle.Builder().build());
    }

    public String getId() {
        return id;
    }

    public LatLngFloor getPosition() {
        return position;
    }

    public MarkerStyle getStyle() {
        return style;
    }
}
