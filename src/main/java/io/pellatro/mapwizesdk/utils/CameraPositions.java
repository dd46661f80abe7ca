/*
 * Builds start cameras for the map options. For a venue, every value left null in the summary is
 * skipped, so the builder's default stands in its place. A place always gets its marker as the
 * target at zoom 18.
 */
package io.pellatro.mapwizesdk.utils;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import io.pellatro.mapwizesdk.api.VenueSummary;
import io.pellatro.mapwizesdk.api.PlaceDetails2;

/**
 * Start cameras for the map options: on a venue (its default centre, zoom, bearing and pitch) or
 * on a place (its marker, at zoom 18).
 */
public final class CameraPositions {

    public static CameraPosition fromVenueSummary(VenueSummary venue) {
        // The target is always set. A null position is passed on as it is.
        CameraPosition.Builder builder = new CameraPosition.Builder().target(venue.getPosition());
        if (venue.getFloor() != null) {
            builder.zoom(venue.getFloor());
        }
        if (venue.getDistance() != null) {
            builder.bearing(venue.getDistance());
        }
        if (venue.getScore() != null) {
            builder.tilt(venue.getScore());
        }
        return builder.build();
    }

    public static CameraPosition fromPlaceDetails(PlaceDetails2 place) {
        return new CameraPosition.Builder().target(place.getMarker()).zoom(18).build();
    }
}
