/*
 * Carries what was extracted from a URL, such as a venue, a map view, a place or a route, and is
 * delivered through PellatroApi.parseUrl. Values are set once by the package-private constructor
 * and read only through getters. Every field has an object type, so any of them may be null.
 */
package io.pellatro.mapwizesdk.api;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;

public class ParsedUrlObject {
    private Venue venue;
    private String accessKey;
    private IndoorLocation indoorLocation;
    private Double floor;
    /**
     * No getter reads type or accessible; toString is the only way they leave the object.
     */
    private String type;
    private LatLngBounds bounds;
    private Place place;
    /**
     * from and to use JsonConvertible, the same type PellatroApi.getDirections takes for its
     * endpoints, so a parsed route can be passed on directly.
     */
    private JsonConvertible from;
    private JsonConvertible to;
    private Direction direction;
    private Boolean accessible;
    private Universe universe;
    private String language;
    private Double zoom;

    /**
     * Only code in this package can build an instance. Arguments are stored as given, with no
     * checks and no copies.
     */
    ParsedUrlObject(Venue venue, String accessKey, IndoorLocation indoorLocation, Double floor, String type, LatLngBounds bounds, Place place, JsonConvertible from, JsonConvertible to, Direction direction, Boolean accessible, Universe universe, String language, Double zoom) {
        this.venue = venue;
        this.accessKey = accessKey;
        this.indoorLocation = indoorLocation;
        this.floor = floor;
        this.type = type;
        this.bounds = bounds;
        this.place = place;
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.accessible = accessible;
        this.universe = universe;
        this.language = language;
        this.zoom = zoom;
    }

    public Venue getVenue() {
        return venue;
    }

    public JsonConvertible getTo() {
        return to;
    }

    /**
     * language and zoom are left out of this text, although they are stored and have getters.
     */
    @Override
    public String toString() {
        return "ParsedUrlObject{" +
                "venue=" + venue +
                ", accessKey='" + accessKey + '\'' +
                ", indoorLocation=" + indoorLocation +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", bounds=" + bounds +
                ", place=" + place +
                ", from=" + from +
                ", to=" + to +
                ", direction=" + direction +
                ", accessible=" + accessible +
                ", universe=" + universe +
                '}';
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getLanguage() {
        return language;
    }

    public IndoorLocation getIndoorLocation() {
        return indoorLocation;
    }

    public Double getZoom() {
        return zoom;
    }

    public Double getFloor() {
        return floor;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public Place getPlace() {
        return place;
    }

    public JsonConvertible getFrom() {
        return from;
    }

    public Direction getDirection() {
        return direction;
    }

    public Universe getUniverse() {
        return universe;
    }
}
