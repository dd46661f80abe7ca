/*
 * Drives an indoor map view from venue data fetched through the venue and general API clients. It
 * resolves map options, loads the venue list, and selects the venue under the camera. It then
 * loads that venue's metadata and floor content and reports each step to registered listeners.
 * Per-venue FloorState objects are cached in venueDataById; currentVenue is the one on screen, and
 * pendingVenueId is a selection still in flight that async callbacks check so stale results are
 * dropped. Network results hop to the main looper before touching the view or listeners. Markers,
 * selections, routes and navigation paths are kept as feature lists and re-filtered to the current
 * floor on each change, while location updates from an IndoorLocationProvider drive navigation
 * state.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import app.config.PellatroConfiguration;
import app.telemetry.MapStartEvent;
import app.telemetry.Telemetry;
import app.telemetry.VenueViewEndEvent;
import app.telemetry.VenueViewStartEvent;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import io.pellatro.mapwizesdk.api.CacheAwareVenueApi;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Layer2;
import io.pellatro.mapwizesdk.api.NamedImage;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.Style;
import io.pellatro.mapwizesdk.api.Translation;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueContent;
import io.pellatro.mapwizesdk.api.VenueData;
import io.pellatro.mapwizesdk.api.VenueFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements MapController for callers and IndoorLocationProviderListener, so a provider passed to
 * setLocationProvider pushes each new location into onLocationChanged.
 */
class MapPresenter implements MapController, IndoorLocationProviderListener {

    private Context context;
    private PellatroView mapView;

    // Map Options
    private PellatroConfiguration settings;
    /**
     * Resolved map options, assigned in the loadMapConfig callback; refreshVenues reads its
     * contentFilter and floor-change labels read its color, so neither may run before options
     * resolve.
     */
    private MapOptionsResolver mapConfig;
    private RouteTracker navigationRoute;
    private NavigationUpdateListener navigationCallback;
    /**
     * Starts as NONE and changes only through setFollowUserMode, which ignores requests while no
     * user location is known.
     */
    private UserTrackingMode followMode;
    /**
     * Map-wide language: applied to every venue as it is entered (applyVenueOverrides) and
     * returned by getLanguage when no venue is current.
     */
    private String language;
    /**
     * Universe requested while no venue is current; applyVenueOverrides offers it to the next
     * venue and sets this back to null once that venue accepts it.
     */
    private Universe universe;
    /**
     * Floor requested while no suitable venue is current; consumed (set to null) by the first
     * venue whose selectFloor accepts it.
     */
    private Double pendingFloor;

    private PellatroApi apiService;
    private CacheAwareVenueApi venueApi;

    // Data
    private FloorState currentVenue;
    /**
     * Id of the venue being selected; content callbacks make a venue current only while this still
     * equals its id, and reset it to null when they do, so a newer selection makes older loads
     * report an exit instead.
     */
    private String pendingVenueId;
    /**
     * Venue footprints shown on the map; applyHiddenVenues rewrites their is-hidden property in
     * place before pushing the collection back to the view.
     */
    private FeatureCollection venueFeatures;
    /**
     * Named images from the venue list, registered with the view through setVenues.
     */
    private List<NamedImage> venues;
    /**
     * Content features of the current floor; findFeatureById searches this collection, so it is
     * read after content has loaded.
     */
    private FeatureCollection contentFeatures;
    private List<Layer2> contents;
    /**
     * Only the keys matter: every put in this class stores true, and a key hides that venue's
     * footprint; the current venue's id is added on entry and removed on unload.
     */
    private Map<String, Boolean> hiddenVenueIds = new HashMap<>();
    /**
     * Styles keyed either by a place id or by a "tag>>externalId" string, looked up by
     * applyStyles.
     */
    private Map<String, Style> styleOverrides = new HashMap<>();
    /**
     * Ids of content features that are marked as promoted in place by applyPromotedPlaces.
     */
    private Set<String> promotedIds = new HashSet<>();
    /**
     * Places to show as promoted; when the content lacks a feature with the place id, synthetic
     * features are built for it.
     */
    private Map<String, Place> promotedPlaces = new HashMap<>();
    /**
     * Position of an id in this list becomes the feature's order value, so earlier ids sort first
     * in showFeatures; an id not listed gets -1.
     */
    private List<String> promotionOrder = new ArrayList<>();
    /**
     * Last known location, wrapped as JsonLocation; null until the first update, and following the
     * user and starting navigation both need it.
     */
    private JsonLocation userLocation;
    private IndoorLocationProvider locationProvider;

    /**
     * Languages requested for venues not yet loaded; applied on each entry by applyVenueOverrides
     * and kept afterwards.
     */
    private Map<String, String> languageOverrides = new HashMap<>();
    /**
     * Universes requested for venues not yet loaded; removed once applyVenueOverrides has applied
     * them.
     */
    private Map<String, Universe> universeOverrides = new HashMap<>();
    /**
     * Picks the venue under the camera for selectVenueInView; refreshVenues(true) clears its
     * selection.
     */
    private FeatureSelector featureSelector;
    /**
     * Direction on screen, redrawn for each floor by refreshFloorDisplay and set to null by
     * removeDirection.
     */
    private Direction route;
    /**
     * Options that accompany route and are passed to the view with each redrawn path.
     */
    private DirectionOptions routeOptions;
    private Map<String, Venue> loadedVenues = new HashMap<>();
    /**
     * Per-venue state reused across visits. Cleared when refreshVenues clears the caches.
     */
    private Map<String, FloorState> venueDataById = new HashMap<>();
    /**
     * User markers from addMarkers by id, so selectPlaceById can turn an id into a marker click.
     */
    private Map<String, MapMarker> placesById = new HashMap<>();
    /**
     * Markers created for the shown direction (start, end and floor-change labels);
     * selectPlaceById checks them before user markers.
     */
    private List<MapMarker> places = new ArrayList<>();

    /**
     * Listener lists are walked in registration order, on the thread of whichever notify method
     * runs them; most notifications are posted to the main looper first.
     */
    private List<MapController.OnVenueEnterListener> venueEnterListeners = new ArrayList<>();
    private List<MapController.OnVenueExitListener> venueExitListeners = new ArrayList<>();
    private List<MapController.OnUniverseChangeListener> universeListeners = new ArrayList<>();
    private List<MapController.OnFloorChangeListener> floorListeners = new ArrayList<>();
    private List<MapController.OnFloorsChangeListener> floorListListeners = new ArrayList<>();
    private List<MapController.OnClickListener> clickListeners = new ArrayList<>();
    private List<MapController.OnLongClickListener> longClickListeners = new ArrayList<>();
    private List<MapController.OnMarkerClickListener> markerClickListeners = new ArrayList<>();
    private List<MapController.OnFollowUserModeChangeListener> modeListeners = new ArrayList<>();
    private List<MapController.OnLanguageChangeListener> languageListeners = new ArrayList<>();
    private List<MapController.OnVenueTagsChangeListener> tagListeners = new ArrayList<>();
    private List<MapController.OnDirectionModesChangeListener> directionModeListeners = new ArrayList<>();
    /**
     * Features for the direction markers in places; refreshFeatures shows only those on the
     * current floor.
     */
    private List<Feature> directionMarkerFeatures = new ArrayList<>();

    /**
     * Set by the venue-list callback; together with viewReady it decides when onVenuesReady may
     * run.
     */
    private boolean venuesFetched = false;
    /**
     * Set by onViewReady; whichever of the two events arrives second triggers onVenuesReady.
     */
    private boolean viewReady = false;
    /**
     * True once onVenuesReady has finished; before that addPlaceCallbackFor queues its callbacks
     * instead of calling them.
     */
    private boolean initialized = false;

    /**
     * Created without a looper argument, so it runs on the looper of the thread that builds the
     * presenter; it carries the periodic venue refresh.
     */
    private Handler handler = new Handler();
    /**
     * The single periodic refresh chain; scheduleRefresh replaces it, while stopVenueUpdates and
     * onDestroy cancel it.
     */
    private Runnable refreshTask = null;

    /**
     * Holds the polygon-and-point pair set by selectPlace or selectPlacePreview; clearSelection
     * empties it.
     */
    private List<Feature> selectionFeatures = new ArrayList<>();
    /**
     * Point features for the user markers in placesById, filtered by floor in refreshFeatures.
     */
    private List<Feature> placeFeatures = new ArrayList<>();
    /**
     * Callbacks waiting for initialization; runPendingActions calls each once and removes it.
     */
    private List<PellatroView.FeatureSelectListener> pendingCallbacks = new ArrayList<>();

    /**
     * Wires the API clients, starts telemetry under the app label, and begins async option
     * resolution; the venue list and onVenuesReady follow later, so callers needing a ready map
     * register through addPlaceCallbackFor.
     */
    MapPresenter(final Context context, final PellatroView mapView, PellatroConfiguration settings, MapOptions options, final MapOptionsResolver.ResolveCallback mapOptionsCallback) {
        this.followMode = UserTrackingMode.NONE;
        this.context = context;
        this.mapView = mapView;
        this.settings = settings;
        // The general API client comes from the registry for these settings, while venue lists,
        // metadata and content go through the separate CacheAwareVenueApi below.
        this.apiService = ApiRegistry.getApiFor(settings);
        this.venueApi = new CacheAwareVenueApi(settings);
        featureSelector = new FeatureSelector();

        Telemetry.start(settings, getAppName());

        // Must run last, since its callbacks assign fields such as mapConfig and venueFeatures
        // that the rest of the class reads.
        loadMapConfig(venueApi, apiService, options, mapOptionsCallback);
    }

    /**
     * Records the venue as pending and reuses its cached FloorState when there is one, fetching
     * metadata otherwise. Both branches then do the same three steps: post the will-enter
     * notification, apply pending overrides, and start the content request. The venue becomes
     * current only in loadVenueContent, so a second call before that overwrites pendingVenueId and
     * turns the first load into an exit.
     */
    private void selectVenue(final String venueId) {
        pendingVenueId = venueId;
        final FloorState data = getVenueData(venueId);
        if (data == null) {
            // fetchVenue calls back only on success; on failure it just logs and this branch does
            // nothing further.
            fetchVenue(venueId, new VenueCallback() {
                @Override
                public void onVenueLoaded(final FloorState venueData) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyVenueLoaded(venueData.getVenue());
                        }
                    });
                    // Runs directly on the thread that delivered the metadata, while the
                    // will-enter notification above waits for the main looper.
                    applyVenueOverrides(venueData);
                    loadVenueContent(venueData);
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyVenueLoaded(data.getVenue());
                }
            });
            applyVenueOverrides(data);
            loadVenueContent(data);
        }
    }

    /**
     * Receives the featureSelector's answer: a null id means no venue is under the camera, which
     * unloads the current venue if there is one; any id goes through selectVenue.
     */
    private void selectOrClearVenue(String venueId) {
        if (venueId == null) {
            if (currentVenue != null) {
                stopVenueUpdates();
            }
        } else {
            selectVenue(venueId);
        }
    }

    /**
     * Registers the named images with the map view; also used for each venue's metadata images.
     */
    private void setVenues(List<NamedImage> venues) {
        mapView.addImages(venues);
    }

    /**
     * Cancels the refresh chain before unloading so no refresh tick runs for a venue that has
     * left; does nothing when no venue is current, which unloadVenue needs since it dereferences
     * the old venue.
     */
    private void stopVenueUpdates() {
        if (currentVenue == null) {
            return;
        }
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
        unloadVenue();
    }

    /**
     * Runs on the main looper once both the view and the venue list are ready. It sets the label
     * language, registers images, and pushes footprints with hidden flags. It then calls the
     * view's camera-idle handler at once instead of waiting for the camera to move, marks the
     * presenter initialized and releases queued callbacks.
     */
    private void onVenuesReady() {
        mapView.setVenuesLanguage(language);

        setVenues(venues);
        applyHiddenVenues(venueFeatures, hiddenVenueIds);
        mapView.cameraIdleListener.onCameraIdle();

        initialized = true;
        Telemetry.getInstance().track(new MapStartEvent());
        // runPendingActions posts again, so the queued callbacks run on a later main-loop turn,
        // after initialized is already true.
        runPendingActions(pendingCallbacks);
    }

    /**
     * Sets is-hidden on each footprint to whether its _id is a key of hiddenVenueIds, then pushes
     * the whole collection. Example: hidden keys {"v1"} give v1 true and every other footprint
     * false. A collection with a null feature list returns without updating the view.
     */
    private void applyHiddenVenues(FeatureCollection venueFeatures, Map<String, Boolean> hiddenVenueIds) {
        if (venueFeatures.features() == null) {
            return;
        }

        for (int i = 0; i < venueFeatures.features().size(); i++) {
            Feature feature = venueFeatures.features().get(i);
            feature.addBooleanProperty("is-hidden", hiddenVenueIds.containsKey(feature.getStringProperty("_id")));
        }
        mapView.setVenueFeatures(venueFeatures);
    }

    /**
     * Puts the raw stored location back on the map, replacing a snapped navigation position;
     * nothing happens before the first location.
     */
    private void showUserLocation() {
        if (userLocation != null) {
            mapView.notifyLocation(userLocation);
        }
    }


    /**
     * Clears currentVenue and its content first, so getVenue, getFloor and getUniverse already
     * return null inside the listener calls below. It then shows the venue's footprint again and
     * clears the view. Listeners get a null floor, an empty floor list, an empty universe list and
     * finally the exit, in that order. currentVenue must be non-null on entry.
     */
    private void unloadVenue() {
        FloorState oldVenue = currentVenue;
        currentVenue = null;
        contentFeatures = null;
        contents = null;

        hiddenVenueIds.remove(oldVenue.getVenue().getId());
        applyHiddenVenues(venueFeatures, hiddenVenueIds);

        resetView();

        notifyFloorChanged((Floor) null);
        notifyFloorListChanged(new ArrayList<Floor>());
        notifyUniversesLoaded(new ArrayList<Universe>());
        notifyVenueUnloaded(oldVenue.getVenue());
    }

    /**
     * Clears both venue content and place markers from the view.
     */
    private void resetView() {
        mapView.clearVenues();
        mapView.clearPlaces();
    }

    /**
     * Called from the venue-list callback; if the view is already up it posts onVenuesReady,
     * otherwise onViewReady will.
     */
    private void onVenuesFetched() {
        venuesFetched = true;
        if (viewReady) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onVenuesReady();
                }
            });
        }
    }

    /**
     * Rebuilds the three overlay layers from the stored lists, keeping features with no floor
     * property or with a floor matching the current one. Example: on floor 1, markers on floors 1
     * and 2 plus one without a floor leave the floor-1 marker and the floorless one. The stored
     * lists are not changed, so each floor change can filter them again.
     */
    private void refreshFeatures() {
        List<Feature> data = new ArrayList<>();
        for (Feature feature : directionMarkerFeatures) {
            if (!feature.hasNonNullValueForProperty("floor") || Floor.isSameFloor(feature.getNumberProperty("floor").doubleValue(), getCurrentFloor())) {
                data.add(feature);
            }
        }

        List<Feature> places = new ArrayList<>();
        for (Feature feature : placeFeatures) {
            if (!feature.hasNonNullValueForProperty("floor") || Floor.isSameFloor(feature.getNumberProperty("floor").doubleValue(), getCurrentFloor())) {
                places.add(feature);
            }
        }

        List<Feature> selection = new ArrayList<>();
        if (selectionFeatures != null) {
            for (Feature feature : selectionFeatures) {
                if (!feature.hasNonNullValueForProperty("floor") || Floor.isSameFloor(feature.getNumberProperty("floor").doubleValue(), getCurrentFloor())) {
                    selection.add(feature);
                }
            }
        }

        mapView.setDirectionMarkerFeatures(data);
        mapView.setMarkerFeatures(places);
        mapView.setSelectionFeatures(selection);
    }

    /**
     * Sends any buffered telemetry events.
     */
    void stopTracking() {
        Telemetry.getInstance().flush();
    }

    /**
     * Cancels only the periodic refresh; runnables already posted to the main looper still run.
     */
    void onDestroy() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
    }

    /**
     * Adapter that fetchMapConfig bridges to MapOptionsResolver.resolve through a method
     * reference.
     */
    private interface OptionsCallback<T> {
        void onResult(T result);
    }

    /**
     * Counterpart of onVenuesFetched: whichever of the two arrives second posts onVenuesReady.
     */
    void onViewReady() {
        viewReady = true;
        if (venuesFetched) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onVenuesReady();
                }
            });

        }
    }

    /**
     * Periodic metadata and content refresh. The result is posted to the main thread and dropped
     * if the venue was unloaded or another venue entered in between. Errors are only logged and
     * the shown content is kept.
     */
    private void refreshVenue(final Venue venue) {
        // Uses the flag pair (false, true), the same pair as the refreshVenues metadata requests,
        // whereas fetchVenue uses (true, false).
        venueApi.getVenueData(venue.getId(), false, true, new ApiCallback<VenueData>() {
            @Override
            public void onSuccess(final VenueData venueData) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Compares by id rather than instance, so a refresh still applies to the
                        // current venue even if its FloorState was rebuilt meanwhile.
                        if (currentVenue == null || !currentVenue.getVenue().getId().equals(venue.getId())) {
                            return;
                        }

                        if (venueData != null) {
                            applyVenueMetadata(currentVenue, venueData);
                        }
                        // Content is reloaded after the metadata step even when the metadata
                        // result was null.
                        reloadVenueContent(currentVenue);
                    }
                });
            }
            @Override
            public void onError(Throwable error) {
                Log.e("io.pellatro.map", "Error updating venue " + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
            }
        });
    }

    /**
     * Emits a view-start event for the current venue; with no venue nothing is tracked.
     */
    void trackVenueViewStart() {
        if (getVenue() != null) {
            Telemetry.getInstance().track(new VenueViewStartEvent(getVenue().getId()));
        }
    }

    /**
     * Cancels any earlier chain so at most one refresh cycle exists, then refreshes once
     * immediately and again every settings.getTimeoutMs() milliseconds. Example: a value of 30000
     * gives refreshes now, after 30 s, after 60 s, and so on, until stopVenueUpdates or onDestroy
     * removes the task. Each tick re-posts the same runnable, which keeps refreshTask pointing at
     * the live chain.
     */
    private void scheduleRefresh(final Venue venue) {
        if (handler != null) {
            if (refreshTask != null) {
                handler.removeCallbacks(refreshTask);
                refreshTask = null;
            }
        }
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshVenue(venue);
                handler.postDelayed(this, settings.getTimeoutMs());
            }
        };
        handler.postDelayed(refreshTask, settings.getTimeoutMs());
        refreshVenue(venue);
    }

    /**
     * Sent whenever a venue's direction modes are loaded or refreshed, including for venues that
     * are not current.
     */
    private void notifyDirectionModesChanged(List<DirectionMode> modes) {
        for (MapController.OnDirectionModesChangeListener listener : directionModeListeners) {
            listener.onDirectionModesChange(modes);
        }
    }

    /**
     * Callers pass the venue's supported languages as the tag list.
     */
    private void notifyVenueTagsChanged(List<String> tags) {
        for (MapController.OnVenueTagsChangeListener listener : tagListeners) {
            listener.onVenueTagsChange(tags);
        }
    }

    /**
     * Sends onVenueWillEnter before content loads; onVenueEnter comes later from
     * notifyVenueSelected, or an exit if the selection is overtaken.
     */
    private void notifyVenueLoaded(Venue venue) {
        for (MapController.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueWillEnter(venue);
        }
    }

    private void notifyLanguageChanged(String language) {
        for (MapController.OnLanguageChangeListener listener : languageListeners) {
            listener.onLanguageChange(language);
        }
    }

    private void notifyFloorListChanged(List<Floor> floors) {
        for (MapController.OnFloorsChangeListener listener : floorListListeners) {
            listener.onFloorsChange(floors);
        }
    }

    /**
     * First content load for a newly selected venue, keyed by its venue, universe and floor. On
     * the main looper a null result does nothing and leaves the selection pending. If the
     * selection is still pending, the venue becomes current. Its content is styled and shown, the
     * refresh chain starts, and listeners hear enter, universes, universe, direction modes,
     * floors, floor, tags and language in that order. A selection overtaken by another venue
     * reports an exit instead.
     */
    private void loadVenueContent(final FloorState venueData) {
        final String venueId = venueData.getVenue().getId();
        final String universeId = venueData.getUniverse().getId();
        final Double floorNumber = venueData.getFloor().getNumber();
        venueApi.getVenueContent(venueId, universeId, floorNumber, true, false, new ApiCallback<VenueContent>() {
            @Override
            public void onSuccess(final VenueContent venueContent) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (venueContent == null) {
                            return;
                        }

                        // The venue id is compared, not the instance, so only the most recent
                        // selection can become current.
                        if (pendingVenueId != null && pendingVenueId.equals(venueData.getVenue().getId())) {
                            pendingVenueId = null;
                            currentVenue = venueData;

                            contents = new ArrayList<>();
                            for (Layer2 content : venueContent.getItems()) {
                                // Only GeoJSON layers get a style, looked up by their source URL
                                // in the venue's style sheets; other layer types are added
                                // unchanged.
                                if (content.getType().equals("GeoJSON")) {
                                    content.setStyle(currentVenue.getLayerStyle(content.getSourceUrl()));
                                }
                                contents.add(content);
                            }
                            contentFeatures = venueContent.getFeatureCollection();
                            // Hiding the current venue's footprint keeps it from drawing over the
                            // venue's own content.
                            hiddenVenueIds.put(currentVenue.getVenue().getId(), true);
                            mapView.setPlacesLanguage(venueData.getLanguage());
                            applyHiddenVenues(venueFeatures, hiddenVenueIds);
                            applyVenueContent(currentVenue.getFloor(), contents, contentFeatures);
                            // The refresh chain starts only after content is shown, and its first
                            // refresh runs at once.
                            scheduleRefresh(currentVenue.getVenue());
                            notifyVenueSelected(venueData.getVenue());
                            notifyUniversesLoaded(venueData.getUniverses());
                            notifyUniverseSelected(venueData.getUniverse());
                            notifyDirectionModesChanged(venueData.getDirectionModes());
                            notifyFloorListChanged(venueData.getFloors());
                            notifyFloorChanged(venueData.getFloor());
                            notifyVenueTagsChanged(venueData.getVenue().getSupportedLanguages());
                            notifyLanguageChanged(venueData.getLanguage());
                            return;
                        }
                        // Pairs the earlier will-enter with an exit so listeners never wait on a
                        // venue that will not become current.
                        notifyVenueUnloaded(venueData.getVenue());
                    }
                });
            }
            @Override
            public void onError(final Throwable error) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
                // On error the venue still becomes current so universe and floor switching stay
                // possible. It shows no content, and its floor is cleared after listeners are told
                // the floor is null. As on success, a superseded selection reports an exit instead.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingVenueId == null || !pendingVenueId.equals(venueData.getVenue().getId())) {
                            notifyVenueUnloaded(venueData.getVenue());
                            return;
                        }
                        pendingVenueId = null;
                        currentVenue = venueData;
                        hiddenVenueIds.put(currentVenue.getVenue().getId(), true);
                        mapView.setPlacesLanguage(venueData.getLanguage());
                        applyHiddenVenues(venueFeatures, hiddenVenueIds);

                        // A null error is replaced by a new Throwable so listeners always receive
                        // a non-null cause.
                        notifyVenueError(venueData.getVenue(), error == null ? new Throwable("Unresolved error") : error);
                        notifyUniversesLoaded(venueData.getUniverses());
                        notifyUniverseSelected(venueData.getUniverse());
                        notifyDirectionModesChanged(venueData.getDirectionModes());
                        notifyFloorListChanged(venueData.getFloors());
                        notifyFloorChanged((Floor) null);
                        venueData.selectFloor((Double) null);
                        notifyVenueTagsChanged(venueData.getVenue().getSupportedLanguages());
                        notifyLanguageChanged(venueData.getLanguage());
                    }
                });
            }
        });
    }

    /**
     * Sends onUniverseWillChange before the universe's content is requested.
     */
    private void notifyUniverseLoaded(Universe universe) {
        for (MapController.OnUniverseChangeListener listener : universeListeners) {
            listener.onUniverseWillChange(universe);
        }
    }

    /**
     * Refresh path: replaces content in place without resetView and without notifying listeners. A
     * null result returns before anything is posted, a result for a venue that is no longer
     * current is dropped, and errors leave the old content on screen.
     */
    private void reloadVenueContent(final FloorState venueData) {
        final String venueId = venueData.getVenue().getId();
        final String universeId = venueData.getUniverse().getId();
        final Double floorNumber = venueData.getFloor().getNumber();
        venueApi.getVenueContent(venueId, universeId, floorNumber, false, true, new ApiCallback<VenueContent>() {
            @Override
            public void onSuccess(final VenueContent venueContent) {
                if (venueContent == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Identity check: the result is dropped if the venue was unloaded
                        // (currentVenue null) or another FloorState became current.
                        if (currentVenue != venueData) {
                            return;
                        }
                        currentVenue = venueData;
                        contents = new ArrayList<>();
                        for (Layer2 content : venueContent.getItems()) {
                            if (content.getType().equals("GeoJSON")) {
                                content.setStyle(currentVenue.getLayerStyle(content.getSourceUrl()));
                            }
                            contents.add(content);
                        }
                        contentFeatures = venueContent.getFeatureCollection();
                        applyVenueContent(currentVenue.getFloor(), contents, contentFeatures);
                    }
                });
            }
            @Override
            public void onError(Throwable error) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
            }
        });
    }

    /**
     * Loads content after selectUniverseForVenue switched universes on the current venue. Unlike
     * the refresh path it clears the view first and then tells listeners about the universe,
     * direction modes, floor list and floor. On failure the venue stays current in the new
     * universe with no floor selected and empty content shown.
     */
    private void reloadUniverseContent(final FloorState venueData) {
        final String venueId = venueData.getVenue().getId();
        final String universeId = venueData.getUniverse().getId();
        final Double floorNumber = venueData.getFloor().getNumber();
        venueApi.getVenueContent(venueId, universeId, floorNumber, true, false, new ApiCallback<VenueContent>() {
            @Override
            public void onSuccess(final VenueContent venueContent) {
                if (venueContent == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentVenue != venueData) {
                            return;
                        }
                        currentVenue = venueData;
                        // Clearing before applying keeps content and markers of the previous
                        // universe off the map.
                        resetView();
                        contents = new ArrayList<>();
                        for (Layer2 content : venueContent.getItems()) {
                            if (content.getType().equals("GeoJSON")) {
                                content.setStyle(currentVenue.getLayerStyle(content.getSourceUrl()));
                            }
                            contents.add(content);
                        }
                        contentFeatures = venueContent.getFeatureCollection();
                        applyVenueContent(currentVenue.getFloor(), contents, contentFeatures);
                        notifyUniverseSelected(currentVenue.getUniverse());
                        notifyDirectionModesChanged(venueData.getDirectionModes());
                        notifyFloorListChanged(venueData.getFloors());
                        notifyFloorChanged(venueData.getFloor());
                    }
                });
            }
            @Override
            public void onError(final Throwable error) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The failed universe is reported, then listeners are re-sent the universe
                        // the venue now holds.
                        notifyUniverseError(venueData.getUniverse(), error == null ? new Throwable("Unresolved error") : error);
                        notifyUniverseSelected(currentVenue.getUniverse());
                        notifyDirectionModesChanged(venueData.getDirectionModes());
                        notifyFloorListChanged(venueData.getFloors());
                        notifyFloorChanged((Floor) null);
                        currentVenue.selectFloor((Double) null);
                        // Empty content replaces whatever the previous universe had drawn.
                        applyContent(new ArrayList<Layer2>(), FeatureCollection.fromFeatures(new ArrayList<Feature>()));
                    }
                });
            }
        });
    }

    /**
     * A labelRes of 0 means the label is a literal string, so nonLocalizedLabel is used; otherwise
     * the label resource is resolved, and the result names the app for telemetry.
     */
    private String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int labelRes = applicationInfo.labelRes;
        return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(labelRes);
    }

    /**
     * Walks the queue on the main looper, calling each non-null callback with this presenter and
     * removing every entry, null or not, so each runs at most once and the list ends empty.
     */
    private void runPendingActions(final List<PellatroView.FeatureSelectListener> callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Iterator<PellatroView.FeatureSelectListener> iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    PellatroView.FeatureSelectListener callback = iterator.next();
                    if (callback != null) {
                        callback.onFeatureSelected(MapPresenter.this);
                    }
                    iterator.remove();
                }
            }
        });
    }

    private void notifyUniversesLoaded(List<Universe> universes) {
        for (MapController.OnUniverseChangeListener listener : universeListeners) {
            listener.onUniversesChange(universes);
        }
    }

    /**
     * Empties the selection pair and redraws; markers and routes stay.
     */
    @Override
    public void clearSelection() {
        selectionFeatures.clear();
        refreshFeatures();
    }

    /**
     * Emits a view-end event for the current venue; with no venue nothing is tracked.
     */
    void trackVenueViewEnd() {
        if (getVenue() != null) {
            Telemetry.getInstance().track(new VenueViewEndEvent(getVenue().getId()));
        }
    }

    /**
     * Loads content after applyFloor moved the current venue to a new floor. A result arriving
     * after the venue stopped being current is dropped; otherwise content is replaced and the new
     * floor announced. On failure listeners get a floor error for the requested floor, the floor
     * selection is cleared and empty content is drawn.
     */
    private void loadFloorContent(final FloorState venueData) {
        final String venueId = venueData.getVenue().getId();
        final String universeId = venueData.getUniverse().getId();
        final Double floorNumber = venueData.getFloor().getNumber();
        venueApi.getVenueContent(venueId, universeId, floorNumber, true, false, new ApiCallback<VenueContent>() {
            @Override
            public void onSuccess(final VenueContent venueContent) {
                if (venueContent == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentVenue != venueData) {
                            return;
                        }
                        currentVenue = venueData;
                        contents = new ArrayList<>();
                        for (Layer2 content : venueContent.getItems()) {
                            if (content.getType().equals("GeoJSON")) {
                                content.setStyle(currentVenue.getLayerStyle(content.getSourceUrl()));
                            }
                            contents.add(content);
                        }
                        contentFeatures = venueContent.getFeatureCollection();
                        applyVenueContent(currentVenue.getFloor(), contents, contentFeatures);
                        notifyFloorChanged(venueData.getFloor());
                    }
                });
            }
            @Override
            public void onError(final Throwable error) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFloorError(venueData.getFloor(), error == null ? new Throwable("Unresolved error") : error);
                        // Clearing the selection after the error leaves the venue with no floor,
                        // matching the empty content drawn next.
                        venueData.selectFloor((Double) null);
                        applyContent(new ArrayList<Layer2>(), FeatureCollection.fromFeatures(new ArrayList<Feature>()));
                    }
                });
            }
        });
    }

    /**
     * Removes user markers only; direction markers and the selection are kept.
     */
    @Override
    public void removeMarkers() {
        placeFeatures.clear();
        placesById.clear();
        refreshFeatures();
    }

    /**
     * Called after floor content is applied. It re-filters overlays, marks the user location
     * active or inactive for the new floor, redraws route and navigation segments for it, and then
     * tells floor listeners.
     */
    private void refreshFloorDisplay(Floor floor) {
        refreshFeatures();
        updateUserLocationDisplay(userLocation, getCurrentFloor() != null ? getCurrentFloor().getNumber() : null);
        showRouteForFloor(route, routeOptions, floor != null ? floor.getNumber() : null);
        showNavigationPaths(navigationRoute, floor != null ? floor.getNumber() : null);
        notifyFloorChanged(floor);
    }

    /**
     * Passes true so the navigation callback hears onNavigationStopped and is dropped.
     */
    @Override
    public void stopNavigation() {
        finishNavigation(true);
    }

    /**
     * Sends onVenueEnter and starts the telemetry view for the venue; called only once a venue has
     * become current.
     */
    private void notifyVenueSelected(Venue venue) {
        for (MapController.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnter(venue);
        }

        Telemetry.getInstance().track(new VenueViewStartEvent(venue.getId()));
    }

    /**
     * Clears direction markers, both the features and the marker list, along with the drawn path
     * and the stored route; user markers and selection stay.
     */
    @Override
    public void removeDirection() {
        directionMarkerFeatures.clear();
        places.clear();
        mapView.clearDirectionPath();
        route = null;
        routeOptions = null;
        refreshFeatures();
    }

    private void notifyUniverseSelected(Universe universe) {
        for (MapController.OnUniverseChangeListener listener : universeListeners) {
            listener.onUniverseChange(universe);
        }
    }

    /**
     * applyFloor passes the floor being left, not the target.
     */
    private void notifyFloorWillChange(Floor floor) {
        for (MapController.OnFloorChangeListener listener : floorListeners) {
            listener.onFloorWillChange(floor);
        }
    }

    /**
     * Looks the id up in three places. Direction markers come first: a TimedStep moves to its
     * target floor, any other direction marker does nothing. User markers come next, posting a
     * click to marker listeners. Anything else is treated as a content feature and reported
     * through showFeatures as a click. Example: the id of a floor-change label whose target is
     * floor 2 calls applyFloor(2, true), which also turns follow mode off.
     */
    void selectPlaceById(String id) {
        for (MapMarker marker : places) {
            if (marker.getId().equals(id)) {
                if (marker instanceof TimedStep) {
                    applyFloor(((TimedStep) marker).getTargetFloor(), true);
                }
                return;
            }
        }
        final MapMarker marker = placesById.get(id);
        if (marker != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (MapController.OnMarkerClickListener listener : markerClickListeners) {
                        listener.onMarkerClick(marker);
                    }
                }
            });
        } else {
            List<Feature> features = new ArrayList<>();
            // findFeatureById prefers a polygon feature over a point with the same id.
            Feature feature = findFeatureById(id);
            features.add(feature);
            showFeatures(createLocation(feature), features, false);
        }
    }

    /**
     * Stores the marker by id and its feature for drawing; a repeated id replaces the map entry
     * but adds a second feature.
     */
    private void registerPlace(MapMarker place) {
        placesById.put(place.getId(), place);
        Feature marker = createPlaceFeature(place);
        placeFeatures.add(marker);
    }

    /**
     * Keeps routes with no floor or with a floor equal to the given one. Example: route floors [0,
     * null, 1] with floor 1 keep the second and third. With a null floor only floorless routes
     * pass, since a non-null floor never equals null.
     */
    private void filterRouteForFloor(Direction direction, DirectionOptions options, Double floor) {
        List<Route> routes = new ArrayList<>();
        for (Route route : direction.getRoutes()) {
            if (route.getFloor() != null && !route.getFloor().equals(floor)) {
                continue;
            }
            routes.add(route);
        }
        showRouteSegments(routes, options);
    }

    /**
     * Resolves options, stores their language (only when non-null), floor and universe as pending
     * values, and then requests the venue list. The caller's callback fires as soon as that
     * request is started, not when venues arrive.
     */
    private void loadMapConfig(final CacheAwareVenueApi venueApi, PellatroApi apiService, MapOptions options, final MapOptionsResolver.ResolveCallback callback) {
        final ApiCallback<VenueFeatures> venueCallback = new ApiCallback<VenueFeatures>() {
            @Override
            public void onSuccess(final VenueFeatures result) {
                 // Stored on the callback's thread; onVenuesFetched posts the view work to the
                 // main looper.
                 venueFeatures = result.getFeatureCollection();
                 venues = result.getFeatures();
                 onVenuesFetched();
            }
            @Override
            public void onError(final Throwable error) {
               // On failure onVenuesReady never runs, so initialized stays false and queued
               // callbacks remain queued.
               mapView.notifyLoadingFailed("Error fetching venues: " + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
            }
        };

        fetchMapConfig(options, apiService, new OptionsCallback<MapOptionsResolver>() {
            @Override
            public void onResult(MapOptionsResolver result) {
                mapConfig = result;
                if (result.language != null) {
                    language = result.language;
                }
                pendingFloor = result.floor;
                universe = result.universe;

                venueApi.getVenues(result.contentFilter, true, false, venueCallback);

                callback.onResolved(result);
            }
        });
    }

    /**
     * Turns off the location display only; the provider listener stays registered.
     */
    @Override
    public void disableUserLocation() {
        mapView.disableLocation();
    }

    /**
     * Runs for each location during navigation. The location is snapped to the route and the
     * remaining distance, time and offset are computed. Without a navigation callback nothing else
     * happens. A false return redraws the navigation paths and shows the snapped position. A true
     * return shows the raw position and requests fresh directions to the same destination, passing
     * clearPending false so the callback is kept and not told navigation stopped.
     */
    private void onLocationUpdated(IndoorLocation location) {
        IndoorLocation projected = NavigationSnapper.snapLocation(navigationRoute, location);
        Point3D state = computeNavigationState(navigationRoute, location, projected);
        if (navigationCallback == null) {
            return;
        }
        if (!navigationCallback.onPositionChanged(state)) {
            showNavigationPaths(navigationRoute, getCurrentFloor() != null ? getCurrentFloor().getNumber() : null);
            mapView.notifyLocation(projected);
        } else {
            showUserLocation();
            try {
                startNavigationRoute(navigationRoute.destination, navigationRoute.directionMode, navigationRoute.options, navigationCallback, false);
            } catch (NavigationException e) {
                // A NavigationException from the new request, for example when the user location
                // has no floor, is only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Bridges MapOptionsResolver's callback to the private OptionsCallback.
     */
    private void fetchMapConfig(MapOptions options, PellatroApi apiService, final OptionsCallback<MapOptionsResolver> callback) {
        MapOptionsResolver.resolve(options, apiService, context, callback::onResult);
    }

    /**
     * Hands footprints, visible bounds, center and zoom to the selector; the chosen id, or null,
     * is posted to the main looper and applied through selectOrClearVenue.
     */
    void selectVenueInView(LatLngFloor center, double zoom, LatLngBounds bounds) {
        featureSelector.select(venueFeatures, bounds, center, Double.valueOf(zoom),
                placeId -> new Handler(Looper.getMainLooper()).post(() -> selectOrClearVenue(placeId)));
    }

    /**
     * Sends onVenueExit and ends the telemetry view; also used for selections that were overtaken
     * and never became current.
     */
    private void notifyVenueUnloaded(Venue venue) {
        for (MapController.OnVenueExitListener listener : venueExitListeners) {
            listener.onVenueExit(venue);
        }

        Telemetry.getInstance().track(new VenueViewEndEvent(venue.getId()));
    }

    /**
     * Sent when a venue became current but its content failed to load.
     */
    private void notifyVenueError(Venue venue, Throwable t) {
        for (MapController.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnterError(venue, t);
        }
    }

    /**
     * Sent for a failed universe content load and for a universe the venue rejected.
     */
    private void notifyUniverseError(Universe universe, Throwable t) {
        for (MapController.OnUniverseChangeListener listener : universeListeners) {
            listener.onUniverseChangeError(universe, t);
        }
    }

    /**
     * A null floor means the venue has none selected or no venue is current.
     */
    private void notifyFloorChanged(Floor floor) {
        for (MapController.OnFloorChangeListener listener : floorListeners) {
            listener.onFloorChange(floor);
        }
    }

    /**
     * Sent for a failed floor content load and for a floor the venue rejected.
     */
    private void notifyFloorError(Floor floor, Throwable t) {
        for (MapController.OnFloorChangeListener listener : floorListeners) {
            listener.onFloorChangeError(floor, t);
        }
    }

    /**
     * Requests metadata with the flag pair (true, false). On success the images are posted for
     * registration, the cached FloorState is reused or built, and the callback runs on the
     * delivering thread. On failure only a log line is written and the callback is not called.
     */
    private void fetchVenue(String id, final VenueCallback callback) {
        venueApi.getVenueData(id, true, false, new ApiCallback<VenueData>() {
            @Override
            public void onSuccess(final VenueData data) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.addImages(data.getFeatures());
                    }
                });
                FloorState venueData = createVenueData(data);
                callback.onVenueLoaded(venueData);
            }
            @Override
            public void onError(Throwable error) {
                Log.e("io.pellatro.map", "Error retrieving venue metadata :" + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
            }
        });
    }

    /**
     * Applies pending choices to a venue about to be entered, in an order where later steps win.
     * The global universe is applied first and cleared only if accepted, then any per-venue
     * universe, which is removed after use. The global language comes next, then the per-venue
     * language. The pending floor follows, cleared only if accepted. Last, in a follow mode with a
     * known user floor, that floor. Example: pendingFloor 3 accepted and the user following on
     * floor 1 leave the venue on floor 1 with pendingFloor null.
     */
    private FloorState applyVenueOverrides(FloorState venueData) {
        if (universe != null && venueData.selectUniverse(universe)) {
            universe = null;
        }
        if (universeOverrides.containsKey(venueData.getVenue().getId())) {
            venueData.selectUniverse(universeOverrides.get(venueData.getVenue().getId()));
            universeOverrides.remove(venueData.getVenue().getId());
        }
        if (language != null) {
            venueData.setLanguage(language);
        }

        if (languageOverrides.containsKey(venueData.getVenue().getId())) {
            venueData.setLanguage(languageOverrides.get(venueData.getVenue().getId()));
        }
        if (pendingFloor != null && venueData.selectFloor(pendingFloor)) {
            pendingFloor = null;
        }

        if (followMode != UserTrackingMode.NONE) {
            if (userLocation != null && userLocation.getFloor() != null) {
                venueData.selectFloor(userLocation.getFloor());
            }
        }
        return venueData;
    }

    /**
     * Draws the layers first and then refreshes everything that depends on the floor.
     */
    private void applyVenueContent(Floor currentFloor, List<Layer2> content, FeatureCollection features) {
        applyContent(content, features);
        refreshFloorDisplay(currentFloor);
    }

    /**
     * Mutates the features in place for promotions and styles before handing them to the view;
     * needs a current venue, whose ids drive the style lookup.
     */
    private void applyContent(List<Layer2> mapContent, FeatureCollection features) {
        applyPromotedPlaces(features, promotedPlaces, promotedIds);
        applyStyles(features, styleOverrides, currentVenue.getIds());
        mapView.setVenueContent(mapContent, features);
    }

    /**
     * Runs on every content push. A feature whose id is in promotedIds gets an order (its index in
     * promotionOrder) and isPromoted. An id that is a promotedPlaces key is noted as already
     * present. Any other feature loses both properties and is removed if it carries was-invisible,
     * which drops synthetic features from an earlier pass. Places not present get synthetic
     * features appended. Example: promotionOrder [a, b] with promotedIds {b} gives feature b order
     * 1.
     */
    private void applyPromotedPlaces(FeatureCollection collection, Map<String, Place> promotedPlaces, Set<String> promotedIds) {
        if (collection.features() == null) {
            return;
        }

        List<String> placesId = new ArrayList<>();
        List<Feature> elementsToRemove = new ArrayList<>();
        for (int i = 0; i < collection.features().size(); i++) {
            Feature feature = collection.features().get(i);
            String placeId = feature.getStringProperty("_id");

            if (promotedIds.contains(placeId)) {
                feature.addNumberProperty(MapStyleDefaults.customLayerId("order"), promotionOrder.indexOf(placeId));
                feature.addBooleanProperty("isPromoted", true);
            } else if (promotedPlaces.containsKey(placeId)) {
                placesId.add(placeId);
            } else {
                if (feature.getProperty("was-invisible") != null) {
                    elementsToRemove.add(feature);
                }
                feature.removeProperty(MapStyleDefaults.customLayerId("order"));
                feature.removeProperty("isPromoted");
            }
        }

        // Removal waits until the index loop ends so indices are not shifted mid-scan.
        for (Feature feature : elementsToRemove) {
            collection.features().remove(feature);
        }

        for (String id : promotedPlaces.keySet()) {
            if (placesId.contains(id)) {
                continue;
            }
            List<Feature> features = createPromotedFeatures(promotedPlaces.get(id));
            collection.features().addAll(features);
        }
    }

    /**
     * Builds a point feature at the place's location, plus a feature sharing the same properties
     * when the place geometry is a Polygon, so findFeatureById can prefer the polygon. Titles and
     * subtitles get one property per translation, keyed "title_" or "subtitle_" plus the language
     * code. The was-invisible flag marks both for removal on the next applyPromotedPlaces pass. A
     * null place yields an empty list.
     */
    private List<Feature> createPromotedFeatures(Place place) {
        if (place == null) {
            return new ArrayList<>();
        }

        List<Feature> features = new ArrayList<>();
        JsonObject properties = new JsonObject();
        for (Translation translation : place.getTranslations()) {
            properties.addProperty("title_" + translation.getLanguage(), translation.getTitle());
            properties.addProperty("subtitle_" + translation.getLanguage(), translation.getSubtitle());
        }
        properties.addProperty("_id", place.getId());
        properties.addProperty("icon-url", place.getIcon());
        properties.addProperty("is-clickable", place.getSearchable());
        properties.addProperty("order", promotionOrder.indexOf(place.getId()));
        properties.addProperty("fill-color", place.getWebsite());
        properties.addProperty("fill-opacity", place.getLatitude());
        properties.addProperty("stroke-color", place.getShareLink());
        properties.addProperty("stroke-opacity", place.getLongitude());
        properties.addProperty("stroke-width", place.getCapacity());
        properties.addProperty("was-invisible", true);
        properties.addProperty("isPromoted", true);
        properties.addProperty("object-class", "place");
        properties.addProperty("marker-display", place.getPublished());
        properties.addProperty("polygon-display", true);
        properties.addProperty("title-display", true);
        // default-center is stored as a JSON object parsed from the location's own JSON, the form
        // createLocation and showFeatures read back.
        properties.add("default-center", new JsonParser().parse(place.getLocation().toJSONString()).getAsJsonObject());
        properties.addProperty("floor", place.getAccuracy());

        Feature feature = Feature.fromGeometry(Point.fromLngLat(place.getLocation().getLongitude(), place.getLocation().getLatitude()), properties);
        features.add(feature);
        if (place.toGeometry() instanceof Polygon) {
            feature = Feature.fromGeometry(place.toGeometry(), properties);
            features.add(feature);
        }
        return features;
    }

    /**
     * Looks a style up by the feature's _id first. Failing that, each tag is joined with each
     * external id as "tag>>externalId", and the last key found in the overrides wins, since the
     * loops do not stop on a match. Example: tags [t1], externalIds ["x", "y"] and an override for
     * "t1>>y" apply that style. Features with no match have their custom style properties removed,
     * so styles from earlier passes do not linger.
     */
    private void applyStyles(FeatureCollection venueFeatures, Map<String, Style> overrides, List<String> tags) {
        if (venueFeatures.features() == null) {
            return;
        }

        for (int i = 0; i < venueFeatures.features().size(); i++) {
            Feature feature = venueFeatures.features().get(i);
            String placeId = feature.getStringProperty("_id");
            Style placeStyle = overrides.get(placeId);

            if (feature.getProperty("externalIds") != null) {
                JsonArray externalIds = feature.getProperty("externalIds").getAsJsonArray();
                if (placeStyle == null) {
                    for (String tag : tags) {
                        for (int t = 0; t < externalIds.size(); t++) {
                            String externalId = tag + ">>" + externalIds.get(t).getAsString();

                            if (overrides.containsKey(externalId)) {
                                placeStyle = overrides.get(externalId);
                            }
                        }
                    }
                }
            }

            if (placeStyle != null) {
                applyStyle(feature, placeStyle);
            } else {
                clearStyle(feature);
            }
        }
    }

    /**
     * Writes every style value under its customLayerId key; clearStyle removes exactly these ten
     * keys, so the two lists must change together.
     */
    private void applyStyle(Feature feature, Style style) {
        feature.addStringProperty(MapStyleDefaults.customLayerId("icon-url"), style.getIconName());
        feature.addStringProperty(MapStyleDefaults.customLayerId("fill-color"), style.getFillColor());
        feature.addNumberProperty(MapStyleDefaults.customLayerId("fill-opacity"), style.getFillOpacity());
        feature.addNumberProperty(MapStyleDefaults.customLayerId("stroke-opacity"), style.getStrokeOpacity());
        feature.addNumberProperty(MapStyleDefaults.customLayerId("stroke-width"), style.getStrokeWidth());
        feature.addStringProperty(MapStyleDefaults.customLayerId("stroke-color"), style.getStrokeColor());
        feature.addBooleanProperty(MapStyleDefaults.customLayerId("marker-display"), style.getMarkerDisplay());
        feature.addBooleanProperty(MapStyleDefaults.customLayerId("polygon-display"), style.getShapeDisplay());
        feature.addBooleanProperty(MapStyleDefaults.customLayerId("title-display"), style.getTitleDisplay());
        feature.addStringProperty(MapStyleDefaults.customLayerId("title_"), style.getTitle());
    }

    /**
     * Removes every key that applyStyle writes, returning the feature to its default look.
     */
    private void clearStyle(Feature feature) {
        feature.removeProperty(MapStyleDefaults.customLayerId("icon-url"));
        feature.removeProperty(MapStyleDefaults.customLayerId("fill-color"));
        feature.removeProperty(MapStyleDefaults.customLayerId("fill-opacity"));
        feature.removeProperty(MapStyleDefaults.customLayerId("marker-display"));
        feature.removeProperty(MapStyleDefaults.customLayerId("polygon-display"));
        feature.removeProperty(MapStyleDefaults.customLayerId("title-display"));
        feature.removeProperty(MapStyleDefaults.customLayerId("stroke-opacity"));
        feature.removeProperty(MapStyleDefaults.customLayerId("stroke-width"));
        feature.removeProperty(MapStyleDefaults.customLayerId("stroke-color"));
        feature.removeProperty(MapStyleDefaults.customLayerId("title_"));
    }

    /**
     * Returns the cached FloorState when one exists, ignoring the new payload's lists (refresh
     * paths update those through applyVenueMetadata). On first sight it pairs every organization
     * external id with every venue type. Example: ids [o1] with types [t1, t2] give "o1>>t1" and
     * "o1>>t2"; a null list on either side gives no pairs.
     */
    private FloorState createVenueData(VenueData payload) {
        FloorState data = venueDataById.get(payload.getVenue().getId());
        if (data == null) {

            List<String> mappedTags = new ArrayList<>();
            List<String> tags = payload.getOrganizationExternalIds();
            List<String> types = payload.getVenue().getTypes();
            if (tags != null && types != null) {
                for (String tag : tags) {
                    for (String type : types) {
                        mappedTags.add(tag + ">>" + type);
                    }
                }
            }

            data = new FloorState(payload.getVenue(), payload.getUniverses(), payload.getFloorsByUniverse(), payload.getStyleSheets(), payload.getDirectionModes(), mappedTags);
            venueDataById.put(payload.getVenue().getId(), data);
        }
        return data;
    }

    /**
     * Returns null for venues not yet loaded or dropped by refreshVenues(true).
     */
    private FloorState getVenueData(String id) {
        return venueDataById.get(id);
    }

    /**
     * Reports a tap on empty map: the RouteStep carries only the location and index 0. Place taps
     * use index 1 with a place preview and venue taps index 2 with a venue preview. A true clicked
     * value goes to long-click listeners, false to click listeners, after a post to the main
     * looper.
     */
    void dispatchCameraEvent(LatLngFloor location, final boolean clicked) {
        RouteStep.Builder builder = new RouteStep.Builder();
        builder.setFloor(location);
        builder.setIndex(0);
        final RouteStep data = builder.build();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (clicked) {
                    for (MapController.OnLongClickListener listener : longClickListeners) {
                        listener.onLongClick(data);
                    }
                } else {
                    for (MapController.OnClickListener listener : clickListeners) {
                        listener.onClick(data);
                    }
                }
            }
        });
    }

    /**
     * Reports a tap on a venue footprint, building a venue preview from the feature's own
     * properties. The title falls back from the current language key to the plain title. The
     * feature must carry default-center and the default zoom, floor, bearing and pitch. Negative
     * bearings are shifted by 360, so -90 becomes 270. Listeners run synchronously on the caller's
     * thread.
     */
    void dispatchFeatureEvent(LatLngFloor location, Feature feature, boolean clicked) {

        String titleKey = "title_" + getLanguage();
        String title = feature.getStringProperty(titleKey);
        if (title == null) {
            title = feature.getStringProperty("title");
        }

        String id = feature.getStringProperty("_id");
        String anchor = feature.getStringProperty("icon-url");
        JsonObject latlng = feature.getProperty("default-center").getAsJsonObject();
        double lat = latlng.get("latitude").getAsDouble();
        double lng = latlng.get("longitude").getAsDouble();
        LatLng latLng = new LatLng(lat, lng);
        Double zoom = feature.getNumberProperty("default-zoom").doubleValue();
        Double floor = feature.getNumberProperty("default-floor").doubleValue();
        Double bearing = feature.getNumberProperty("default-bearing").doubleValue();
        if (bearing < 0) {
            bearing += 360;
        }
        Double pitch = feature.getNumberProperty("default-pitch").doubleValue();

        LocationInfo venuePreview = new LocationInfo(id, title, anchor, latLng, zoom, bearing, floor, pitch, apiService);
        RouteStep.Builder builder = new RouteStep.Builder();
        builder.setFloor(location);
        builder.setIndex(2);
        builder.setVenuePreview(venuePreview);
        RouteStep data = builder.build();
        if (clicked) {
            for (MapController.OnLongClickListener listener : longClickListeners) {
                listener.onLongClick(data);
            }
        } else {
            for (MapController.OnClickListener listener : clickListeners) {
                listener.onClick(data);
            }
        }
    }

    /**
     * Calls the callback at once when the map is initialized, otherwise queues it for
     * runPendingActions.
     */
    void addPlaceCallbackFor(PellatroView.FeatureSelectListener callback) {
        if (initialized) {
            callback.onFeatureSelected(this);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public PellatroApi getApi() {
        return apiService;
    }

    /**
     * Exposes the underlying Mapbox map held by the view.
     */
    @Override
    public com.mapbox.mapboxsdk.maps.MapboxMap getMapboxMap() {
        return mapView.mapboxMap;
    }

    /**
     * Success is reported only after the venue reload triggered by refreshVenues(false)
     * completes.
     */
    @Override
    public void grantAccess(String accessKey, final ResultCallback<Boolean> callback) {
        // Any error from the key check or from the venue refresh reaches the caller's onError.
        apiService.checkAccessKey(accessKey, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                refreshVenues(false, new MapController.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        callback.onSuccess(true);
                    }
                    @Override
                    public void onError(Throwable error) {
                        callback.onError(error);
                    }
                });
            }
            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }


    /**
     * With clearCaches, the current venue is unloaded and the per-venue caches are cleared so every
     * venue is fetched again. Without it, the cached venues keep their state and only their
     * metadata is refreshed.
     */
    @Override
    public void refreshVenues(final boolean clearCaches, final MapController.CompletionCallback callback) {

        // Unloading first cancels the refresh chain and notifies listeners before the caches it
        // reads are cleared.
        if (clearCaches) {
            if (currentVenue != null) {
                stopVenueUpdates();
            }
            featureSelector.clearSelection();
            loadedVenues.clear();
            venueDataById.clear();
        }

        // Relies on mapConfig, so it must not be called before options have resolved.
        venueApi.getVenues(mapConfig.contentFilter, clearCaches, true, new ApiCallback<VenueFeatures>() {
            @Override
            public void onSuccess(final VenueFeatures venueFeatures) {
                // The venue list and footprints are replaced on the main looper; a null result
                // leaves the current ones.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (venueFeatures != null) {
                            MapPresenter.this.venueFeatures = venueFeatures.getFeatureCollection();
                            MapPresenter.this.venues = venueFeatures.getFeatures();
                            MapPresenter.this.setVenues(MapPresenter.this.venues);
                            MapPresenter.this.applyHiddenVenues(MapPresenter.this.venueFeatures, hiddenVenueIds);
                            MapPresenter.this.mapView.cameraIdleListener.onCameraIdle();
                        }
                    }
                });

                // Without clearing, one metadata request goes out per cached venue. The
                // AtomicInteger counts completions arriving from the main looper (success) and the
                // callback thread (error), and completion fires once the count reaches total,
                // however many failed. Example: three cached venues with one failure complete
                // after the third response. After clearing, or with an empty cache, completion is
                // immediate.
                if (!clearCaches && !venueDataById.isEmpty()) {
                    final AtomicInteger i = new AtomicInteger(0);
                    // Captured before the loop so late completions compare against the count of
                    // requests actually sent.
                    final int total = venueDataById.values().size();
                    for (final FloorState venueData : venueDataById.values()) {
                        venueApi.getVenueData(venueData.getVenue().getId(), false, true, new ApiCallback<VenueData>() {
                            @Override
                            public void onSuccess(final VenueData data) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data != null) {
                                            applyVenueMetadata(venueData, data);
                                        }

                                        if (i.incrementAndGet() == total) {
                                            callback.onComplete();
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onError(Throwable error) {
                                Log.e("io.pellatro.map", "Error fetching venue metadat : " + (error != null ? error.getLocalizedMessage() : "Unresolved error"));
                                if (i.incrementAndGet() == total) {
                                    callback.onComplete();
                                }
                            }
                        });
                    }
                } else {
                    callback.onComplete();
                }
            }
            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Registers the venue's images and, for the current venue, re-announces universes or floors
     * only when their count changed. Example: floors 0 to 2 replaced by 0 to 3 notifies, while
     * three different floors would not. The FloorState lists are then replaced, and direction
     * modes are announced for every venue, current or not. The payload must hold a floor list for
     * the current universe's id.
     */
    private void applyVenueMetadata(FloorState venueData, VenueData data) {

         setVenues(data.getFeatures());
         if (currentVenue == venueData) {
             if (venueData.getUniverses().size() != data.getUniverses().size()) {
                 notifyUniversesLoaded(data.getUniverses());
             }
             if (data.getFloorsByUniverse().get(currentVenue.getUniverse().getId()).size() != currentVenue.getFloors().size()) {
                 notifyFloorListChanged(data.getFloorsByUniverse().get(currentVenue.getUniverse().getId()));
             }
         }

        venueData.setUniverses(data.getUniverses());
        venueData.setFloorsByUniverse(data.getFloorsByUniverse());
        venueData.setDirectionModes(data.getDirectionModes());

        notifyDirectionModesChanged(venueData.getDirectionModes());
    }

    @Override
    public Venue getVenue() {
        if (currentVenue != null) {
            return currentVenue.getVenue();
        }
        return null;
    }

    /**
     * Switches floor first when the target differs, which also turns follow mode off, then moves
     * the camera.
     */
    @Override
    public void animateCamera(LatLngFloor location, double distance, int duration) {
        if (!Floor.isSameFloor(location.getFloor(), getCurrentFloor())) {
            applyFloor(location.getFloor(), true);
        }
        mapView.moveCamera(location, distance, duration);
    }

    /**
     * Moves the camera only; the venue is selected later through the camera-idle path.
     */
    @Override
    public void centerOnVenue(Venue venue, int duration) {
        mapView.moveToVenue(venue, duration);
    }

    @Override
    public void centerOnLocation(LocationInfo location, int duration) {
        mapView.moveToPosition(location, duration);
    }

    /**
     * Compares the place's getAccuracy() value with the current floor and switches to it when they
     * differ before moving the camera.
     */
    @Override
    public void centerOnPlace(Place place, int duration) {
        if (!Floor.isSameFloor(place.getAccuracy(), getCurrentFloor())) {
            applyFloor(place.getAccuracy(), true);
        }
        mapView.moveToPlace(place, duration);
    }

    /**
     * User-driven floor change, so follow mode is turned off.
     */
    @Override
    public void setFloor(Double floor) {
        applyFloor(floor, true);
    }

    /**
     * Sorts candidate features by their customLayerId order, then by plain order, with 1000 for
     * features lacking both, and reports the lowest as a place preview. Example: a with custom
     * order 2, b with order 0 and c with neither sort as b, a, c. The list must hold at least one
     * feature. The title and subtitle use the current language with a plain fallback, min-zoom
     * defaults to 18, and external ids are paired with the current venue's tags.
     */
    void showFeatures(LatLngFloor location, List<Feature> features, boolean clicked) {

        Collections.sort(features, new Comparator<Feature>() {
            @Override
            public int compare(Feature a, Feature b) {
                Integer orderA = null;
                if (a.hasNonNullValueForProperty(MapStyleDefaults.customLayerId("order"))) {
                    orderA = a.getNumberProperty(MapStyleDefaults.customLayerId("order")).intValue();
                }
                if (orderA == null && a.hasNonNullValueForProperty("order")) {
                    orderA = a.getNumberProperty("order").intValue();
                }
                Integer orderB = null;
                if (b.hasNonNullValueForProperty(MapStyleDefaults.customLayerId("order"))) {
                    orderB = b.getNumberProperty(MapStyleDefaults.customLayerId("order")).intValue();
                }
                if (orderB == null && b.hasNonNullValueForProperty("order")) {
                    orderB = b.getNumberProperty("order").intValue();
                }

                if (orderA == null) {
                    orderA = 1000;
                }
                if (orderB == null) {
                    orderB = 1000;
                }
                return orderA - orderB;
            }
        });

        Feature feature = features.get(0);
        String id = feature.getStringProperty("_id");

        String titleKey = "title_" + getLanguage();
        String titleLanguage = feature.getStringProperty(titleKey);
        String title = titleLanguage;
        if (title == null) {
            title = feature.getStringProperty("title");
        }

        String subtitleKey = "subtitle_" + getLanguage();
        String subtitleLanguage = feature.getStringProperty(subtitleKey);
        String subtitle = subtitleLanguage;
        if (subtitle == null) {
            subtitle = feature.getStringProperty("subtitle");
        }

        String anchor = feature.getStringProperty("icon-url");
        LatLngFloor location2 = createLocation(feature);
        double minZoom = 18;
        if (feature.hasNonNullValueForProperty("min-zoom")) {
            minZoom = feature.getNumberProperty("min-zoom").doubleValue();
        }

        List<String> externalIds = new ArrayList<>();
        if (feature.getProperty("externalIds") != null) {
            JsonArray externalIdsJson = feature.getProperty("externalIds").getAsJsonArray();
            if (currentVenue != null) {
                for (String tag : currentVenue.getIds()) {
                    for (int i = 0; i < externalIdsJson.size(); i++) {
                        externalIds.add(tag + ">>" + externalIdsJson.get(i).getAsString());
                    }
                }
            }
        }

        RouteStep.Builder builder = new RouteStep.Builder();
        builder.setFloor(location);
        builder.setIndex(1);
        builder.setPlacePreview(new NavigationRoute(id, title, subtitle, anchor, location2, minZoom, apiService, externalIds));
        RouteStep data = builder.build();
        if (clicked) {
            for (MapController.OnLongClickListener listener : longClickListeners) {
                listener.onLongClick(data);
            }
        } else {
            for (MapController.OnClickListener listener : clickListeners) {
                listener.onClick(data);
            }
        }
    }


    /**
     * A venue not yet loaded stores the floor in the map-wide pendingFloor, which the next entered
     * venue takes if valid. For the current venue it changes floor immediately. Another cached
     * venue keeps the choice until it is entered.
     */
    @Override
    public void setFloorForVenue(Double floor, Venue venue) {
        FloorState data = getVenueData(venue.getId());
        if (data == null) {
            pendingFloor = floor;
            return;
        }
        if (data == currentVenue) {
            applyFloor(floor, true);
        } else {
            data.selectFloor(floor);
        }
    }

    /**
     * Null when no venue is current or the current venue has no floor selected.
     */
    public Floor getCurrentFloor() {
        if (currentVenue != null) {
            return currentVenue.getFloor();
        }
        return null;
    }

    @Override
    public Double getFloor() {
        Floor floor = getCurrentFloor();
        if (floor == null) {
            return null;
        }
        return floor.getNumber();
    }

    /**
     * Changes the map-wide language and the footprint labels only; a current venue keeps its own
     * language until it is entered again.
     */
    @Override
    public void setLanguage(String id) {
        language = id;
        mapView.setVenuesLanguage(language);
        applyHiddenVenues(venueFeatures, hiddenVenueIds);
    }

    /**
     * Three cases. An unloaded venue stores an override for its next entry. The current venue
     * switches only if the language differs, updating place labels and listeners. Another cached
     * venue is updated quietly. Both loaded cases also replace the map-wide language.
     */
    @Override
    public void setLanguageForVenue(String language, Venue venue) {
        FloorState data = getVenueData(venue.getId());
        if (data == null) {
            languageOverrides.put(venue.getId(), language);
        } else if (data == currentVenue) {
            if (!language.equals(currentVenue.getLanguage())) {
                this.language = language;
                data.setLanguage(language);
                mapView.setPlacesLanguage(language);
                notifyLanguageChanged(currentVenue.getLanguage());
            }
        } else {
            this.language = language;
            data.setLanguage(language);
        }
    }

    /**
     * The current venue's language wins over the map-wide one.
     */
    @Override
    public String getLanguage() {
        if (currentVenue != null) {
            return currentVenue.getLanguage();
        }
        return language;
    }

    @Override
    public Universe getUniverse() {
        if (currentVenue != null) {
            return currentVenue.getUniverse();
        }
        return null;
    }

    /**
     * Without a current venue the universe is kept for the next venue entered.
     */
    @Override
    public void selectUniverse(Universe universe) {
        if (currentVenue != null) {
            selectUniverseForVenue(universe, currentVenue.getVenue());
        } else {
            this.universe = universe;
        }
    }

    /**
     * An unloaded venue stores an override, and another cached venue is switched quietly. For the
     * current venue an accepted universe sends will-change and reloads content, while a rejected
     * one sends an error.
     */
    @Override
    public void selectUniverseForVenue(Universe universe, Venue venue) {
        FloorState data = getVenueData(venue.getId());
        if (data == null) {
            universeOverrides.put(venue.getId(), universe);
        } else if (data == currentVenue) {
            if (data.selectUniverse(universe)) {
                notifyUniverseLoaded(universe);
                reloadUniverseContent(currentVenue);
            } else {
                notifyUniverseError(universe, new Throwable("Universe is not valid"));
            }
        } else {
            data.selectUniverse(universe);
        }
    }

    /**
     * Reads the center from the default-center object, which the feature must have; the floor
     * stays null when absent.
     */
    private LatLngFloor createLocation(Feature feature) {
        JsonObject latlng = feature.getProperty("default-center").getAsJsonObject();
        double lat = latlng.get("latitude").getAsDouble();
        double lng = latlng.get("longitude").getAsDouble();
        Double floor = null;
        if (feature.hasNonNullValueForProperty("floor")) {
            floor = feature.getNumberProperty("floor").doubleValue();
        }
        return new LatLngFloor(lat, lng, floor);
    }

    /**
     * Does nothing when the venue is already on that number, including leaving follow mode alone.
     * An accepted floor sends will-change with the old floor and loads the new content. A rejected
     * one reports an error with a placeholder Floor. Without a venue the floor becomes
     * pendingFloor. A true animation argument turns follow mode off, which only takes effect once
     * a user location exists.
     */
    private void applyFloor(Double floor, boolean animation) {
        if (currentVenue != null) {
            Floor oldFloor = currentVenue.getFloor();
            if (Floor.isSameNumber(oldFloor, floor)) {
                return;
            }

            if (currentVenue.selectFloor(floor)) {
                notifyFloorWillChange(oldFloor);
                loadFloorContent(currentVenue);
            } else {
                notifyFloorError(new Floor(floor, "Floor Error"), new Throwable("Floor is not valid"));
            }
        } else {
            pendingFloor = floor;
        }
        if (animation) {
            setFollowUserMode(UserTrackingMode.NONE);
        }
    }

    /**
     * Copies the geometry of the content feature with the preview's id, preferring a polygon, and
     * adds a point at the preview center. Both carry the subtitle as the label. They replace the
     * previous selection; an unknown id leaves the selection unchanged.
     */
    @Override
    public void selectPlacePreview(NavigationRoute preview) {
        Feature feature = findFeatureById(preview.getId());
        if (feature == null) {
            return;
        }

        Feature mark = Feature.fromGeometry(feature.geometry());
        mark.addStringProperty("title_", preview.getSubtitle());
        mark.addStringProperty("_id", preview.getId());
        mark.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        mark.addNumberProperty("floor", preview.getDefaultCenter().getFloor());
        Feature marker = Feature.fromGeometry(Point.fromLngLat(preview.getDefaultCenter().getLongitude(), preview.getDefaultCenter().getLatitude()));
        marker.addStringProperty("title_", preview.getSubtitle());
        marker.addStringProperty("_id", preview.getId());
        marker.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        marker.addNumberProperty("floor", preview.getDefaultCenter().getFloor());
        selectionFeatures.clear();
        selectionFeatures.add(mark);
        selectionFeatures.add(marker);
        refreshFeatures();
    }

    /**
     * Same pair as selectPlacePreview but built from the Place itself, titled in the map-wide
     * language rather than the current venue's.
     */
    @Override
    public void selectPlace(Place place) {
        Feature mark = Feature.fromGeometry(place.toGeometry());
        mark.addStringProperty("title_", place.getTranslation(language).getTitle());
        mark.addStringProperty("_id", place.getId());
        mark.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        mark.addNumberProperty("floor", place.getAccuracy());
        Feature marker = Feature.fromGeometry(Point.fromLngLat(place.getLocation().getLongitude(), place.getLocation().getLatitude()));
        marker.addStringProperty("title_", place.getTranslation(language).getTitle());
        marker.addStringProperty("_id", place.getId());
        marker.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        marker.addNumberProperty("floor", place.getAccuracy());
        selectionFeatures.clear();
        selectionFeatures.add(mark);
        selectionFeatures.add(marker);
        refreshFeatures();
    }

    /**
     * Copies the marker's style into properties the marker layer reads. Offsets are written only
     * when they hold exactly two values. The icon scale is converted from dp to pixels with the
     * display density, defaulting to 0.3 dp. Example: a null scale at density 2 gives 0.6.
     */
    public Feature createPlaceFeature(MapMarker place) {
        Feature feature = Feature.fromGeometry(Point.fromLngLat(place.getPosition().getLongitude(), place.getPosition().getLatitude()));
        feature.addStringProperty("_id", place.getId());
        feature.addNumberProperty("floor", place.getPosition().getFloor());
        feature.addStringProperty("title_", place.getStyle().getTitle());
        feature.addStringProperty("marker-title-color", place.getStyle().getTitleColor());
        feature.addStringProperty("marker-anchor", place.getStyle().getTitleAnchor());
        Float[] offset = place.getStyle().getTitleOffset();
        if (offset != null && offset.length == 2) {
            JsonArray array = new JsonArray();
            array.add(offset[0]);
            array.add(offset[1]);
            feature.addProperty("marker-offset", array);
        }
        Float[] iconOffset = place.getStyle().getIconOffset();
        if (iconOffset != null && iconOffset.length == 2) {
            JsonArray array = new JsonArray();
            array.add(iconOffset[0]);
            array.add(iconOffset[1]);
            feature.addProperty("marker-icon-offset", array);
        }
        feature.addNumberProperty("marker-font-size", place.getStyle().getTitleSize());
        feature.addStringProperty("marker-icon-name", place.getStyle().getIconName());
        Float scale = place.getStyle().getIconScale();
        float iconScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f, context.getResources().getDisplayMetrics());
        if (scale != null) {
            iconScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale, context.getResources().getDisplayMetrics());
        }
        feature.addNumberProperty("marker-icon-scale", iconScale);
        feature.addStringProperty("marker-icon-anchor", place.getStyle().getIconAnchor());
        return feature;
    }

    /**
     * Two passes so a polygon wins over a point with the same id, as with promoted places that
     * carry both; the first match of any geometry is the fallback. contentFeatures must already be
     * loaded.
     */
    private Feature findFeatureById(String id) {
        List<Feature> features = contentFeatures.features();
        if (features == null) {
            return null;
        }
        for (Feature feature : features) {
            if (id.equals(feature.getStringProperty("_id"))) {
                if (feature.geometry() instanceof Polygon) {
                    return feature;
                }
            }
        }
        for (Feature feature : features) {
            if (id.equals(feature.getStringProperty("_id"))) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Direction markers live in directionMarkerFeatures and places and are cleared by removeDirection. User
     * markers use placeFeatures and placesById instead.
     */
    private MapMarker addPlace(LatLngFloor location, MarkerStyle style) {
        MapMarker marker = MapMarker.create(location, style);
        Feature feature = createPlaceFeature(marker);
        directionMarkerFeatures.add(feature);
        places.add(marker);

        return marker;
    }

    /**
     * Like addPlace but creates a TimedStep carrying the floor to switch to, which selectPlaceById
     * uses when the label is selected.
     */
    private MapMarker addFloorPlace(LatLngFloor location, MarkerStyle style, Double floor) {
        TimedStep marker = TimedStep.create(location, style, floor);
        Feature feature = createPlaceFeature(marker);
        directionMarkerFeatures.add(feature);
        places.add(marker);

        return marker;
    }

    /**
     * Registers all markers before a single redraw.
     */
    @Override
    public void addMarkers(List<MapMarker> markers) {
        for (MapMarker marker : markers) {
            registerPlace(marker);
        }
        refreshFeatures();
    }

    @Override
    public Direction getDirection() {
        return route;
    }

    /**
     * Passes animation false, so an active navigation is ended when its route is replaced here.
     */
    @Override
    public void startRouteTo(Direction direction, DirectionOptions options) {
        showDirection(direction, options, false);
    }

    /**
     * Replaces any shown route, also ending navigation unless the call comes from navigation
     * itself. The first point and floor of the first route are the start. When isShowStartMarker
     * is set the camera moves there at zoom 18 over 500 ms. A start floor that differs is switched
     * to, and that floor load draws the route. End and start markers and floor-change labels are
     * then added. The route is drawn here when the start floor is null or current. Example: start
     * on floor 2 while viewing floor 1 calls applyFloor(2, true) and the route appears after floor
     * 2 loads.
     */
    private void showDirection(Direction direction, DirectionOptions options, boolean animation) {
        if (route != null) {
            removeDirection();
            if (!animation && navigationRoute != null) {
                finishNavigation(true);
            }
        }

        route = direction;
        routeOptions = options;

        List<Route> routes = direction.getRoutes();
        boolean shouldShowRoute = false;
        Route displayRoute = routes.get(0);
        Double floor = displayRoute.getFloor();
        LatLngFloor initialLocation = new LatLngFloor(displayRoute.getPath().get(0), floor);

        if (options.isShowStartMarker()) {
            mapView.moveCamera(initialLocation, 18.0, 500);
            if (!Floor.isSameFloor(floor, getCurrentFloor())) {
                applyFloor(floor, true);
            } else {
                shouldShowRoute = true;
            }
        } else {
            shouldShowRoute = true;
        }
        if (options.getEndMarker() != null) {
            Route lastRoute = direction.getRoutes().get(direction.getRoutes().size() - 1);
            LatLng location = lastRoute.getPath().get(lastRoute.getPath().size() - 1);
            addPlace(new LatLngFloor(location, lastRoute.getFloor()), options.getEndMarker());
        }
        if (options.getStartMarker() != null) {
            addPlace(initialLocation, options.getStartMarker());
        }

        addRouteSegments(direction);

        refreshFeatures();

        if (floor == null || (Floor.isSameFloor(floor, getCurrentFloor()) && shouldShowRoute)) {
            showRouteForFloor(direction, options, getCurrentFloor() != null ? getCurrentFloor().getNumber() : null);
        }
    }

    private void addRouteSegments(Direction direction) {
        for (Route route : direction.getRoutes()) {
            addSegment(route);
        }
    }

    /**
     * Adds a floor-change label only for a segment that leaves its floor and is not the final one.
     * The label sits at the segment's last point on its own floor, and up is true when the floor
     * number rises. The image id combines target floor, direction and connector type, so equal
     * labels share one image. Example: floor 0.0 to 2.0 gives up true and an id beginning
     * "true-2.0-true-". The text is the target floor's translated title, or the rounded current
     * floor number without details.
     */
    private void addSegment(Route route) {

        if (route.getToFloor() != null && !route.getToFloor().equals(route.getFloor()) && !Boolean.TRUE.equals(route.getIsEnd())) {
            // Both floors are needed to compare them for the direction.
            if (route.getToFloor() != null && route.getFloor() != null) {

                LatLngFloor coordinate = new LatLngFloor(route.getPath().get(route.getPath().size() - 1), route.getFloor());
                boolean up = route.getFloor() < route.getToFloor();

                String templateId = "true-" + route.getToFloor() + "-" + up + "-" + route.getConnectorTypeTo();

                String name = route.getToFloorDetails() != null ? route.getToFloorDetails().findTranslation(getLanguage()).getTitle() : String.valueOf(Math.round(route.getFloor()));
                Bitmap bitmap = LabelBitmapFactory.createLabelBitmap(context, true, name, up, route.getConnectorTypeTo(), mapConfig.color);

                addSegmentLabel(coordinate, templateId, bitmap, route.getToFloor());
            }
        }
    }

    /**
     * Registers the bitmap under the template id and places a marker anchored bottom-left with the
     * shared text offset, carrying the floor the label leads to.
     */
    private void addSegmentLabel(LatLngFloor location, String templateId, Bitmap bitmap, Double floor) {

        mapView.addImage(templateId, bitmap);
        MarkerStyle.Builder builder = new MarkerStyle.Builder();
        builder.setIconName(templateId);
        builder.setIconAnchor("bottom-left");
        builder.setIconOffset(MapStyleDefaults.textOffset);
        addFloorPlace(location, builder.build(), floor);
    }


    /**
     * Without a direction there is nothing to draw.
     */
    private void showRouteForFloor(Direction direction, DirectionOptions options, Double floor) {
        if (direction == null) {
            return;
        }
        filterRouteForFloor(direction, options, floor);
    }

    private void showRouteSegments(List<Route> payload, DirectionOptions options) {
        mapView.setDirectionPath(payload, options);
    }

    /**
     * Applies the same rule as filterRouteForFloor to the tracker's per-route point lists: a
     * floorless route always passes, others only on the given floor.
     */
    private void showNavigationPaths(RouteTracker tracker, Double floor) {
        if (tracker == null) {
            return;
        }

        List<List<LatLng>> paths = new ArrayList<>();
        for (Map.Entry<Route, List<LatLng>> route : tracker.segmentPoints.entrySet()) {
            if (route.getKey().getFloor() != null && !route.getKey().getFloor().equals(floor)) {
                continue;
            }
            paths.add(route.getValue());
        }

        mapView.setNavigationPaths(paths);
    }

    /**
     * Runs on the main looper. It installs the callback and shows the route with animation true,
     * so this navigation is not ended. The stored location is then fed through onLocationChanged
     * so the first state is computed at once, and the listener is told navigation started.
     */
    private void applyNavigation(final RouteTracker tracker, final NavigationUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                navigationCallback = listener;
                showDirection(tracker.route, tracker.options, true);
                onLocationChanged(userLocation);
                listener.onNavigationStarted();
            }
        });
    }

    /**
     * Passes clearPending true so a running navigation's callback hears that it stopped.
     */
    @Override
    public void startNavigation(JsonConvertible location, DirectionMode mode, DirectionOptions options, NavigationUpdateListener callback) throws NavigationException {
        startNavigationRoute(location, mode, options, callback, true);
    }

    /**
     * A null listener is a no-op, and a missing user location or floor throws before anything
     * changes. A running navigation is finished first, keeping its callback when clearPending is
     * false. The listener is told navigation will start, and directions are requested from the
     * user's position. The result becomes a new RouteTracker applied on the main looper; a failure
     * goes to the listener.
     */
    private void startNavigationRoute(final JsonConvertible location, final DirectionMode mode, final DirectionOptions options, final NavigationUpdateListener listener, boolean clearPending) throws NavigationException {
        if (listener == null) {
            return;
        }
        if (userLocation == null || userLocation.getFloor() == null) {
            throw new NavigationException();
        }

        if (navigationRoute != null) {
            finishNavigation(clearPending);
        }

        listener.onNavigationWillStart();

        LatLngFloor ini = new LatLngFloor(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getFloor());

        ApiRegistry.getApiFor(settings).getDirections(ini, location, mode, new ResultCallback<Direction>() {
            @Override
            public void onSuccess(Direction result) {
                // Stored on the callback's thread before applyNavigation posts, so location
                // updates arriving in between already take the navigation path.
                MapPresenter.this.navigationRoute = new RouteTracker(result, location, options, mode);
                MapPresenter.this.applyNavigation(navigationRoute, listener);
            }

            @Override
            public void onError(Throwable t) {
                listener.onNavigationError(t);
            }
        });
    }

    /**
     * Clears the route first so location updates arriving during teardown take the non-navigation
     * path. A true decision tells the callback navigation stopped and drops it, while false keeps
     * it for a reroute. The raw location, route removal and path clearing follow in either case.
     */
    private void finishNavigation(boolean decision) {
        if (navigationRoute == null) {
            return;
        }

        navigationRoute = null;

        if (decision) {
            if (navigationCallback != null) {
                navigationCallback.onNavigationStopped();
            }
            navigationCallback = null;
        }
        showUserLocation();
        removeDirection();
        mapView.clearNavigationPath();
    }

    @Override
    public void addOnVenueEnterListener(MapController.OnVenueEnterListener listener) {
        venueEnterListeners.add(listener);
    }

    @Override
    public void addOnVenueExitListener(MapController.OnVenueExitListener listener) {
        venueExitListeners.add(listener);
    }

    @Override
    public void addOnUniverseChangeListener(MapController.OnUniverseChangeListener listener) {
        universeListeners.add(listener);
    }

    @Override
    public void addOnFloorChangeListener(MapController.OnFloorChangeListener listener) {
        floorListeners.add(listener);
    }

    @Override
    public void addOnFloorsChangeListener(MapController.OnFloorsChangeListener listener) {
        floorListListeners.add(listener);
    }

    @Override
    public void addOnClickListener(MapController.OnClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void addOnFollowUserModeChangeListener(MapController.OnFollowUserModeChangeListener listener) {
        modeListeners.add(listener);
    }

    @Override
    public void addOnLanguageChangeListener(MapController.OnLanguageChangeListener listener) {
        languageListeners.add(listener);
    }

    @Override
    public void addOnDirectionModesChangeListener(MapController.OnDirectionModesChangeListener listener) {
        directionModeListeners.add(listener);
    }

    /**
     * Registers this presenter as the provider's listener and turns on the location display.
     */
    @Override
    public void setLocationProvider(IndoorLocationProvider provider) {
        this.locationProvider = provider;
        this.locationProvider.addListener(this);
        mapView.enableLocationDisplay();
    }

    /**
     * Ignored entirely, listeners included, until a user location exists. Both follow modes move
     * the map to the user's floor with animation false, so the mode just set is not undone.
     * Listeners hear the mode even when it did not change.
     */
    @Override
    public void setFollowUserMode(UserTrackingMode mode) {
        if (userLocation == null) {
            return;
        }
        followMode = mode;
        switch (mode) {
            case NONE:
                mapView.stopFollowing();
                break;
            case FOLLOW_USER:
                mapView.followLocation();
                if (!Floor.isSameFloor(userLocation.getFloor(), getCurrentFloor()) && userLocation.getFloor() != null) {
                    applyFloor(userLocation.getFloor(), false);
                }
                break;
            case FOLLOW_USER_AND_HEADING:
                mapView.followLocationWithCompass();
                if (!Floor.isSameFloor(userLocation.getFloor(), getCurrentFloor()) && userLocation.getFloor() != null) {
                    applyFloor(userLocation.getFloor(), false);
                }
                break;
            default:
                break;
        }
        for (MapController.OnFollowUserModeChangeListener listener : modeListeners) {
            listener.onFollowUserModeChange(mode);
        }
    }

    @Override
    public UserTrackingMode getFollowMode() {
        return followMode;
    }

    /**
     * Refreshes the stored location and its active/inactive look from the provider's last fix;
     * returns null when there is none, leaving the stored location as it was.
     */
    IndoorLocation getUserLocation() {
        if (locationProvider != null && locationProvider.getLastLocation() != null) {
            updateUserLocationDisplay(locationProvider.getLastLocation(), getCurrentFloor() != null ? getCurrentFloor().getNumber() : null);
            userLocation = new JsonLocation(locationProvider.getLastLocation());
            return userLocation;
        }
        return null;
    }

    @Override
    public JsonLocation getUserLocationValue() {
        return userLocation;
    }

    @Override
    public void enableUserLocation() {
        mapView.enableLocation();
    }

    /**
     * Ignores null. It updates the active/inactive look and stores the location. Outside
     * navigation the raw position is shown; during navigation onLocationUpdated decides what to
     * show. In either follow mode each update moves to the user's floor, which applyFloor skips
     * when it is already current.
     */
    @Override
    public void onLocationChanged(IndoorLocation indoorLocation) {
        if (indoorLocation != null) {
            updateUserLocationDisplay(indoorLocation, getCurrentFloor() != null ? getCurrentFloor().getNumber() : null);
            userLocation = new JsonLocation(indoorLocation);
            if (navigationRoute == null) {
                mapView.notifyLocation(indoorLocation);
            } else {
                onLocationUpdated(indoorLocation);
            }

            if (followMode == UserTrackingMode.FOLLOW_USER || followMode == UserTrackingMode.FOLLOW_USER_AND_HEADING) {
                applyFloor(indoorLocation.getFloor(), false);
            }
        }
    }

    /**
     * Remaining distance is the route distance minus tracker.totalDistance(), and time to end is
     * that distance divided by 1.3. Example: 130 remaining gives 100. The delta is the haversine
     * distance from the raw to the snapped position. It becomes Double.MAX_VALUE when the location
     * has no floor or matches no route floor.
     */
    private Point3D computeNavigationState(RouteTracker tracker, IndoorLocation location, IndoorLocation projected) {
        double traveled = tracker.totalDistance();
        Point3D state = new Point3D();
        state.setDistanceToEnd(tracker.route.getDistance().doubleValue() - traveled);
        state.setTimeToEnd(state.getDistanceToEnd() / 1.3);
        state.setLocationDelta(NavigationSnapper.haversineDistance(new LatLng(location.getLatitude(), location.getLongitude()),
                new LatLng(projected.getLatitude(), projected.getLongitude())));
        boolean offRouteFloor = true;
        for (Route route : tracker.route.getRoutes()) {
            if (location.getFloor() != null && route.getFloor() != null && route.getFloor().equals(location.getFloor())) {
                offRouteFloor = false;
            }
        }
        if (offRouteFloor) {
            state.setLocationDelta(Double.MAX_VALUE);
        }
        return state;
    }

    /**
     * Shows the location as inactive only when both floors are known and differ. Example: user on
     * floor 1 while floor 2 is shown is inactive, and a user with no floor stays active.
     */
    private void updateUserLocationDisplay(IndoorLocation location, Double currentFloor) {
        if (location == null) {
            return;
        }
        if (location.getFloor() != null && currentFloor != null && !currentFloor.equals(location.getFloor())) {
            mapView.showLocationInactive();
        } else {
            mapView.showLocationActive();
        }
    }

    /**
     * Fatal provider errors are not acted on here.
     */
    @Override
    public void onFatalError(Error reason) {
    }

    /**
     * Lets fetchVenue hand the built or cached FloorState back to selectVenue.
     */
    interface VenueCallback {
        void onVenueLoaded(FloorState floorState);
    }
}
