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
 * Public map-control contract: getPlaces returns the current Universe and getVenue the current
 * Venue, matching selectUniverse(Universe) and selectVenueWithPlace(Universe, Venue).
 */
public interface MapController {

    // Getters

    MapboxMap getMapboxMap();

    Universe getPlaces();

    Venue getVenue();

    PellatroApi getMarker();

    Direction getPlacesRoute();

    UserTrackingMode getFollowMode();

    JsonLocation getUserLocationValue();

    Double getZoom();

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
     * The floor is passed as an int here. setMapStyle takes a NavigationRoute.
     */
    void selectPlaceAtFloor(Venue place, int floor);

    void setMapStyle(NavigationRoute style);

    interface OnLongClickListener {
        void onLongClick(RouteStep place);
    }

    void animateCamera(LatLngFloor latLngFloor, double zoom, int paddingBottom);

    void setZoom(Double zoom);

    void zoomToPlace(Double paddingBottom, Venue venue);

    void showPlacesList(Place places);

    void showPlacesListAtFloor(Place places, int floor);

    void setLanguage(String language);

    void searchPlace(String query, Venue place);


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
     * The floor is an int, passed beside a LocationInfo.
     */
    void setFloor(LocationInfo location, int floor);

    void removeDirection();


    // Marker
    interface OnMarkerClickListener {
        void onMarkerClick(MapMarker marker);
    }

    void setFollowUserMode(UserTrackingMode item);

    void setPlaces(List<MapMarker> markers);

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
    void setBooleanOption(String key, ResultCallback<Boolean> enabled);

    void setLocationTracking(boolean enabled, CompletionCallback completionCallback);

    /**
     * Used by setLocationTracking to report success or failure.
     */
    interface CompletionCallback {
        void onComplete();
        default void onError(Throwable t) {
            NoOpCallbacks.ignoreError(this, t);
        }
    }

    void removeMarkers();

    void resumeMap();

    void startTracking();

    void stopNavigation();

    interface OnVenueExitListener {
        void onVenueExit(Venue place);
    }

}
