/*
 * Read-only map-click result. Every field is set only through the package-private Builder, so code
 * outside the package can read a RouteStep but cannot build or change one.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * A map click: an index (0 for a bare position, 1 for a place, 2 for a venue) with the clicked
 * place or venue preview; it is built only through Builder.
 */
public class RouteStep {
    private int index;
    private NavigationRoute placePreview;
    private LocationInfo venuePreview;

    public int getIndex() {
        return index;
    }

    private RouteStep(int index, LatLngFloor floor, NavigationRoute placePreview, LocationInfo venuePreview) {
        this.index = index;
        this.placePreview = placePreview;
        this.venuePreview = venuePreview;
    }

    public NavigationRoute getPlacePreview() {
        return placePreview;
    }

    public LocationInfo getVenuePreview() {
        return venuePreview;
    }

    /**
     * Setters return the builder for chaining. Fields never set stay 0 or null. Each build()
     * creates a new RouteStep from the current values, so one builder can produce several.
     */
    static class Builder {

        private int index;
        private NavigationRoute placePreview;
        private LocationInfo venuePreview;
        private LatLngFloor floor;

        Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        Builder setFloor(LatLngFloor floor) {
            this.floor = floor;
            return this;
        }

        Builder setPlacePreview(NavigationRoute placePreview) {
            this.placePreview = placePreview;
            return this;
        }

        Builder setVenuePreview(LocationInfo venuePreview) {
            this.venuePreview = venuePreview;
            return this;
        }

        RouteStep build() {
            return new RouteStep(index, floor, placePreview, venuePreview);
        }
    }
}
