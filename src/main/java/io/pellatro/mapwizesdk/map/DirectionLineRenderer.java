package io.pellatro.mapwizesdk.map;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.l;
import com.mapbox.mapboxsdk.maps.m;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.c_2;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import f.b.a.h.b_2;

import io.pellatro.mapwizesdk.api.GeoJsonUtils;
import io.pellatro.mapwizesdk.api.Route;

import java.util.List;

import org.json.JSONException;

class DirectionLineRenderer {
    private m map;
    private GeoJsonSource directionLineSource;
    private LineLayer directionLineLayer;
    private LineLayer directionDashLayer;
    private GeoJsonSource navigationSource;
    private LineLayer navigationLayer;

    private IconStyle directionLineStyle;
    private IconStyle directionDashStyle;
    private IconStyle navigationStyle;


    /**
     * color must be a value Color.parseColor accepts, such as "#RRGGBB". Otherwise
     * IllegalArgumentException is thrown while the layers are being set up.
     */
    DirectionLineRenderer(l mapView, m mapboxMap, String color) {
        this.map = mapboxMap;
        // The source and the layer share one id string; in a Mapbox style, layer ids and source
        // ids are kept separately.
        directionLineSource = new GeoJsonSource("direction-line-layer");
        this.map.a().a(directionLineSource);
        directionLineLayer = new LineLayer("direction-line-layer", "direction-line-layer");
        directionLineLayer.a(
                c_2.a(b_2.a(Color.parseColor(color))),
                c_2.g(6f),
                c_2.f("round"),
                c_2.d("round")
        );
        this.map.a().b(directionLineLayer, "connector-plac-symbol-layer");

        // Reads from the direction line source, so the dash layer draws the same geometry as the
        // line layer.
        directionDashLayer = new LineLayer("direction-dash-layer", "direction-line-layer");
        directionDashLayer.a(
                c_2.e(color),
                c_2.g(4f),
                c_2.f("round"),
                c_2.d("round")
        );
        this.map.a().a(directionDashLayer, "direction-line-layer");

        navigationSource = new GeoJsonSource("navigation-layer");
        this.map.a().a(navigationSource);
        navigationLayer = new LineLayer("navigation-layer", "navigation-layer");
        navigationLayer.a(
                c_2.e("white"),
                c_2.g(6f),
                c_2.f("round"),
                c_2.d("round")
        );
        this.map.a().b(navigationLayer, "place-symbol-layer");

        // Captures the properties as first set, so applyStyle can fall back to them when options
        // or single values are null.
        directionLineStyle = readStyle(directionLineLayer);
        directionDashStyle = readStyle(directionDashLayer);
        navigationStyle = readStyle(navigationLayer);
    }

    /**
     * Each inner list becomes one line string. On JSONException the trace is printed and the
     * source is not updated.
     */
    void updateNavigationPath(List<List<LatLng>> paths) {
        try {
            navigationSource.a(GeoJsonUtils.lineStringsToGeoJson(paths));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On JSONException the trace is printed and the source is not updated.
     */
    void updateDirectionPath(List<Route> coordinates) {
        try {
            directionLineSource.a(GeoJsonUtils.pathsToGeoJson(coordinates).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets an empty FeatureCollection rather than removing the source, so the layers stay in place
     * for the next update.
     */
    void clearNavigationPath() {
        navigationSource.a("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    void clearDirectionPath() {
        directionLineSource.a("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    /**
     * Null options resets all three layers to the styles read at construction.
     */
    public void applyStyle(DirectionOptions options) {
        if (options == null) {
            applyStyleTo(null, directionLineStyle, directionLineLayer);
            applyStyleTo(null, directionDashStyle, directionDashLayer);
            applyStyleTo(null, navigationStyle, navigationLayer);
            return;
        }
        applyStyleTo(options.getStartIcon(), directionLineStyle, directionLineLayer);
        applyStyleTo(options.getEndIcon(), directionDashStyle, directionDashLayer);
        applyStyleTo(options.getPathStyle(), navigationStyle, navigationLayer);
    }

    /**
     * Each property value is cast to the type IconStyle expects; a value of another type throws
     * ClassCastException.
     */
    public IconStyle readStyle(LineLayer layer) {
        IconStyle.Builder builder = new IconStyle.Builder();
        builder.setRotation((Float) layer.j().a_6);
        builder.setIconId((String) layer.d().a_6);
        builder.setOffsetX((Float) layer.b_4().a_6);
        builder.setOffsetY((Float) layer.h().a_6);
        builder.setScale((Float) layer.g().a_6);
        builder.setZIndex((Float) layer.i().a_6);
        builder.setLabel((String) layer.f().a_6);
        builder.setColor((String) layer.c().a_6);
        builder.setPadding((Float[]) layer.e().a_6);
        return builder.build();
    }


    /**
     * Each property takes the style's value when it is non-null, else the fallback's; a null style
     * applies the fallback entirely.
     */
    private void applyStyleTo(IconStyle style, IconStyle fallback, LineLayer layer) {
        if (style != null) {
            layer.a(
                    c_2.g(style.getRotation() != null ? style.getRotation() : fallback.getRotation()),
                    c_2.e(style.getIconId() != null ? style.getIconId() : fallback.getIconId()),
                    c_2.c(style.getOffsetX() != null ? style.getOffsetX() : fallback.getOffsetX()),
                    c_2.e(style.getOffsetY() != null ? style.getOffsetY() : fallback.getOffsetY()),
                    c_2.d(style.getScale() != null ? style.getScale() : fallback.getScale()),
                    c_2.f(style.getZIndex() != null ? style.getZIndex() : fallback.getZIndex()),
                    c_2.f(style.getLabel() != null ? style.getLabel() : fallback.getLabel()),
                    c_2.d(style.getColor() != null ? style.getColor() : fallback.getColor()),
                    c_2.a(style.getPadding() != null ? style.getPadding() : fallback.getPadding())
            );
        } else {
            layer.a(
                    c_2.g(fallback.getRotation()),
                    c_2.e(fallback.getIconId()),
                    c_2.c(fallback.getOffsetX()),
                    c_2.e(fallback.getOffsetY()),
                    c_2.d(fallback.getScale()),
                    c_2.f(fallback.getZIndex()),
                    c_2.f(fallback.getLabel()),
                    c_2.d(fallback.getColor()),
                    c_2.a(fallback.getPadding())
            );
        }
    }
}
