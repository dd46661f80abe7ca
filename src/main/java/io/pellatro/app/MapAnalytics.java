/*
 * Builds and logs the analytics bundles for map views, place selections and directions. Each log
 * method reads only its arguments, plus the map for views. A key is added only when its source
 * value is non-null, and each call sends one event. For map views, the present flag comes from the
 * great-circle distance between the user's location and the venue position, with a 1000 m
 * threshold.
 */
package io.pellatro.app;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.indoorlocation.core.IndoorLocation;

import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceList;
import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.map.MapController;
import io.pellatro.mapwizeui.UIEvents;

class MapAnalytics {

    /**
     * The int value, not the name, goes into app_status: 1 for active, -1 for pause, 0 for resume.
     */
    enum AppStatus {
        ACTIVE(1),
        PAUSE(-1),
        RESUME(0);

        final int value;

        AppStatus(int value) {
            this.value = value;
        }
    }

    static void logMapView(FirebaseAnalytics firebaseAnalytics, MapController map, AppStatus status) {
        // A null map, as before setMap has been called, logs nothing.
        if (map == null) {
            return;
        }
        Bundle bundle = new Bundle();
        if (map.getVenue() != null) {
            bundle.putString("venue_id", map.getVenue().getId());
            bundle.putString("venue_name", map.getVenue().getName());
            // The language is reported only together with a venue.
            bundle.putString("venue_language", map.getLanguage());
        }
        if (map.getFloor() != null) {
            bundle.putDouble("floor", map.getFloor());
        }
        if (map.getUniverse() != null) {
            bundle.putString("universe_id", map.getUniverse().getId());
        }
        bundle.putInt("app_status", status.value);
        // A boxed Boolean lets "no venue or no user location" (null) be told apart from "far away"
        // (false); with null, present is left out.
        Boolean isInVenue = isInVenue(map);
        if (isInVenue != null) {
            bundle.putBoolean("present", isInVenue);
        }
        firebaseAnalytics.logEvent("map_view", bundle);
    }

    /**
     * Both the place block and the placelist block write venue_id, so venueId is logged whichever
     * branch runs. channel is read unconditionally, so it must be non-null.
     */
    static void logPlaceSelect(FirebaseAnalytics firebaseAnalytics, String venueId, String placeId, String placeListId, String fromUniverseId, String toUniverseId, UIEvents.Channel channel, String searchQuery) {
        Bundle bundle = new Bundle();
        if (placeId != null) {
            bundle.putString("venue_id", venueId);
            bundle.putString("place_id", placeId);
        }
        if (placeListId != null) {
            bundle.putString("venue_id", venueId);
            bundle.putString("placelist_id", placeListId);
        }
        if (fromUniverseId != null) {
            bundle.putString("from_universe_id", fromUniverseId);
        }
        if (toUniverseId != null) {
            bundle.putString("to_universe_id", toUniverseId);
        }
        bundle.putInt("channel", channel.value);
        if (searchQuery != null) {
            bundle.putString("search_query", searchQuery);
        }

        firebaseAnalytics.logEvent("place_select", bundle);
    }

    static void logDirection(FirebaseAnalytics firebaseAnalytics, Venue venue, Universe universe, JsonConvertible from, JsonConvertible to, String modeId, boolean isNavigation) {
        Bundle bundle = new Bundle();
        if (venue != null) {
            bundle.putString("venue_id", venue.getId());
        }
        if (universe != null) {
            bundle.putString("universe_id", universe.getId());
        }
        // Only a Place origin is recorded; any other from type adds no key.
        if (from != null && (from instanceof Place)) {
            bundle.putString("from_place_id", ((Place)from).getId());
        }
        // A destination that is neither a Place nor a PlaceList adds no key.
        if (to != null) {
            if (to instanceof Place) {
                bundle.putString("to_place_id", ((Place)to).getId());
            }
            if (to instanceof PlaceList) {
                bundle.putString("to_placelist_id", ((PlaceList)to).getId());
            }
        }
        if (modeId != null) {
            bundle.putString("mode_id", modeId);
        }
        bundle.putBoolean("is_navigation", isNavigation);

        firebaseAnalytics.logEvent("direction", bundle);
    }

    private static Boolean isInVenue(MapController map) {
        if (map.getVenue() == null || map.getUserLocationValue() == null) {
            return null;
        }
        // Being within 1000 m of the venue position counts as present.
        if (isNearVenue(map.getUserLocationValue(), map.getVenue())) {
            return true;
        }
        return false;
    }

    private static boolean isNearVenue(IndoorLocation userLocation, Venue venue) {

        double distanceToVenue = distanceToVenue(new LatLng(userLocation), venue);
        if (distanceToVenue < 1000) {
            return true;
        }
        return false;
    }

    /**
     * Returns the distance between a location given as latitude, longitude and a venue.
     * @return The distance as a double
     */
    private static double distanceToVenue(LatLng location, Venue venue) {
        // Haversine formula: degrees are converted to radians, a is the squared half-chord and c
        // is the central angle in radians. Example: two points 0.01° of latitude apart on one
        // meridian give c ≈ 1.745e-4 and R·c ≈ 1112 m, just over the 1000 m limit.
        final int R = 6371000; // Radius of the earth in m
        LatLng venuePosition = venue.getPosition();
        double phi1 = location.getLatitude() * Math.PI / 180;
        double phi2 = venuePosition.getLatitude() * Math.PI / 180;
        double deltaPhi = (venuePosition.getLatitude() - location.getLatitude()) * Math.PI / 180;
        double deltaLambda = (venuePosition.getLongitude() - location.getLongitude()) * Math.PI / 180;

        double a = Math.sin(deltaPhi/2) * Math.sin(deltaPhi/2) +
                Math.cos(phi1) * Math.cos(phi2) *
                        Math.sin(deltaLambda/2) * Math.sin(deltaLambda/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return R * c;
    }

}
