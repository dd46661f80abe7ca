/*
 * Describes one end or stop of a direction request as up to six optional values: latitude,
 * longitude and floor, or a venue, place or placelist id. Instances are immutable and are made
 * through the nested builder, whose setters fill any subset of fields and leave the rest null. The
 * object serializes itself through JsonSerializer.directionPointToJson. As a JsonConvertible, it
 * returns itself when asked for a point wrapper.
 */
package io.pellatro.mapwizesdk.api;

import org.json.JSONException;

/**
 * Id wrapper to send to the direction API
 */

public class DirectionPointWrapper implements JsonConvertible {
    private final Double latitude;
    private final Double longitude;
    private final Double floor;
    private final String venueId;
    private final String placeId;
    private final String placeListId;

    /**
     * Package-private, so code outside this package builds instances through
     * DirectionPointWrapperBuilder; every argument may be null.
     */
    DirectionPointWrapper(Double latitude, Double longitude, Double floor, String venueId, String placeId, String placeListId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.venueId = venueId;
        this.placeId = placeId;
        this.placeListId = placeListId;
    }

    public Double getFloor() {
        return floor;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceListId() {
        return placeListId;
    }

    public String getVenueId() {
        return venueId;
    }

    /**
     * Delegates to JsonSerializer and returns null, after printing the stack trace, if a
     * JSONException is thrown, so callers must handle a null result.
     */
    @Override
    public String toJSONString() {
        try {
            return JsonSerializer.directionPointToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DirectionPointWrapper{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", floor=" + floor +
                ", venueId='" + venueId + '\'' +
                ", placeId='" + placeId + '\'' +
                ", placeListId='" + placeListId + '\'' +
                '}';
    }

    /**
     * This is already a wrapper, so it returns itself; PlaceList, by contrast, builds a new
     * wrapper holding only its id.
     */
    @Override
    public DirectionPointWrapper toPointWrapper() {
        return this;
    }

    /**
     * A mutable collector: fields not set stay null, and build can be called repeatedly, each call
     * giving a new wrapper with the current values.
     */
    public static class DirectionPointWrapperBuilder {
        private Double latitude;
        private Double longitude;
        private Double floor;
        private String venueId;
        private String placeId;
        private String placeListId;

        public DirectionPointWrapperBuilder setFloor(Double floor) {
            this.floor = floor;
            return this;
        }

        public DirectionPointWrapperBuilder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public DirectionPointWrapperBuilder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public DirectionPointWrapperBuilder setPlaceId(String placeId) {
            this.placeId = placeId;
            return this;
        }

        public DirectionPointWrapperBuilder setPlaceListId(String placeListId) {
            this.placeListId = placeListId;
            return this;
        }

        public DirectionPointWrapperBuilder setVenueId(String venueId) {
            this.venueId = venueId;
            return this;
        }

        public DirectionPointWrapper build() {
            return new DirectionPointWrapper(latitude, longitude, floor, venueId, placeId, placeListId);
        }
    }
}
