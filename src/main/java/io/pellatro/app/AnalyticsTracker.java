/*
 * Turns map and UI events into analytics events. The constructor registers with the UI event
 * registry and logs app_open at once. setMap then subscribes the same object to the map's venue,
 * universe, floor and language callbacks. Map-view, selection and direction logs each go through
 * their own three-second Debouncer, so a burst of events yields one log, built from the map state
 * read when the delayed task runs. Until setMap is called, map is null and logMapView drops every
 * view.
 */
package io.pellatro.app;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceList;
import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.map.MapController;
import io.pellatro.mapwizeui.UIEvents;

import java.util.List;

public class AnalyticsTracker implements MapController.OnVenueEnterListener, MapController.OnVenueExitListener, MapController.OnFloorChangeListener, MapController.OnUniverseChangeListener, MapController.OnLanguageChangeListener, UIEvents.Listener {

    private FirebaseAnalytics analytics;
    private MapController map;

    /**
     * There is one debouncer per event kind. A post cancels only pending tasks in the same
     * debouncer, so a place selection never cancels a pending map view.
     */
    private Debouncer viewDebouncer;
    private Debouncer selectDebouncer;
    private Debouncer directionDebouncer;

    AnalyticsTracker(FirebaseAnalytics firebaseAnalytics) {
        analytics = firebaseAnalytics;
        // With a 3000 ms delay, a floor change at 0 s followed by a universe change at 1 s logs a
        // single map view at 4 s.
        viewDebouncer = new Debouncer(3000);
        selectDebouncer = new Debouncer(3000);
        directionDebouncer = new Debouncer(3000);
        // Registration happens before any map is set, so UI callbacks can arrive while map is
        // still null; none of them read map.
        UIEvents.Registry.register(this);
        logAppStart();
    }

    /**
     * Fixed build details attached to the app_open event, logged once per tracker instance.
     */
    private void logAppStart() {
        Bundle bundle = new Bundle();
        bundle.putString("method", "app start");
        bundle.putString("sdk_version_name", "3.8.3");
        bundle.putString("sdk_version_code", "500053");
        bundle.putString("sdk_build_type", "release");
        bundle.putString("ui_version_name", "2.7.2");
        bundle.putString("ui_version_code", "500052");
        bundle.putString("ui_build_type", "release");
        analytics.logEvent("app_open", bundle);
    }

    /**
     * Besides subscribing to the map callbacks, this assigns the map that every later map-view log
     * reads.
     */
    public void setMap(MapController map) {
        this.map = map;
        map.addOnVenueEnterListener(this);
        map.addOnVenueExitListener(this);
        map.addOnUniverseChangeListener(this);
        map.addOnFloorChangeListener(this);
        map.addOnLanguageChangeListener(this);
    }


    // Venue events

    @Override
    public void onVenueWillEnter(Venue venue) {

    }

    @Override
    public void onVenueExit(Venue venue) {
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }

    @Override
    public void onVenueEnter(Venue venue) {
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }

    @Override
    public void onVenueEnterError(Venue venue, Throwable throwable) { }

    /**
     * Shares viewDebouncer with the map callbacks, so if a venue, universe or floor event follows
     * a pause within three seconds, only that event is logged, and its status reads ACTIVE.
     */
    public void trackPause() {
        viewDebouncer.post(() -> {
            MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.PAUSE);
        });
    }

    /**
     * Same debouncing as trackPause; the logged status value is 0.
     */
    public void trackResume() {
        viewDebouncer.post(() -> {
            MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.RESUME);
        });
    }

    @Override
    public void onUniverseWillChange(Universe universe) { }

    @Override
    public void onUniverseChange(Universe universe) {
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }

    @Override
    public void onUniverseChangeError(Universe universe, Throwable throwable) { }

    @Override
    public void onUniversesChange(List<Universe> list) { }
    @Override
    public void onLanguageChange(String language) {
        // Logs immediately instead of through viewDebouncer, so it neither waits three seconds nor
        // cancels a pending view.
        MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE);
    }

    @Override
    public void onFloorChange(Floor floor) {
        viewDebouncer.post(() -> MapAnalytics.logMapView(analytics, map, MapAnalytics.AppStatus.ACTIVE));
    }
    @Override
    public void onFloorWillChange(Floor floor) { }

    @Override
    public void onFloorChangeError(Floor floor, Throwable throwable) { }

    @Override
    public void onPlaceSelected(Place place, Universe universeSource, Universe universeDest, UIEvents.Channel channel, String searchQuery) {
        // Null arguments become empty strings rather than null, so logPlaceSelect still writes the
        // matching keys with empty values. The null third argument keeps the placelist keys out.
        selectDebouncer.post(() -> {
            MapAnalytics.logPlaceSelect(analytics,
                    place != null ? place.getName() : "",
                    place != null ? place.getId() : "",
                    null,
                    universeSource != null ? universeSource.getId() : "",
                    universeDest != null ? universeDest.getId() : "",
                    channel, searchQuery);
        });

    }

    @Override
    public void onPlaceListSelected(PlaceList placeList, Universe universeSource, Universe universeDest, UIEvents.Channel channel, String searchQuery) {
        selectDebouncer.post(() -> {
            // The venue id comes from placeList.getVenueId(). placeId is null, so only the placelist branch
            // of logPlaceSelect fills the bundle.
            MapAnalytics.logPlaceSelect(analytics,
                    placeList != null ? placeList.getVenueId() : "",
                    null,
                    placeList != null ? placeList.getId() : "",
                    universeSource != null ? universeSource.getId() : "",
                    universeDest != null ? universeDest.getId() : "",
                    channel, searchQuery);
        });
    }

    @Override
    public void onDirectionStarted(Venue venue, Universe universe, JsonConvertible from, JsonConvertible to, String modeId, boolean isNavigation) {
        // Arguments are passed through unchanged; logDirection skips the null ones itself.
        directionDebouncer.post(() -> {
            MapAnalytics.logDirection(analytics,
                    venue,
                    universe,
                    from,
                    to,
                    modeId,
                    isNavigation);
        });
    }
}
