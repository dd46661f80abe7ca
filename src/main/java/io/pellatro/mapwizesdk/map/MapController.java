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
 * Venue, matching selectUniverse(Universe) and selectVenueWithPlace(Universe, Venue).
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

    Double getFloor();

    String getLanguage();


    // Listeners

    void setLocationProvider(IndoorLocationProvider mapboxMapListener);

    void addOnClickListener(OnClickListener markerListener);

    void addOnDirectionModesChangeListener(OnDirectionModesChangeListener mapListener);

    void addOnFloorChangeListener(OnFloorChangeListener annotationListener);

    void addOnFloorsChangeListener(OnFloorsChangeListener searchResultsListener);

    void addOnFollowUserModeChangeListener(OnFollowUserModeChangeListener placeSelectionListener);

    void addOnLanguageChangeListener(OnLanguageChangeListener textListener);

    void addOnUniverseChangeListener(OnUniverseChangeListener venueListener);

    void addOnVenueEnterListener(OnVenueEnterListener placeListener);

    void addOnVenueExitListener(OnVenueExitListener placeListener);

    interface OnFloorsChangeListener {
        void onFloorsChange(List<Floor> floors);
    }

    interface OnDirectionModesChangeListener {
        void onDirectionModesChange(List<DirectionMode> modes);
    }

    /**
     * All three methods receive the Floor concerned. onError also gets the cause.
     */
    interface OnFloorChangeListener {
        void onFloorChange(Floor floor);
        void onFloorChangeError(Floor foo, Throwable throwable);
        void onFloorWillChange(Floor foo);
    }

    // Setters

    void selectUniverse(Universe venue);

    void selectVenueWithPlace(Universe venue, Venue place);

    /**
     * The duration is in milliseconds; below 1 the camera moves at once.
     */
    void centerOnVenue(Venue venue, int duration);

    void selectPlacePreview(NavigationRoute placePreview);

    interface OnLongClickListener {
        void onLongClick(RouteStep place);
    }

    void animateCamera(LatLngFloor latLngFloor, double zoom, int duration);

    void setFloor(Double floor);

    void setFloorForVenue(Double floor, Venue venue);

    void selectPlace(Place place);

    void centerOnPlace(Place place, int duration);

    void setLanguage(String language);

    void setLanguageForVenue(String language, Venue venue);


    // Direction

    void startRouteTo(Direction to, DirectionOptions directionOptions);

    interface OnVenueTagsChangeListener {
        void onVenueTagsChange(List<String> temp);
    }

    interface OnClickListener {
        void onClick(RouteStep toList);
    }

    /**
     * Declares NavigationException, so callers must handle a start that fails.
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

    void setFollowUserMode(UserTrackingMode item);

    void addMarkers(List<MapMarker> markers);

    void clearSelection();

    interface OnVenueEnterListener {
        void onVenueWillEnter(Venue place);

        void onVenueEnterError(Venue place, Throwable throwable);

        void onVenueEnter(Venue place);
    }

    interface OnUniverseChangeListener {
        void onUniverseChange(Universe venue);

        void onUniverseChangeError(Universe venue, Throwable throwable);

        void onUniversesChange(List<Universe> venues);

        void onUniverseWillChange(Universe venue);
    }

    interface OnFollowUserModeChangeListener {
        void onFollowUserModeChange(UserTrackingMode item);
    }

    interface OnLanguageChangeListener {
        void onLanguageChange(String s);
    }


    /**
     * The result arrives through a ResultCallback of Boolean rather than as a return value.
     */
    void grantAccess(String accessKey, ResultCallback<Boolean> callback);

    void refreshVenues(boolean clearCaches, CompletionCallback completionCallback);

    /**
     * Used by refreshVenues to report success or failure.
     */
    interface CompletionCallback {
        void onComplete();
        default void onError(Throwable t) {
            NoOpCallbacks.ignoreError(this, t);
        }
    }

    void removeMarkers();

    void disableUserLocation();

    void enableUserLocation();

    void stopNavigation();

    interface OnVenueExitListener {
        void onVenueExit(Venue place);
    }

}
