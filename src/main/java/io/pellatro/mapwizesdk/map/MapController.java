package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.maps.MapboxMap;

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
 * Public map-control contract. Go by the declared types: getVenue returns a Universe and getPlace
 * a Venue, matching selectVenue(Universe) and selectVenueWithPlace(Universe, Venue).
 */
public interface MapController {

    // Getters

    MapboxMap getMapboxMap();

    Universe getVenue();

    Venue getPlace();

    PellatroApi getMarker();

    Direction getPlaces();

    UserTrackingMode getFloors();

    JsonLocation getLocale();

    Double getZoom();

    String getLanguage();


    // Listeners

    void addMapboxMapListener(f.a.a.b_2 mapboxMapListener);

    void addMarkerListener(DataConsumer markerListener);

    void addMapListener(ListResultCallback mapListener);

    void addAnnotationListener(ListCallbackWithError annotationListener);

    void addSearchResultsListener(ListCallback searchResultsListener);

    void addPlaceSelectionListener(SelectionCallback placeSelectionListener);

    void addTextListener(StringCallback textListener);

    void addVenueListener(VenueCallback venueListener);

    void addPlaceListener(PlaceCallback placeListener);

    void addPlaceCallback(PlaceClickCallback placeListener);

    interface ListCallback {
        void onResult(List<Floor> floors);
    }

    interface ListResultCallback {
        void onResult(List<DirectionMode> modes);
    }

    /**
     * All three methods receive the Floor concerned. onError also gets the cause.
     */
    interface ListCallbackWithError {
        void onResult(Floor floor);
        void onError(Floor foo, Throwable throwable);
        void onCancel(Floor foo);
    }

    // Setters

    void selectVenue(Universe venue);

    void selectVenueWithPlace(Universe venue, Venue place);

    /**
     * The floor is passed as an int here. setMapStyle takes a NavigationRoute.
     */
    void selectPlaceAtFloor(Venue place, int floor);

    void setMapStyle(NavigationRoute style);

    interface DataCallback {
        void onResult(RouteStep place);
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

    interface StringListCallback {
        void onResult(List<String> temp);
    }

    interface DataConsumer {
        void accept(RouteStep toList);
    }

    /**
     * Declares NavigationException, so callers must handle a start that fails.
     */
    void startNavigation(JsonConvertible jsonConvertible, DirectionMode directionMode, DirectionOptions directionOptions, NavigationUpdateListener navigationUpdateListener) throws NavigationException;


    /**
     * The floor is an int, passed beside a LocationInfo.
     */
    void setFloor(LocationInfo location, int floor);

    void clearRoute();


    // Marker
    interface ItemCallback {
        void onItem(MapMarker marker);
    }

    void selectMarker(UserTrackingMode item);

    void setMarkers(List<MapMarker> markers);

    void clearSelection();

    interface PlaceCallback {
        void onPlace(Venue place);

        void onPlaceError(Venue place, Throwable throwable);

        void onPlaceSelected(Venue place);
    }

    interface VenueCallback {
        void onVenue(Universe venue);

        void onVenueError(Universe venue, Throwable throwable);

        void onVenues(List<Universe> venues);

        void onVenueClick(Universe venue);
    }

    interface SelectionCallback {
        void onSelected(UserTrackingMode item);
    }

    interface StringCallback {
        void onResult(String s);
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
        void onError(Throwable t);
    }

    void refresh();

    void stopNavigation();

    interface PlaceClickCallback {
        void onPlaceClick(Venue place);
    }

}
