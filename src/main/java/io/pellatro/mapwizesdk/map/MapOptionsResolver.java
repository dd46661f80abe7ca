/*
 * Turns the id-based MapOptions into loaded objects before the map uses them. resolve copies the
 * plain values at once, then fetches a place, a venue or a universe through PellatroApi and fills
 * the same MapOptionsResolver from the asynchronous callbacks. Each branch ends by calling
 * onResolved, on error too, so the caller always receives an object but must accept a null venue,
 * place or universe.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;

import androidx.core.content.ContextCompat;

import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.VenueSummary;
import io.pellatro.mapwizesdk.api.PlaceDetails2;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.VenueQuery;

class MapOptionsResolver {

    /**
     * These fields are written from the API callbacks, so read them only inside onResolved.
     */
    Double floor;
    String language;
    Universe universe;
    boolean floorControlEnabled = true;
    VenueSummary venue;
    PlaceDetails2 place;
    VenueQuery contentFilter;
    String color;

    interface ResolveCallback {
        void onResolved(MapOptionsResolver mapOptions);
    }

    static void resolve(MapOptions mapOptions, PellatroApi pellatroApi, Context context, ResolveCallback callback) {

        final MapOptionsResolver resolved = new MapOptionsResolver();
        resolved.floor = mapOptions.getFloor();
        resolved.language = mapOptions.getLanguage();
        resolved.contentFilter = buildContentFilter(mapOptions);
        resolved.floorControlEnabled = mapOptions.isFloorControlEnabled();
        String color = mapOptions.getColor();
        // Without a colour option, the library's main colour resource is used with its alpha
        // dropped, so 0xFF1A2B3C becomes "#1a2b3c".
        if (color == null) {
            color = String.format("#%06x", ContextCompat.getColor(context, R.color.pellatro_main_color) & 0x00ffffff);
        }
        resolved.color = color;

        // Shared final step for every branch that has a universe id. A failed lookup still
        // resolves, leaving universe null.
        final ResultCallback universeCallback = new ResultCallback<Universe>() {
            @Override
            public void onSuccess(Universe result) {
                resolved.universe = result;
                callback.onResolved(resolved);
            }

            @Override
            public void onError(Throwable t) {
                callback.onResolved(resolved);
            }
        };

        // A place id takes precedence over a venue id, so when both are set the venue id is
        // ignored.
        if (mapOptions.getCenterOnPlaceId() != null) {
            ResultCallback placeCallback = new ResultCallback<PlaceDetails2>() {
                @Override
                public void onSuccess(PlaceDetails2 result) {
                    resolved.place = result;
                    // The place's floor overrides the floor given in the options.
                    if (result.getFloor() != null) {
                        resolved.floor = result.getFloor().getNumber();
                    }
                    if (mapOptions.getUniverseId() != null) {
                        pellatroApi.getUniverse(mapOptions.getUniverseId(), universeCallback);
                    } else {
                        // Without an explicit universe id, the place's first universe is used.
                        resolved.universe = result.getUniverses().get(0);
                        callback.onResolved(resolved);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onResolved(resolved);
                }
            };
            pellatroApi.getPlaceDetails(mapOptions.getCenterOnPlaceId(), placeCallback);

        } else if (mapOptions.getCenterOnVenueId() != null) {
            ResultCallback venueCallback = new ResultCallback<VenueSummary>() {
                @Override
                public void onSuccess(VenueSummary result) {
                    resolved.venue = result;
                    if (mapOptions.getUniverseId() != null) {
                        pellatroApi.getUniverse(mapOptions.getUniverseId(), universeCallback);
                    } else {
                        // A venue on its own sets no universe.
                        callback.onResolved(resolved);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onResolved(resolved);
                }
            };
            pellatroApi.getVenueSummary(mapOptions.getCenterOnVenueId(), venueCallback);
        } else {
            if (mapOptions.getUniverseId() != null) {
                pellatroApi.getUniverse(mapOptions.getUniverseId(), universeCallback);
            } else {
                callback.onResolved(resolved);
            }
        }

    }

    private static VenueQuery buildContentFilter(MapOptions options) {
        VenueQuery.Builder builder = new VenueQuery.Builder();
        // Each restriction is added only when it is set, so with neither set the query carries no
        // restriction from these options.
        if (options.getRestrictContentToOrganizationId() != null) {
            builder.organizationId(options.getRestrictContentToOrganizationId());
        }

        if (options.getRestrictContentToVenueIds() != null) {
            builder.venueIds(options.getRestrictContentToVenueIds());
        }
        return builder.build();
    }

}
