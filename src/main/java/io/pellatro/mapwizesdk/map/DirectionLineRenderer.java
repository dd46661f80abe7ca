/*
 * Draws routes on the map through two GeoJSON sources and three line layers, all added to the
 * map's current style in the constructor. The direction source feeds a wide, darkened line with a
 * narrower dash line stacked on it; the navigation source feeds a white line. Update and clear
 * only swap source data, so the layers stay in the style throughout. Right after creating the
 * layers, the constructor snapshots each one's properties. applyStyle later merges caller styles
 * over those snapshots, and a null options resets every layer to its snapshot.
 */
package io.pellatro.mapwizesdk.map;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.pellatro.mapwizesdk.utils.ColorUtils;

import io.pellatro.mapwizesdk.api.GeoJsonUtils;
import io.pellatro.mapwizesdk.api.Route;

import java.util.List;

import org.json.JSONException;

class DirectionLineRenderer {
    private MapboxMap map;
    private GeoJsonSource directionLineSource;
    private LineLayer directionLineLayer;
    private LineLayer directionDashLayer;
    private GeoJsonSource navigationSource;
    private LineLayer navigationLayer;

    /**
     * Snapshots taken once in the constructor and never changed, so the fallbacks stay the
     * construction-time look whatever applyStyle applied since.
     */
    private IconStyle directionLineStyle;
    private IconStyle directionDashStyle;
    private IconStyle navigationStyle;


    /**
     * Needs mapboxMap.getStyle() to return a style, since every source and layer is added to it
     * here. color must be a string Color.parseColor accepts.
     */
    DirectionLineRenderer(MapView mapView, MapboxMap mapboxMap, String color) {
        this.map = mapboxMap;
        directionLineSource = new GeoJsonSource("direction-line-layer");
        this.map.getStyle().addSource(directionLineSource);
        // The second argument is the source id, so this layer draws the directionLineSource
        // geometry.
        directionLineLayer = new LineLayer("direction-line-layer", "direction-line-layer");
        directionLineLayer.setProperties(
                PropertyFactory.lineColor(ColorUtils.darker(Color.parseColor(color))),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineCap("round")
        );
        // Placed beneath the layer with id connector-plac-symbol-layer, so the route draws under
        // it.
        this.map.getStyle().addLayerBelow(directionLineLayer, "connector-plac-symbol-layer");

        // Reads the same source as the wide line, so both layers always draw the same geometry.
        directionDashLayer = new LineLayer("direction-dash-layer", "direction-line-layer");
        directionDashLayer.setProperties(
                PropertyFactory.lineColor(color),
                PropertyFactory.lineWidth(4f),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineCap("round")
        );
        // Stacked on the wide layer. Width 6 under width 4 leaves a 1-pixel darkened border on
        // each side of the dash color.
        this.map.getStyle().addLayerAbove(directionDashLayer, "direction-line-layer");

        navigationSource = new GeoJsonSource("navigation-layer");
        this.map.getStyle().addSource(navigationSource);
        navigationLayer = new LineLayer("navigation-layer", "navigation-layer");
        navigationLayer.setProperties(
                PropertyFactory.lineColor("white"),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineCap("round")
        );
        this.map.getStyle().addLayerBelow(navigationLayer, "place-symbol-layer");

        // Taken last, after setProperties, so each snapshot holds the values set above.
        directionLineStyle = readStyle(directionLineLayer);
        directionDashStyle = readStyle(directionDashLayer);
        navigationStyle = readStyle(navigationLayer);
    }

    void updateNavigationPath(List<List<LatLng>> paths) {
        try {
            // On a JSONException nothing is set, so the previously drawn navigation path stays
            // visible.
            navigationSource.setGeoJson(GeoJsonUtils.lineStringsToGeoJson(paths));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each Route becomes part of one GeoJSON document for the shared direction source. On failure
     * the old direction path remains.
     */
    void updateDirectionPath(List<Route> coordinates) {
        try {
            directionLineSource.setGeoJson(GeoJsonUtils.pathsToGeoJson(coordinates).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void clearNavigationPath() {
        // An empty FeatureCollection leaves the layer in the style but draws nothing, and a later
        // update refills it.
        navigationSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    void clearDirectionPath() {
        directionLineSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    /**
     * Every layer is rewritten on each call, so properties missing from the options return to
     * their snapshot values, not to a previously applied style.
     */
    public void applyStyle(DirectionOptions options) {
        if (options == null) {
            applyStyleTo(null, directionLineStyle, directionLineLayer);
            applyStyleTo(null, directionDashStyle, directionDashLayer);
            applyStyleTo(null, navigationStyle, navigationLayer);
            return;
        }
        applyStyleTo(options.getDirectionLineStyle(), directionLineStyle, directionLineLayer);
        applyStyleTo(options.getDirectionDashStyle(), directionDashStyle, directionDashLayer);
        applyStyleTo(options.getNavigationLineStyle(), navigationStyle, navigationLayer);
    }

    /**
     * Copies each line property's current value into an IconStyle via the casts shown. The value
     * types must match these casts, or a ClassCastException is thrown.
     */
    public IconStyle readStyle(LineLayer layer) {
        IconStyle.Builder builder = new IconStyle.Builder();
        builder.setLineWidth((Float) layer.getLineWidth().value);
        builder.setLineColor((String) layer.getLineColor().value);
        builder.setLineBlur((Float) layer.getLineBlur().value);
        builder.setLineOffset((Float) layer.getLineOffset().value);
        builder.setLineMiterLimit((Float) layer.getLineMiterLimit().value);
        builder.setLineOpacity((Float) layer.getLineOpacity().value);
        builder.setLineJoin((String) layer.getLineJoin().value);
        builder.setLineCap((String) layer.getLineCap().value);
        builder.setLineDasharray((Float[]) layer.getLineDasharray().value);
        return builder.build();
    }


    /**
     * Property-by-property merge: each non-null field of style wins, otherwise the fallback is
     * used. Example: a style with only lineColor set keeps its color, while width returns to the
     * snapshot's 6 even if an earlier style had set 10.
     */
    private void applyStyleTo(IconStyle style, IconStyle fallback, LineLayer layer) {
        if (style != null) {
            layer.setProperties(
                    PropertyFactory.lineWidth(style.getLineWidth() != null ? style.getLineWidth() : fallback.getLineWidth()),
                    PropertyFactory.lineColor(style.getLineColor() != null ? style.getLineColor() : fallback.getLineColor()),
                    PropertyFactory.lineBlur(style.getLineBlur() != null ? style.getLineBlur() : fallback.getLineBlur()),
                    PropertyFactory.lineOffset(style.getLineOffset() != null ? style.getLineOffset() : fallback.getLineOffset()),
                    PropertyFactory.lineMiterLimit(style.getLineMiterLimit() != null ? style.getLineMiterLimit() : fallback.getLineMiterLimit()),
                    PropertyFactory.lineOpacity(style.getLineOpacity() != null ? style.getLineOpacity() : fallback.getLineOpacity()),
                    PropertyFactory.lineJoin(style.getLineJoin() != null ? style.getLineJoin() : fallback.getLineJoin()),
                    PropertyFactory.lineCap(style.getLineCap() != null ? style.getLineCap() : fallback.getLineCap()),
                    PropertyFactory.lineDasharray(style.getLineDasharray() != null ? style.getLineDasharray() : fallback.getLineDasharray())
            );
        } else {
            layer.setProperties(
                    PropertyFactory.lineWidth(fallback.getLineWidth()),
                    PropertyFactory.lineColor(fallback.getLineColor()),
                    PropertyFactory.lineBlur(fallback.getLineBlur()),
                    PropertyFactory.lineOffset(fallback.getLineOffset()),
                    PropertyFactory.lineMiterLimit(fallback.getLineMiterLimit()),
                    PropertyFactory.lineOpacity(fallback.getLineOpacity()),
                    PropertyFactory.lineJoin(fallback.getLineJoin()),
                    PropertyFactory.lineCap(fallback.getLineCap()),
                    PropertyFactory.lineDasharray(fallback.getLineDasharray())
            );
        }
    }
}
