/*
 * Declares the contract of a controller built over a MapboxMap. Getters expose the current
 * universe, venue, floor, language, direction, follow mode and user location. Setters select
 * universes, venues, floors, places and languages, move the camera, and start or stop routes and
 * navigation, while the add-methods register listeners for changes. Several listener types split
 * one change into a will-change call, a done call and an error call that carries the target and
 * the Throwable. Access keys and venue refreshes report back through callbacks rather than return
 * values.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.indoorlocation.core.IndoorLocationProvider;

import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;

import java.util.List;

/**
 * Public map-control contract: getUniverse returns the current Universe and getVenue the current
 * Venue, matching selectUniverse(Universe) and selectUniverseForVenue(Universe, Venue).
 */
public interface MapController {

    // Getters

    MapboxMap getMapboxMap();

    Universe getUniverse();

    Venue getVenue();

    PellatroApi getApi();

    Direction getDirection();

    UserTrackingMode getFollowMode();

    JsonLocation getUserLocationValue();

    /**
     * The floor is a boxed Double, matching setFloor and setFloorForVenue, rather than the Floor
     * object that the floor listeners receive.
     */
    Double getFloor();

    String getLanguage();


    // Listeners

    void setLocationProvider(IndoorLocationProvider provider);

    void addOnClickListener(OnClickListener listener);

    void addOnDirectionModesChangeListener(OnDirectionModesChangeListener listener);

    void addOnFloorChangeListener(OnFloorChangeListener listener);

    void addOnFloorsChangeListener(OnFloorsChangeListener listener);

    void addOnFollowUserModeChangeListener(OnFollowUserModeChangeListener listener);

    void addOnLanguageChangeListener(OnLanguageChangeListener listener);

    void addOnUniverseChangeListener(OnUniverseChangeListener listener);

    void addOnVenueEnterListener(OnVenueEnterListener listener);

    void addOnVenueExitListener(OnVenueExitListener listener);

    interface OnFloorsChangeListener {
        void onFloorsChange(List<Floor> floors);
    }

    interface OnDirectionModesChangeListener {
        void onDirectionModesChange(List<DirectionMode> modes);
    }

    interface OnFloorChangeListener {
        void onFloorChange(Floor floor);
        void onFloorChangeError(Floor floor, Throwable throwable);
        void onFloorWillChange(Floor floor);
    }

    // Setters

    void selectUniverse(Universe universe);

    void selectUniverseForVenue(Universe universe, Venue venue);

    /**
     * The duration is in milliseconds; below 1 the camera moves at once.
     */
    void centerOnVenue(Venue venue, int duration);

    void selectPlacePreview(NavigationRoute placePreview);

    interface OnLongClickListener {
        void onLongClick(RouteStep event);
    }

    void animateCamera(LatLngFloor latLngFloor, double zoom, int duration);

    void setFloor(Double floor);

    void setFloorForVenue(Double floor, Venue venue);

    void selectPlace(Place place);

    void centerOnPlace(Place place, int duration);

    void setLanguage(String language);

    /**
     * Pairs a language with a given venue, while setLanguage takes none; the current value is read
     * back through getLanguage.
     */
    void setLanguageForVenue(String language, Venue venue);


    // Direction

    void startRouteTo(Direction to, DirectionOptions directionOptions);

    interface OnVenueTagsChangeListener {
        void onVenueTagsChange(List<String> tags);
    }

    interface OnClickListener {
        void onClick(RouteStep event);
    }

    /**
     * NavigationException is checked, so every caller must catch or declare it; navigation
     * progress arrives through the NavigationUpdateListener passed here, not through the
     * add-listener methods.
     */
    void startNavigation(JsonConvertible jsonConvertible, DirectionMode directionMode, DirectionOptions directionOptions, NavigationUpdateListener navigationUpdateListener) throws NavigationException;


    /**
     * The duration is in milliseconds, as for centerOnVenue.
     */
    void centerOnLocation(LocationInfo location, int duration);

    void removeDirection();


    // Marker
    interface OnMarkerClickListener {
        void onMarkerClick(MapMarker marker);
    }

    void setFollowUserMode(UserTrackingMode mode);

    void addMarkers(List<MapMarker> markers);

    void clearSelection();

    /**
     * Entering a venue has separate before, success and error callbacks, while OnVenueExitListener
     * has a single exit callback.
     */
    interface OnVenueEnterListener {
        void onVenueWillEnter(Venue venue);

        void onVenueEnterError(Venue venue, Throwable throwable);

        void onVenueEnter(Venue venue);
    }

    interface OnUniverseChangeListener {
        void onUniverseChange(Universe universe);

        void onUniverseChangeError(Universe universe, Throwable throwable);

        void onUniversesChange(List<Universe> universes);

        void onUniverseWillChange(Universe universe);
    }

    interface OnFollowUserModeChangeListener {
        void onFollowUserModeChange(UserTrackingMode mode);
    }

    interface OnLanguageChangeListener {
        void onLanguageChange(String s);
    }


    void grantAccess(String accessKey, ResultCallback<Boolean> callback);

    void refreshVenues(boolean clearCaches, CompletionCallback completionCallback);

    /**
     * Used by refreshVenues to report success or failure.
     */
    interface CompletionCallback {
        /**
         * onComplete has no default, so it is the one method a lambda for this interface supplies.
         */
        void onComplete();
        /**
         * The default hands the Throwable to NoOpCallbacks.ignoreError, whose body is empty, so a
         * callback that overrides only onComplete silently drops refresh failures.
         */
        default void onError(Throwable t) {
            NoOpCallbacks.ignoreError(this, t);
        }
    }

    void removeMarkers();

    void disableUserLocation();

    void enableUserLocation();

    void stopNavigation();

    interface OnVenueExitListener {
        void onVenueExit(Venue venue);
    }

}
