package io.pellatro.app;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.a3;
import io.pellatro.mapwizesdk.api.c3;
import io.pellatro.mapwizesdk.api.p2;
import io.pellatro.mapwizesdk.api.r2;
import io.pellatro.mapwizesdk.api.s0;
import io.pellatro.mapwizesdk.map.o1;
import io.pellatro.mapwizeui.s2.a_2;

class MapAnalytics {

    /**
     * Sent as the "app_status" integer: ACTIVE 1, PAUSE -1, RESUME 0.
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

    /**
     * A null map logs nothing. Each optional key is added only when its value is known. "present"
     * is left out when either the venue or the location is unknown.
     */
    static void logMapView(FirebaseAnalytics firebaseAnalytics, o1 map, AppStatus status) {
        if (map == null) {
            return;
        }
        Bundle bundle = new Bundle();
        if (map.a_7() != null) {
            bundle.putString("venue_id", map.a_7().e());
            bundle.putString("venue_name", map.a_7().f());
            bundle.putString("venue_language", map.a_13());
        }
        if (map.a_12() != null) {
            bundle.putDouble("floor", map.a_12());
        }
        if (map.a_6() != null) {
            bundle.putString("universe_id", map.a_6().a());
        }
        bundle.putInt("app_status", status.value);
        Boolean isInVenue = isInVenue(map);
        if (isInVenue != null) {
            bundle.putBoolean("present", isInVenue);
        }
        firebaseAnalytics.logEvent("map_view", bundle);
    }

    static void logPlaceSelect(FirebaseAnalytics firebaseAnalytics, String venueId, String placeId, String placeListId, String fromUniverseId, String toUniverseId, a_2 channel, String searchQuery) {
        Bundle bundle = new Bundle();
        // venue_id is written only together with a place or placelist id. An empty string still
        // counts as non-null here.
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
        // channel is read unconditionally, so it must not be null.
        bundle.putInt("channel", channel.value);
        if (searchQuery != null) {
            bundle.putString("search_query", searchQuery);
        }

        firebaseAnalytics.logEvent("place_select", bundle);
    }

    static void logDirection(FirebaseAnalytics firebaseAnalytics, c3 venue, a3 universe, s0 from, s0 to, String modeId, boolean isNavigation) {
        Bundle bundle = new Bundle();
        if (venue != null) {
            bundle.putString("venue_id", venue.e());
        }
        if (universe != null) {
            bundle.putString("universe_id", universe.a());
        }
        // The origin is recorded only when it is a place. The destination may be a place or a
        // placelist.
        if (from != null && (from instanceof p2)) {
            bundle.putString("from_place_id", ((p2)from).f());
        }
        if (to != null) {
            if (to instanceof p2) {
                bundle.putString("to_place_id", ((p2)to).f());
            }
            if (to instanceof r2) {
                bundle.putString("to_placelist_id", ((r2)to).c());
            }
        }
        if (modeId != null) {
            bundle.putString("mode_id", modeId);
        }
        bundle.putBoolean("is_navigation", isNavigation);

        firebaseAnalytics.logEvent("direction", bundle);
    }

    /**
     * Returns null rather than false when the venue or the user location is missing, so the caller
     * can omit the key.
     */
    private static Boolean isInVenue(o1 map) {
        if (map.a_7() == null || map.a_11() == null) {
            return null;
        }
        if (isNearVenue(map.a_11(), map.a_7())) {
            return true;
        }
        return false;
    }

    private static boolean isNearVenue(f.a.a.a_2 userLocation, c3 venue) {

        double distanceToVenue = distanceToVenue(new LatLng(userLocation), venue);
        // The threshold is in metres. A user exactly 1000 m away counts as not near.
        if (distanceToVenue < 1000) {
            return true;
        }
        return false;
    }

    /**
     * Returns the distance between a location given as latitude, longitude and a venue.
     * @return The distance as a double
     */
    private static double distanceToVenue(LatLng location, c3 venue) {
        final int R = 6381000; // Radius of the earth in m
        LatLng venuePosition = venue.a_8();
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
