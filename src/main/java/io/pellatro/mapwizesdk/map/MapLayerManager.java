package io.pellatro.mapwizesdk.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import c.b.b.u.a.a_2;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.l;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import io.pellatro.mapwizesdk.api.MapStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the SDK's own sources and layers on one map and swaps style content in and out, fading
 * raster layers over 500 ms. The set and clear methods use the fields filled in by the
 * constructor.
 */
class MapLayerManager {

    private MapboxMap map;
    private LayerSourceLoader annotationUpdater;

    private GeoJsonSource markerSource;
    private GeoJsonSource venueSource;
    private GeoJsonSource placeSource;
    private GeoJsonSource markerLineSource;
    private GeoJsonSource directionSource;
    private SymbolLayer placeLayer;
    private SymbolLayer venueLayer;
    String styleKey;

    private ValueAnimator animator;
    private StyleContent currentStyle;

    /**
     * Order matters. Each source comes before the layers that read it. "venue-layer" comes before
     * the place, connector, fill and venue polygon layers that name it. "place-fill-layer" comes
     * before the stroke layer. "place-symbol-layer" comes before the marker layers.
     * "marker-line-source" comes before the one-marker layer.
     */
    MapLayerManager(l mapView, MapboxMap map, String styleKey) {

        this.map = map;
        this.annotationUpdater = new LayerSourceLoader(mapView.getContext());
        this.styleKey = styleKey;

        // Add GeoJSON data source for venue features
        venueSource = MapLayerFactory.createVenueSource(map);
        // Add custom venue symbol layer
        venueLayer = MapLayerFactory.createVenueSymbolLayer(mapView.getContext(), map);

        // Add GeoJSON data source for place features
        placeSource = MapLayerFactory.createPlaceSymbolSource(map);
        // Add custom place symbol layer
        placeLayer = MapLayerFactory.createPlaceSymbolLayer(mapView.getContext(), map);

        // Add custom Place fill layer
        MapLayerFactory.createPlaceFillLayer(map);
        // Add place connectors layer
        MapLayerFactory.createConnectorPlaceLayer(map);
        // Add place stroke layer (for polygon border)
        MapLayerFactory.createPlaceStrokeLayer(map);
        // Add venue polygon layer
        MapLayerFactory.createVenuePolygonLayer(map);

        // Add GeoJSON data source for marker features
        markerSource = MapLayerFactory.createMarkerSymbolSource(map);
        // Add GeoJSON data source for direction features
        directionSource = MapLayerFactory.createDirectionMarkerSource(map);
        markerLineSource = MapLayerFactory.createMarkerLineSource(map);

        // Add custom marker symbol layer
        MapLayerFactory.createMarkerSymbolLayer(mapView.getContext(), map, this.styleKey);
        // Add custom one marker symbol layer
        MapLayerFactory.createOneMarkerSymbolLayer(mapView.getContext(), map, this.styleKey);
        // Add custom direction marker symbol layer
        MapLayerFactory.createDirectionMarkerLayer(mapView.getContext(), map, this.styleKey);
        // Add stroke marker symbol layer
        MapLayerFactory.createMarkerStrokeLayer(map, this.styleKey);
    }

    /**
     * venueTitle is appended to "title_" to form a property name, e.g. "fr" gives "title_fr".
     */
    void setVenueTitle(String venueTitle) {
        PropertyValue venueTitleExpression = PropertyFactory.t(a_2.c(
                a_2.a(MapStyleDefaults.customLayerId("title_")),
                a_2.a("title_"+venueTitle),
                a_2.a("title")
        ));
        venueLayer.a(new PropertyValue[]{venueTitleExpression});
    }

    void setMarkerFeatures(FeatureCollection featureCollection) {
        markerSource.a(featureCollection);
    }

    void setPlaceFeatures(FeatureCollection featureCollection) {
        placeSource.a(featureCollection);
    }

    void setVenueFeatures(FeatureCollection featureCollection) {
        venueSource.a(featureCollection);
    }

    void setMarkerLineFeatures(FeatureCollection featureCollection) {
        markerLineSource.a(featureCollection);
    }

    /**
     * Same naming as setVenueTitle, e.g. "fr" gives "title_fr". The "title-display" check and ""
     * branch are kept as set by createPlaceSymbolLayer.
     */
    void setPlaceTitle(String placeTitle) {
        PropertyValue expression = PropertyFactory.t(
                a_2.e(
                    a_2.c(CustomIconExpression.createIconExpression("title-display")),
                    a_2.c(
                            a_2.a(MapStyleDefaults.customLayerId("title_")),
                            a_2.a("title_"+placeTitle),
                            a_2.a("title")
                    ),
                    a_2.c("")
                )
        );
        placeLayer.a(new PropertyValue[]{expression});
    }

    void clearPlaceFeatures() {
        // An empty FeatureCollection in JSON. Every layer reading place-symbol-source (symbols,
        // fills, strokes, connectors) then has nothing to draw.
        placeSource.a("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    public void setDirectionFeatures(FeatureCollection featureCollection) {
        directionSource.a(featureCollection);
    }

    void applyStyles(List<MapStyle> styleList) {
        annotationUpdater.loadStyles(styleList, (data) -> {
            // transitionStyle changes the map and starts a ValueAnimator, so it is posted to the
            // main looper instead of running on the callback's thread. currentStyle is read when
            // the runnable runs, not when loading was requested.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> {
                transitionStyle(currentStyle, data.getStyleContent());
            };
            mainHandler.post(runnable);

        });

    }

    void clearStyles() {
        // Uses the same load-and-transition path with an empty list.
        this.applyStyles(new ArrayList<>());
    }

    /**
     * Vector layers and GeoJSON sources that are not shared go at once. Raster layers and sources
     * of the old style stay until the fade ends. Either style may be null.
     */
    private void transitionStyle(StyleContent oldStyle, StyleContent newStyle) {


        // cancel() also calls onAnimationEnd, so the previous fade completes: its new rasters go
        // fully opaque and its old rasters are removed before this transition starts.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        List<String> commonSourceIds = StyleContent.findCommonSourceIds(oldStyle, newStyle);

        List<RasterLayer> oldRasterLayers = new ArrayList<>();
        List<RasterSource> oldRasterSources = new ArrayList<>();
        List<RasterLayer> newRasterLayers = new ArrayList<>();

        if (oldStyle != null) {
            for (Layer layer : oldStyle.layers) {
                // Layer ids are compared to source ids with "fill-", "fillExtrusion-" and "line-"
                // removed, e.g. "fill-abc" matches source "abc". Layers on a shared source stay in
                // place.
                if (newStyle != null && commonSourceIds.contains(layer.a_6().replace("fill-", "").replace("fillExtrusion-", "").replace("line-", ""))) {
                    continue;
                }

                if (layer instanceof RasterLayer) {
                    oldRasterLayers.add((RasterLayer) layer);
                }
                // Only fill, fill-extrusion and line layers are removed here. Raster layers wait
                // for the end of the fade.
                if (layer instanceof FillLayer || layer instanceof FillExtrusionLayer || layer instanceof LineLayer) {
                    map.a().a_8(layer.a_6());
                }
            }
           for (Source source : oldStyle.sources) {
                if (newStyle != null && commonSourceIds.contains(source.getId())) {
                    continue;
                }
                if (source instanceof RasterSource) {
                    oldRasterSources.add((RasterSource) source);
                }
               // GeoJSON sources go now and raster sources after the fade. Sources of other types
               // are not removed here.
               if (source instanceof GeoJsonSource) {
                   map.a().b_4(source.getId());
               }
            }
        }

        if (newStyle != null) {
            for (Source source : newStyle.sources) {
                // Skips ids the map already holds, so a source kept from the old style is not
                // added a second time.
                if (oldStyle != null && map.a().a(source.getId()) != null) {
                    continue;
                }
                map.a().a(source);
            }
            for (Layer layer : newStyle.layers) {
                if (oldStyle != null && map.a().a_6(layer.a_6()) != null) {
                    continue;
                }
                if (layer instanceof RasterLayer) {
                    newRasterLayers.add((RasterLayer) layer);
                    // New rasters start fully transparent and are raised by the animator below.
                    layer.a(new PropertyValue[]{PropertyFactory.h(0f)});
                    map.a().b(layer, "venue-layer");
                }

                if (layer instanceof FillLayer || layer instanceof LineLayer) {
                    map.a().b(layer, "venue-layer");
                }
                if (layer instanceof FillExtrusionLayer) {
                    // Fill-extrusion layers are placed by "place-symbol-layer"; all other new
                    // layers by "venue-layer".
                    map.a().b(layer, "place-symbol-layer");
                }

            }
        }

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(500);
        animator.addUpdateListener(animation -> {
            // Old and new opacities always add to 1. At 0.25, new rasters are at 0.25 and old ones
            // at 0.75.
            float animatedValue = (float)animation.getAnimatedValue();
            float oldAlpha = 1.0f - animatedValue;
            float newAlpha = animatedValue;
            for (RasterLayer layer: newRasterLayers) {
                layer.a(new PropertyValue[]{PropertyFactory.h(newAlpha)});
            }
            for (RasterLayer layer: oldRasterLayers) {
                layer.a(new PropertyValue[]{PropertyFactory.h(oldAlpha)});
            }

        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Pins new rasters to 1, since a cancelled fade stops part way.
                for (RasterLayer layer: newRasterLayers) {
                    layer.a(new PropertyValue[]{PropertyFactory.h(1f)});
                }
                for (RasterLayer layer: oldRasterLayers) {
                    map.a().a_8(layer.a_6());
                }
                for (RasterSource source: oldRasterSources) {
                    map.a().b_4(source.getId());
                }
            }
        });
        animator.start();
        // Set as soon as the fade starts, so a transition arriving mid-fade compares against
        // newStyle.
        currentStyle = newStyle;
    }

}
