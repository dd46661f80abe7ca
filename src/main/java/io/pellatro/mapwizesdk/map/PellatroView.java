/*
 * Hosts a Mapbox MapView inside a FrameLayout and ties it to a MapPresenter that supplies content
 * and receives tap, camera and location events. Construction creates the view and presenter; when
 * the presenter delivers resolved options, map setup is posted to the main looper. That setup
 * moves the camera, loads the style, registers default icons, creates the layer manager and
 * direction-line renderer, installs listeners and finally calls onViewReady. Content setters
 * forward to those two helpers after a MapReadyChecker test and drop the update when it says to
 * skip. The host forwards lifecycle calls, and location display is fed by an inner LocationEngine
 * whose stored callback receives what notifyLocation posts.
 */
package io.pellatro.mapwizesdk.map;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import io.indoorlocation.core.IndoorLocation;

import io.pellatro.mapwizesdk.R;
import app.config.PellatroConfiguration;
import io.pellatro.mapwizesdk.utils.CameraPositions;

import io.pellatro.mapwizesdk.api.Flag;
import io.pellatro.mapwizesdk.api.Layer2;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.NamedImage;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.VenueSummary;
import io.pellatro.mapwizesdk.api.PlaceDetails2;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.Venue;

import java.util.ArrayList;
import java.util.List;

public class PellatroView extends FrameLayout {

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    /**
     * Receives a text message when loading fails; the only sender shown is checkApiKey, which
     * passes "Invalid api key" when the config request errors.
     */
    public interface LoadingFailedCallback {
        void onLoadingFailed(String message);
    }

    /**
     * Registered through setFeatureSelectListener, which hands it to the presenter's
     * addPlaceCallbackFor; this view never calls it directly.
     */
    public interface FeatureSelectListener {
        void onFeatureSelected(MapController controller);
    }

    /**
     * Created in setupMapView during construction, so it is non-null for every lifecycle
     * forwarder.
     */
    MapView mapView;
    /**
     * Null until getMapAsync delivers the map in initMap; MapReadyChecker receives it together
     * with mapView before each content update.
     */
    MapboxMap mapboxMap;
    /**
     * Null until the presenter reports resolved options, so color lookups check it first and
     * otherwise keep the drawable's own color or the main color resource.
     */
    private MapOptionsResolver mapConfig;
    /**
     * Created together with directionLines in initLayers, only after the style has loaded.
     */
    private MapLayerManager layerManager;
    private DirectionLineRenderer directionLines;
    private MapPresenter mapController;
    /**
     * Assigned in enableIndoorLocation; methods that use it check for null, so they do nothing
     * before location is enabled.
     */
    private LocationComponent locationComponent;
    private LoadingFailedCallback loadingFailedCallback;


    /**
     * Stored by enableIndoorLocation and reapplied by showLocationInactive and showLocationActive
     * to switch the location puck's look.
     */
    private LocationComponentOptions inactiveLocationOptions;
    private LocationComponentOptions activeLocationOptions;
    /**
     * Callback and looper handed to the inner LocationEngine's requestLocationUpdates and cleared
     * by removeLocationUpdates; notifyLocation posts results only while both are set.
     */
    private LocationEngineCallback<LocationEngineResult> locationCallback;
    private Looper looper;

    public PellatroView(Context context, PellatroConfiguration pellatroConfiguration, MapOptions mapOptions) {
        super(context);
        setupMapView(context, pellatroConfiguration, mapOptions);
    }


    /**
     * Runs on the main looper after the options resolve. The camera is placed before the style
     * loads. Inside the style callback the default images are registered first, then the layers
     * are built, then listeners are attached. onViewReady comes last, so presenter calls arrive
     * once layerManager and directionLines exist.
     */
    private void initMap(final MapOptionsResolver mapConfig, final PellatroConfiguration pellatroConfiguration) {
        this.mapView.getMapAsync((OnMapReadyCallback) mapboxMap -> {
            this.mapboxMap = mapboxMap;
            applyCameraPosition(mapboxMap, mapConfig);
            String styleUrl = pellatroConfiguration.getStyleUrl();
            // The key check and the added logo happen only for the configured outdoor style.
            if (styleUrl.contains("outdoor.pellatro.io")) {
                // floorControlEnabled decides whether the logo, which is added when the flag is
                // disabled, opens the attribution dialog.
                checkApiKey(mapConfig.floorControlEnabled);
                mapboxMap.getUiSettings().setAttributionTintColor(Color.GRAY);
            }
            this.mapboxMap.setStyle(styleUrl, style -> {
                addDefaultMarkerIcons();
                initLayers(mapView, this.mapboxMap, style, mapConfig.color);
                setMapClickListeners(this.mapboxMap);
                mapController.onViewReady();
            });
        });
    }

    /**
     * Builds the three built-in images from drawable resources and registers them under fixed
     * names that marker styles and direction features refer to. addImage keeps any image already
     * registered under a name, so an existing image with the same name is not replaced.
     */
    private void addDefaultMarkerIcons() {

        LayerDrawable mapDrawable = (LayerDrawable) this.getResources().getDrawable(R.drawable.pellatro_default_pin);

        VectorDrawable vector = (VectorDrawable) mapDrawable.findDrawableByLayerId(R.id.pinColoredPart);
        // Only the pinColoredPart layer is tinted, and only once options have resolved;
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        if (this.mapConfig != null) {
            vector.setTint(Color.parseColor(this.mapConfig.color));
        }
        this.addImage("pellatro_default_marker_icon", BitmapUtils.getBitmapFromDrawable(mapDrawable));

        Drawable startDrawable = this.getContext().getDrawable(R.drawable.pellatro_direction_start_white);
        this.addImage("pellatro_default_direction_start_marker_icon", BitmapUtils.getBitmapFromDrawable(startDrawable));

        Drawable endDrawable = this.getContext().getDrawable(R.drawable.pellatro_direction_end_white);
        this.addImage("pellatro_default_direction_end_marker_icon", BitmapUtils.getBitmapFromDrawable(endDrawable));
    }

    /**
     * Replaces the features behind the direction markers; while MapReadyChecker says to skip, the
     * list is dropped rather than queued.
     */
    public void setDirectionMarkerFeatures(List<Feature> placesList) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.setDirectionFeatures(FeatureCollection.fromFeatures(placesList));
    }

    /**
     * Each inner list holds one path's points and is handed to the direction-line renderer.
     */
    void setNavigationPaths(List<List<LatLng>> points) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        directionLines.updateNavigationPath(points);
    }

    void setMarkerFeatures(List<Feature> venues) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.setMarkerFeatures(FeatureCollection.fromFeatures(venues));
    }

    /**
     * Does nothing until enableIndoorLocation has fetched the location component; unlike
     * disableLocation, it does not consult MapReadyChecker.
     */
    @SuppressLint("MissingPermission")
    void enableLocation() {
        if (locationComponent != null) {
            locationComponent.setLocationComponentEnabled(true);
        }
    }

    @SuppressLint("MissingPermission")
    void disableLocation() {
        if (locationComponent != null && !MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            locationComponent.setLocationComponentEnabled(false);
        }
    }

    public void onStart() {
        mapView.onStart();
    }

    /**
     * Venue view tracking starts here and ends in onPause, so each resume and pause pair brackets
     * one tracked view.
     */
    public void onResume() {
        mapView.onResume();
        mapController.trackVenueViewStart();
    }

    public void onPause() {
        mapView.onPause();
        mapController.trackVenueViewEnd();
    }

    public void onStop() {
        mapView.onStop();
        mapController.stopTracking();
    }

    /**
     * The presenter is destroyed before the MapView.
     */
    public void onDestroy() {
        mapController.onDestroy();
        mapView.onDestroy();
    }

    void clearDirectionPath() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        directionLines.clearDirectionPath();
    }

    void clearPlaces() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.clearPlaceFeatures();
    }

    void clearVenues() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.clearStyles();
    }

    void clearNavigationPath() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        directionLines.clearNavigationPath();
    }

    /**
     * Builds two puck styles and then enables location with autofocus. The active style uses the
     * main color, taken from the color resource unless resolved options supply one, hides the
     * accuracy circle with alpha 0 and turns on tracking gesture management. The inactive style is
     * gray with a 0.3-alpha accuracy circle. Both use a 0.5 tracking animation multiplier and move
     * thresholds of 100.
     */
    void enableLocationDisplay() {
        int mainColor = ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color);
        if (mapConfig != null) {
            mainColor = Color.parseColor(this.mapConfig.color);
        }

        LocationComponentOptions activeOptions = LocationComponentOptions.builder(mapView.getContext())
                .elevation(5.0f)
                .accuracyAlpha(0.0f)
                .accuracyColor(mainColor)
                .foregroundTintColor(Integer.valueOf(mainColor))
                .bearingTintColor(Integer.valueOf(mainColor))
                .foregroundStaleTintColor(Integer.valueOf(mainColor))
                .trackingGesturesManagement(true)
                .trackingAnimationDurationMultiplier(0.5f)
                .trackingInitialMoveThreshold(100.0f)
                .trackingMultiFingerMoveThreshold(100.0f)
                .build();

        LocationComponentOptions inactiveOptions = LocationComponentOptions.builder(mapView.getContext())
                .elevation(5.0f)
                .accuracyAlpha(0.3f)
                .accuracyColor(Color.GRAY)
                .foregroundTintColor(Integer.valueOf(Color.GRAY))
                .bearingTintColor(Integer.valueOf(Color.GRAY))
                .foregroundStaleTintColor(Integer.valueOf(Color.GRAY))
                .trackingAnimationDurationMultiplier(0.5f)
                .trackingInitialMoveThreshold(100.0f)
                .trackingMultiFingerMoveThreshold(100.0f)
                .build();

        enableIndoorLocation(activeOptions, inactiveOptions,true);
    }

    public void setLoadingFailedCallback(LoadingFailedCallback loadingFailedCallback) {
        this.loadingFailedCallback = loadingFailedCallback;
    }

    /**
     * Passes the language to the layer manager for place titles; setVenuesLanguage does the same
     * for venue titles.
     */
    void setPlacesLanguage(String language) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.setPlaceTitle(language);
    }

    void setVenuesLanguage(String language) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.setVenueTitle(language);
    }

    /**
     * Asks the API for its config flag. A disabled flag adds the logo attribution, posted to the
     * main looper because that step adds views. An enabled flag adds nothing, and any error goes
     * to the loading-failed callback with a fixed message.
     */
    private void checkApiKey(final boolean showAttributionDialog) {
        mapController.getApi().getConfig(new ResultCallback<Flag>() {
            @Override
            public void onSuccess(Flag result) {
                if (!result.isEnabled()) {
                    new Handler(Looper.getMainLooper()).post(() -> addLogoAttribution(showAttributionDialog));
                }
            }

            @Override
            public void onError(Throwable t) {
                notifyLoadingFailed("Invalid api key");
            }
        });
    }

    /**
     * Zooms in before tracking: a zoom below 18, say 15, is first set to 18 with a position built
     * from zoom alone, while a zoom of 19 is kept. The component then gets camera mode 24;
     * followLocationWithCompass differs only in passing 32.
     */
    void followLocation() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (locationComponent != null) {
            if (mapboxMap.getCameraPosition().zoom < 18) {
                CameraPosition camera = new CameraPosition.Builder().zoom(18).build();
                mapboxMap.setCameraPosition(camera);
            }
            locationComponent.setCameraMode(24);
        }
    }

    void followLocationWithCompass() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (locationComponent != null) {
            if (mapboxMap.getCameraPosition().zoom < 18) {
                CameraPosition camera = new CameraPosition.Builder().zoom(18).build();
                mapboxMap.setCameraPosition(camera);
            }
            locationComponent.setCameraMode(32);
        }
    }

    /**
     * Leaves the zoom as it is and sets camera mode 8 on the component.
     */
    void stopFollowing() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (locationComponent != null) {
            locationComponent.setCameraMode(8);
        }
    }

    /**
     * The Mapbox singleton is created only when none exists, so several views share one. The
     * presenter receives a callback that stores the resolved options and posts initMap to the main
     * looper, so map setup runs on the main thread whichever thread the presenter reports from.
     */
    private void setupMapView(Context context, PellatroConfiguration pellatroConfiguration, MapOptions mapOptions) {
        if (!com.mapbox.mapboxsdk.Mapbox.hasInstance()) {
            com.mapbox.mapboxsdk.Mapbox.getInstance(context, "pk.YOUR_ACCESS_TOKEN");
        }
        this.mapView = new MapView(context);
        this.mapView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(this.mapView);
        this.mapController = new MapPresenter(context, this, pellatroConfiguration, mapOptions, mapConfig -> {
            this.mapConfig = mapConfig;
            new Handler(Looper.getMainLooper()).post(() -> initMap(mapConfig, pellatroConfiguration));
        });
    }

    /**
     * A null list becomes an empty collection, which clears the marker-line features instead of
     * failing.
     */
    void setSelectionFeatures(List<Feature> placesList) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (placesList == null) {
            layerManager.setMarkerLineFeatures(FeatureCollection.fromFeatures(new ArrayList<>()));
        } else {
            layerManager.setMarkerLineFeatures(FeatureCollection.fromFeatures(placesList));
        }
    }

    /**
     * Applies the inactive options stored by enableIndoorLocation; it does nothing while the
     * component is unset.
     */
    void showLocationInactive() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (locationComponent != null) {
            locationComponent.applyStyle(this.inactiveLocationOptions);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * After each camera movement settles, sends the center, zoom and visible bounds to the
     * presenter so it can pick the venue in view. It is registered in setMapClickListeners, so it
     * runs only after the style has loaded.
     */
    MapboxMap.OnCameraIdleListener cameraIdleListener = new MapboxMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            LatLngFloor where = new LatLngFloor(mapboxMap.getCameraPosition().target);
            LatLngBounds latLngBounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;

            mapController.selectVenueInView(where, mapboxMap.getCameraPosition().zoom, latLngBounds);
        }
    };

    /**
     * Adds the inflated logo layout at the bottom-start corner over the map. The margin change is
     * posted twice, to the layout and then to the logo, so the measured width and layout params
     * are in place when they are read.
     */
    private void addLogoAttribution(final boolean showAttributionDialog) {
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.logo_attribution_layout, null);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        addView(linearLayout, layoutParams);
        final ImageView pellatroLogo = findViewById(R.id.pellatro_logo);

        // Shift the map's logo and attribution so they sit next to the added layout
        linearLayout.post(() -> pellatroLogo.post(() -> {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pellatroLogo.getLayoutParams();
            // Example: a layout measured at 120 gives the map logo a left margin of 100, the
            // attribution's left margin grows by the same 100, and both take the logo's bottom
            // margin.
            mapboxMap.getUiSettings().setLogoMargins(linearLayout.getMeasuredWidth() - 20, mapboxMap.getUiSettings().getLogoMarginTop(), mapboxMap.getUiSettings().getLogoMarginRight(), params.bottomMargin);
            mapboxMap.getUiSettings().setAttributionMargins((linearLayout.getMeasuredWidth() - 20) + mapboxMap.getUiSettings().getAttributionMarginLeft(), mapboxMap.getUiSettings().getAttributionMarginTop(), mapboxMap.getUiSettings().getAttributionMarginRight(), params.bottomMargin);
        }));
        // Clicks open the attribution dialog only when this flag, floorControlEnabled from
        // initMap, is true.
        if (showAttributionDialog) {
            pellatroLogo.setOnClickListener(v -> AttributionDialog.showAttribution(this.mapView.getContext()));
        }
    }

    /**
     * Place is checked first and venue second, so a venue overrides a place when both are set.
     * With neither set, the camera is left untouched. moveCamera jumps without animation.
     */
    private void applyCameraPosition(MapboxMap map, MapOptionsResolver mapConfig) {
        CameraPosition camera = null;
        if (mapConfig.place != null) {
            camera = CameraPositions.fromPlaceDetails(mapConfig.place);
        }
        if (mapConfig.venue != null) {
            camera = CameraPositions.fromVenueSummary(mapConfig.venue);
        }
        if (camera == null) {
            return;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camera);
        map.moveCamera(cameraUpdate);
    }

    /**
     * A tap resolves in order: a feature in the direction marker layer, else one in the
     * single-marker layer, else one in the marker layer, selects a place by its _id. Otherwise the
     * tap goes to a venue feature, then to clickable place features, and finally becomes a plain
     * camera event. Long press skips the marker checks and passes true as the last argument. The
     * floor comes from the presenter's current floor, or null when there is none.
     */
    private void setMapClickListeners(MapboxMap map) {
        map.addOnCameraIdleListener(this.cameraIdleListener);

        map.addOnMapClickListener((MapboxMap.OnMapClickListener) point -> {
            LatLngFloor where = new LatLngFloor(point.getLatitude(), point.getLongitude(), mapController.getCurrentFloor() != null ? mapController.getCurrentFloor().getNumber() : null);
            String directionMarkerId = queryFeatureId(point, "direction-marker-layer");
            if (directionMarkerId == null) {
                directionMarkerId = queryFeatureId(point, "one-marker-symbol-layer");
            }
            if (directionMarkerId != null) {
                mapController.selectPlaceById(directionMarkerId);
            } else {
                String pMarkId = queryFeatureId(point, "marker-symbol-layer");
                if (pMarkId != null) {
                    mapController.selectPlaceById(pMarkId);
                } else {
                    Feature venueId = queryVenueFeature(point);
                    List<Feature> placeFeatures = queryPlaceFeatures(point);
                    if (venueId != null) {
                        mapController.dispatchFeatureEvent(where, venueId, false);
                    } else if (placeFeatures.size() > 0) {
                        mapController.showFeatures(where, placeFeatures, false);
                    } else {
                        mapController.dispatchCameraEvent(where, false);
                    }
                }
            }

            // Returning false leaves the click unconsumed, so other map click listeners still
            // receive it.
            return false;
        });
        map.addOnMapLongClickListener((MapboxMap.OnMapLongClickListener) point -> {
            LatLngFloor where = new LatLngFloor(point.getLatitude(), point.getLongitude(), mapController.getCurrentFloor() != null ? mapController.getCurrentFloor().getNumber() : null);

            Feature venueId = queryVenueFeature(point);
            List<Feature> placeFeatures = queryPlaceFeatures(point);
            if (venueId != null) {
                mapController.dispatchFeatureEvent(where, venueId, true);
            } else if (placeFeatures.size() > 0) {
                mapController.showFeatures(where, placeFeatures, true);
            } else {
                mapController.dispatchCameraEvent(where, true);
            }

            return false;
        });
    }

    /**
     * Creates the layer manager and direction renderer, both tinted with mainColor.
     */
    private void initLayers(MapView view, MapboxMap map, Style style, String mainColor) {
        List<String> labelLayerIds = new ArrayList<>();
        List<String> lastLabelLayerIds = new ArrayList<>();
        // Collects the ids of style layers whose id contains the symbol-layer prefix, before the
        // helpers are created.
        for (int i = 0; i < map.getStyle().getLayers().size(); i++) {
            Layer layer = map.getStyle().getLayers().get(i);
            if (layer.getId().contains("mapbox-android-symbol-layer-")) {
                labelLayerIds.add(layer.getId());
            }
        }
        layerManager = new MapLayerManager(view, map, mainColor);
        directionLines = new DirectionLineRenderer(view, map, mainColor);

        for (int i = 0; i < map.getStyle().getLayers().size(); i++) {
            Layer layer = map.getStyle().getLayers().get(i);
            if (layer.getId().contains("mapbox-android-symbol-layer-")) {
                lastLabelLayerIds.add(layer.getId());
            }
        }
        // Removing the earlier ids leaves only the symbol layers added while the helpers were
        // constructed.
        lastLabelLayerIds.removeAll(labelLayerIds);
    }

    /**
     * The first bitmap registered under a name stays; later calls with the same name do nothing.
     */
    void addImage(String name, Bitmap bitmap) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (mapboxMap.getStyle().getImage(name) == null) {
            mapboxMap.getStyle().addImage(name, bitmap);
        }
    }

    /**
     * Entries with a null name, a null bitmap or a name already in the style are skipped, so each
     * name keeps the first image given.
     */
    void addImages(List<NamedImage> images) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        for (NamedImage image : images) {
            String name = image.getName();
            if (name != null && mapboxMap.getStyle().getImage(name) == null) {
                Bitmap bitmap = image.getBitmap();
                if (bitmap != null) {
                    mapboxMap.getStyle().addImage(image.getName(), bitmap);
                }
            }
        }
    }

    void setVenueFeatures(FeatureCollection venueCollection) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.setVenueFeatures(venueCollection);
    }

    /**
     * Layer styles are applied before the place features are set.
     */
    void setVenueContent(List<Layer2> layers, FeatureCollection placeCollection) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        layerManager.applyStyles(layers);
        layerManager.setPlaceFeatures(placeCollection);
    }

    /**
     * The route style from options is applied before the routes are drawn.
     */
    void setDirectionPath(List<Route> routes, DirectionOptions options) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        directionLines.applyStyle(options);
        directionLines.updateDirectionPath(routes);
    }

    /**
     * Projects the point to the screen, queries rendered features in the one layer, and returns
     * the _id string of the first hit, or null when nothing is under the point.
     */
    private String queryFeatureId(LatLng point, String layerId) {
        List<Feature> placeFeatures = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), layerId);
        if (placeFeatures.size() > 0) {
            return placeFeatures.get(0).getStringProperty("_id");
        }
        return null;
    }

    /**
     * Returns the first rendered feature of venue-layer at the point, or null.
     */
    private Feature queryVenueFeature(LatLng point) {
        List<Feature> placeFeatures = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), "venue-layer");
        if (placeFeatures.size() > 0) {
            return placeFeatures.get(0);
        }
        return null;
    }

    /**
     * Only features whose is-clickable property converts to true count. Symbol labels win:
     * polygons in the fill layer are queried only when no label matched. When neither matches it
     * returns an empty list, never null, and the click handlers rely on that for their size check.
     */
    private List<Feature> queryPlaceFeatures(LatLng point) {
        List<Feature> pointLabels = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), Expression.eq(Expression.toBool(Expression.get("is-clickable")), true),"place-symbol-layer");
        if (pointLabels.size() > 0) {
            return pointLabels;
        }
        List<Feature> polygons = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), Expression.eq(Expression.toBool(Expression.get("is-clickable")), true), "place-fill-layer");
        if (polygons.size() > 0) {
            return polygons;
        }
        return new ArrayList<>();
    }

    /**
     * Does nothing when no callback has been set.
     */
    protected void notifyLoadingFailed(String message) {
        if (this.loadingFailedCallback != null) {
            this.loadingFailedCallback.onLoadingFailed(message);
        }
    }

    public void setFeatureSelectListener(FeatureSelectListener listener) {
        mapController.addPlaceCallbackFor(listener);
    }

    /**
     * Durations below 1, such as 0 or negative values, jump at once via setCameraPosition; 300
     * animates over 300 ms via animateCamera.
     */
    void moveCamera(LatLngFloor geoPoint, double zoom, int duration) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (duration < 1) {
            CameraPosition camera = new CameraPosition.Builder().target(geoPoint).zoom(zoom).build();
            mapboxMap.setCameraPosition(camera);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(geoPoint, zoom);
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Uses the location's own zoom, or 16 when it has none.
     */
    void moveToPosition(LocationInfo locationInfo, int duration) {
        final double zoom = locationInfo.getZoom() != null ? locationInfo.getZoom() : 16;
        moveToPositionWithZoom(locationInfo, zoom, duration);
    }

    /**
     * Uses the venue's default zoom, or 16 when it has none.
     */
    void moveToVenue(Venue venue, int duration) {
        final double zoom = venue.getDefaultZoom() != null ? venue.getDefaultZoom() : 16;
        moveToVenueWithZoom(venue, zoom, duration);
    }

    /**
     * Both branches build the same target, bearing, pitch and zoom from the venue's defaults. They
     * differ only in jumping or animating, by the same duration rule as moveCamera.
     */
    void moveToVenueWithZoom(Venue venue, double zoom, int duration) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (duration < 1) {
            CameraPosition camera = new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(camera);
        } else {
            CameraPosition camera = new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(camera);
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Works like moveToVenueWithZoom, but the center, bearing and pitch come from locationInfo.
     */
    void moveToPositionWithZoom(LocationInfo locationInfo, double zoom, int duration) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (duration < 1) {
            CameraPosition camera = new CameraPosition.Builder()
                    .target(locationInfo.getCenter())
                    .bearing(locationInfo.getBearing())
                    .tilt(locationInfo.getPitch())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(camera);
        } else {
            CameraPosition camera = new CameraPosition.Builder()
                    .target(locationInfo.getCenter())
                    .bearing(locationInfo.getBearing())
                    .tilt(locationInfo.getPitch())
                    .zoom(zoom)
                    .build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(camera);
            mapboxMap.animateCamera(update, duration);
        }
    }

    void moveToPlace(Place place, int duration) {
        final double zoom = Math.max(place.getOffsetX(), 18.0);
        moveToPlaceWithZoom(place, zoom, duration);
    }

    /**
     * Sets only the target and zoom, with the duration rule of moveCamera.
     */
    void moveToPlaceWithZoom(Place place, double zoom, int duration) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (duration < 1) {
            CameraPosition camera = new CameraPosition.Builder().target(place.getLocation()).zoom(zoom).build();
            mapboxMap.setCameraPosition(camera);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(place.getLocation(), zoom);
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Requires a loaded style and throws IllegalStateException without one. It stores both option
     * sets for later restyling and adds a listener that resets the presenter's follow mode to NONE
     * when tracking is dismissed. It then activates the component with the inner LocationEngine
     * and a request of 100 ms interval and 10 ms fastest interval. Each call adds another tracking
     * listener, and autoFocus chooses render mode 4, otherwise 18.
     */
    @SuppressLint("MissingPermission")
    void enableIndoorLocation(LocationComponentOptions activeLocationOptions, LocationComponentOptions inactiveLocationOptions, boolean autoFocus) {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (mapboxMap.getStyle() != null) {
            this.activeLocationOptions = activeLocationOptions;
            this.inactiveLocationOptions = inactiveLocationOptions;
            this.locationComponent = mapboxMap.getLocationComponent();
            this.locationComponent.addOnCameraTrackingChangedListener(new OnCameraTrackingChangedListener() {
                        @Override
                        public void onCameraTrackingChanged(int cameraMode) {
                        }

                        @Override
                        public void onCameraTrackingDismissed() {
                            mapController.setFollowUserMode(UserTrackingMode.NONE);
                        }
                    }
            );
            LocationEngineRequest request = new LocationEngineRequest.Builder(100L).setFastestInterval(10L).build();
            // The inner engine supplies positions, so the puck moves only when notifyLocation
            // posts a result.
            LocationComponentActivationOptions locationComponentActivationOptions =
                    LocationComponentActivationOptions.builder(mapView.getContext(), mapboxMap.getStyle())
                            .locationComponentOptions(this.activeLocationOptions)
                            .locationEngine(this.locationEngineCallback)
                            .locationEngineRequest(request)
                            .build();

            locationComponent.activateLocationComponent(locationComponentActivationOptions);

            locationComponent.setLocationComponentEnabled(true);
            if (autoFocus) {
                locationComponent.setRenderMode(4);
            } else {
                locationComponent.setRenderMode(18);
            }
        } else {
            throw new IllegalStateException("setIndoorLocationProvider should not be called before the map is fully loaded");
        }
    }

    /**
     * Does nothing until the component has requested updates. The looper and callback are read
     * once up front, and the callback is read again inside the posted task, so a removal between
     * post and run drops the result.
     */
    void notifyLocation(IndoorLocation location) {
        Looper looper = this.looper;
        if (looper != null && this.locationCallback != null) {
            final LocationEngineResult result = LocationEngineResult.create(location);
            new Handler(looper).post(() -> {
                LocationEngineCallback<LocationEngineResult> callback = this.locationCallback;
                if (callback != null) {
                    callback.onSuccess(result);
                }
            });
        }
    }

    /**
     * Applies the active options stored by enableIndoorLocation; it does nothing while the
     * component is unset.
     */
    void showLocationActive() {
        if (MapReadyChecker.shouldSkipUpdate(this.mapView, this.mapboxMap)) {
            return;
        }
        if (locationComponent != null) {
            locationComponent.applyStyle(this.activeLocationOptions);
        }
    }

    /**
     * Forwards the saved state so the MapView can restore its own.
     */
    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    // Location source that hands the presenter's locations to the location component
    private LocationEngine locationEngineCallback = new LocationEngine() {
        // Keeps only the latest callback and looper; each new request replaces the previous pair.
        @Override
        public void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper) throws SecurityException {
            PellatroView.this.locationCallback = callback;
            PellatroView.this.looper = looper;
        }

        @Override
        public void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent)
                throws SecurityException {
            // Not implemented
        }

        @Override
        public void removeLocationUpdates(PendingIntent pendingIntent) {
            // Not implemented
        }

        // Ignores the callback passed in and pushes the presenter's last location through
        // notifyLocation to the stored callback. Nothing arrives when updates were never requested
        // or the presenter has no location.
        @Override
        public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
            IndoorLocation lastLocation = mapController.getUserLocation();
            if (lastLocation != null) {
                notifyLocation(lastLocation);
            }
        }

        // Clears both regardless of which callback is passed, which stops notifyLocation from
        // posting.
        @Override
        public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
            PellatroView.this.locationCallback = null;
            PellatroView.this.looper = null;
        }
    };
}
