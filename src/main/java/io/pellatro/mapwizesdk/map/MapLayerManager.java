/*
 * Keeps the SDK's fixed sources and layers for one MapboxMap and swaps in layers loaded from
 * Layer2 descriptions. The constructor builds every fixed source and layer through MapLayerFactory
 * and keeps the sources and the two title layers. The set methods then replace a source's whole
 * GeoJSON or a layer's title expression. applyStyles hands the list to LayerSourceLoader; back on
 * the main thread, transitionStyle compares the previous StyleContent with the new one, removes or
 * adds vector layers at once and cross-fades raster layers. currentStyle and animator carry the
 * state from one transition to the next.
 */
package io.pellatro.mapwizesdk.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.expressions.Expression;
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

import io.pellatro.mapwizesdk.api.Layer2;

import java.util.ArrayList;
import java.util.List;

class MapLayerManager {

    private MapboxMap map;
    private LayerSourceLoader layerLoader;

    private GeoJsonSource markerSource;
    private GeoJsonSource venueSource;
    private GeoJsonSource placeSource;
    private GeoJsonSource markerLineSource;
    private GeoJsonSource directionSource;
    private SymbolLayer placeLayer;
    private SymbolLayer venueLayer;
    /**
     * Color for marker titles, one-marker and direction titles and marker outlines. It is fixed
     * into those layers at construction, so changing the field later does not restyle them.
     */
    String mainColor;

    /**
     * The running cross-fade, if any; a new transition cancels it first.
     */
    private ValueAnimator animator;
    /**
     * The style applied by the last transition, null until the first; it becomes oldStyle for the
     * next one.
     */
    private StyleContent currentStyle;

    /**
     * The map must already have a loaded style. Otherwise every factory call returns null, and the
     * later set methods throw NullPointerException on the null fields. Creation order fixes the
     * stack of these layers, from bottom to top: venue-polygon-layer, venue-layer, connector
     * layer, place-fill-layer, place-stroke-layer, marker-stroke-layer, place-symbol-layer,
     * marker-symbol-layer, direction-marker-layer, one-marker-symbol-layer.
     */
    MapLayerManager(MapView mapView, MapboxMap map, String mainColor) {

        this.map = map;
        this.layerLoader = new LayerSourceLoader(mapView.getContext());
        this.mainColor = mainColor;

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
        MapLayerFactory.createMarkerSymbolLayer(mapView.getContext(), map, this.mainColor);
        // Add custom one marker symbol layer
        MapLayerFactory.createOneMarkerSymbolLayer(mapView.getContext(), map, this.mainColor);
        // Add custom direction marker symbol layer
        MapLayerFactory.createDirectionMarkerLayer(mapView.getContext(), map, this.mainColor);
        // Add stroke marker symbol layer
        MapLayerFactory.createMarkerStrokeLayer(map, this.mainColor);
    }

    /**
     * language is appended to "title_" to form a property name, e.g. "fr" gives "title_fr".
     */
    void setVenueTitle(String language) {
        // Coalesce tries the custom-layer key, then title_<language>, then title, so a venue that
        // has only title shows it whatever the language.
        PropertyValue venueTitleExpression = PropertyFactory.textField(Expression.coalesce(
                Expression.get(MapStyleDefaults.customLayerId("title_")),
                Expression.get("title_"+language),
                Expression.get("title")
        ));
        // Only textField is replaced; the icon, size, offset and filter set by MapLayerFactory
        // stay.
        venueLayer.setProperties(new PropertyValue[]{venueTitleExpression});
    }

    void setMarkerFeatures(FeatureCollection featureCollection) {
        markerSource.setGeoJson(featureCollection);
    }

    void setPlaceFeatures(FeatureCollection featureCollection) {
        placeSource.setGeoJson(featureCollection);
    }

    void setVenueFeatures(FeatureCollection featureCollection) {
        venueSource.setGeoJson(featureCollection);
    }

    void setMarkerLineFeatures(FeatureCollection featureCollection) {
        markerLineSource.setGeoJson(featureCollection);
    }

    void setPlaceTitle(String language) {
        // Unlike the venue title, the language lookup is wrapped in the title-display switch, so a
        // place whose title-display is false still shows an empty title after a language change.
        PropertyValue expression = PropertyFactory.textField(
                Expression.switchCase(
                    Expression.toBool(CustomIconExpression.createIconExpression("title-display")),
                    Expression.coalesce(
                            Expression.get(MapStyleDefaults.customLayerId("title_")),
                            Expression.get("title_"+language),
                            Expression.get("title")
                    ),
                    Expression.literal("")
                )
        );
        placeLayer.setProperties(new PropertyValue[]{expression});
    }

    void clearPlaceFeatures() {
        // An empty FeatureCollection empties place-symbol-source, which clears every layer that
        // reads it: place icons, fills, strokes and connector icons.
        placeSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    public void setDirectionFeatures(FeatureCollection featureCollection) {
        directionSource.setGeoJson(featureCollection);
    }

    void applyStyles(List<Layer2> styleList) {
        // The loader's result is posted to the main looper, so transitionStyle and all its style
        // edits run on the main thread whichever thread the callback comes from. currentStyle is
        // read only when the runnable runs, so back-to-back calls chain, each comparing against
        // the style the previous one left.
        layerLoader.loadLayers(styleList, (data) -> {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> {
                transitionStyle(currentStyle, data.build());
            };
            mainHandler.post(runnable);

        });

    }

    /**
     * Clearing goes through the same loader and main-thread transition as applying, with an empty
     * list.
     */
    void clearStyles() {
        this.applyStyles(new ArrayList<>());
    }

    private void transitionStyle(StyleContent oldStyle, StyleContent newStyle) {


        // ValueAnimator.cancel also calls onAnimationEnd, so the interrupted fade finishes at
        // once: its new rasters go to full opacity, and its old rasters and sources are removed
        // before this transition starts.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        List<String> commonSourceIds = StyleContent.findCommonSourceIds(oldStyle, newStyle);

        List<RasterLayer> oldRasterLayers = new ArrayList<>();
        List<RasterSource> oldRasterSources = new ArrayList<>();
        List<RasterLayer> newRasterLayers = new ArrayList<>();

        if (oldStyle != null) {
            for (Layer layer : oldStyle.layers) {
                // Layer ids are compared with the substrings fill-, fillExtrusion- and line-
                // removed, so "fill-abc" matches the source id "abc". Layers of sources shared by
                // both styles stay untouched; when newStyle is null, nothing is kept.
                if (newStyle != null && commonSourceIds.contains(layer.getId().replace("fill-", "").replace("fillExtrusion-", "").replace("line-", ""))) {
                    continue;
                }

                // Old raster layers are not removed here but collected so they can fade out; old
                // fill, extrusion and line layers go immediately.
                if (layer instanceof RasterLayer) {
                    oldRasterLayers.add((RasterLayer) layer);
                }
                if (layer instanceof FillLayer || layer instanceof FillExtrusionLayer || layer instanceof LineLayer) {
                    map.getStyle().removeLayer(layer.getId());
                }
            }
           // Sources are handled after layers because Mapbox refuses to remove a source that a
           // layer still uses. GeoJSON sources go at once, while raster sources wait for the fade
           // to end together with their layers.
           for (Source source : oldStyle.sources) {
                if (newStyle != null && commonSourceIds.contains(source.getId())) {
                    continue;
                }
                if (source instanceof RasterSource) {
                    oldRasterSources.add((RasterSource) source);
                }
               if (source instanceof GeoJsonSource) {
                   map.getStyle().removeSource(source.getId());
               }
            }
        }

        if (newStyle != null) {
            for (Source source : newStyle.sources) {
                // With no previous style, every new source is added; otherwise ids already in the
                // map, such as the shared ones, are skipped. Sources go in before layers so that
                // each layer finds its source.
                if (oldStyle != null && map.getStyle().getSource(source.getId()) != null) {
                    continue;
                }
                map.getStyle().addSource(source);
            }
            for (Layer layer : newStyle.layers) {
                if (oldStyle != null && map.getStyle().getLayer(layer.getId()) != null) {
                    continue;
                }
                // New raster layers start at opacity 0 under venue-layer, and the animator fades
                // them in.
                if (layer instanceof RasterLayer) {
                    newRasterLayers.add((RasterLayer) layer);
                    layer.setProperties(new PropertyValue[]{PropertyFactory.rasterOpacity(0f)});
                    map.getStyle().addLayerBelow(layer, "venue-layer");
                }

                if (layer instanceof FillLayer || layer instanceof LineLayer) {
                    map.getStyle().addLayerBelow(layer, "venue-layer");
                }
                // Extrusions go under place-symbol-layer, above the place fills and the venue
                // layers, while flat fills and lines go under venue-layer.
                if (layer instanceof FillExtrusionLayer) {
                    map.getStyle().addLayerBelow(layer, "place-symbol-layer");
                }

            }
        }

        // A 500 ms ramp from 0 to 1; for example, at value 0.3 new rasters have opacity 0.3 and
        // old ones 0.7.
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(500);
        animator.addUpdateListener(animation -> {
            float animatedValue = (float)animation.getAnimatedValue();
            float oldAlpha = 1.0f - animatedValue;
            float newAlpha = animatedValue;
            for (RasterLayer layer: newRasterLayers) {
                layer.setProperties(new PropertyValue[]{PropertyFactory.rasterOpacity(newAlpha)});
            }
            for (RasterLayer layer: oldRasterLayers) {
                layer.setProperties(new PropertyValue[]{PropertyFactory.rasterOpacity(oldAlpha)});
            }

        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // At the end, new rasters are pinned at exactly 1, then old raster layers are
                // removed before their sources, for the same reason as above.
                for (RasterLayer layer: newRasterLayers) {
                    layer.setProperties(new PropertyValue[]{PropertyFactory.rasterOpacity(1f)});
                }
                for (RasterLayer layer: oldRasterLayers) {
                    map.getStyle().removeLayer(layer.getId());
                }
                for (RasterSource source: oldRasterSources) {
                    map.getStyle().removeSource(source.getId());
                }
            }
        });
        animator.start();
        // currentStyle moves to newStyle as soon as the fade starts, so a transition begun
        // mid-fade treats newStyle as its old style.
        currentStyle = newStyle;
    }

}
