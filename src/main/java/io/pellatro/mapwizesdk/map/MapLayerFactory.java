package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import c.b.b.u.a.a_2;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

/**
 * Builds the SDK's GeoJSON sources and style layers. Every method returns null and adds nothing
 * when map or map.a() is null. Layers name their source, and often another layer, by string id.
 * Create each named source and layer before the layer that names it; MapLayerManager's constructor
 * follows this order.
 */
class MapLayerFactory {

    static SymbolLayer createPlaceSymbolLayer(Context context, MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        // Reads "place-symbol-source", which createPlaceSymbolSource registers. The fill, stroke
        // and connector layers read the same source and are told apart only by their filters.
        SymbolLayer layer = new SymbolLayer("place-symbol-layer", "place-symbol-source");
        // Filter on marker-display
        a_2 markerDisplayExpression = a_2.c(new a_2[]{
                a_2.a(MapStyleDefaults.customLayerId("marker-display")),
                a_2.a("marker-display")
        });
        a_2 markerDisplayFilter = a_2.c(markerDisplayExpression);
        a_2 markerTypeFeatureFilter = a_2.c(a_2.a(a_2.a("object-class"),"place")); // Filter on object-class
        // Only Point features pass. Polygons from the same source go to place-fill-layer and
        // place-stroke-layer. The zoom filter below, with its isPromoted bypass and its 15 and 50,
        // is repeated in those two layers; keep all three in step so icons and polygons appear at
        // the same zooms.
        a_2 geometryFilter = a_2.a(a_2.a_6(), "Point");
        // Filter on zoom level
        a_2 zoomFilter = a_2.b(new a_2[]{
                a_2.a(new a_2[]{
                        a_2.b(a_2.b(), a_2.c(new a_2[]{a_2.a("min-zoom"), a_2.a(15d)})),
                        a_2.c(a_2.b(), a_2.c(new a_2[]{a_2.a("max-zoom"), a_2.a(50d)}))
                }),
                a_2.b("isPromoted") // if the place is promoted we skip the zoom check
        });
        // Set filter for place symbol layer
        layer.a(a_2.a(new a_2[]{markerDisplayFilter, markerTypeFeatureFilter, geometryFilter, zoomFilter}));

        // 0.7 dp in pixels: 1.4 px at display density 2.0, 2.1 px at density 3.0.
        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f,
                context.getResources().getDisplayMetrics());

        // setPlaceTitle later passes this layer a new PropertyFactory.t value built from the same
        // "title-display" check.
        layer.a(
                PropertyFactory.e(true),
                PropertyFactory.j(CustomIconExpression.createIconExpression("icon-url")),
                PropertyFactory.b(applyDimension),
                PropertyFactory.t(a_2.e(a_2.c(CustomIconExpression.createIconExpression("title-display")),
                        CustomIconExpression.createIconExpression("title_"),
                        a_2.c(""))),
                PropertyFactory.h("left"),
                PropertyFactory.j(MapStyleDefaults.textSize),
                PropertyFactory.b(MapStyleDefaults.unitPair),
                PropertyFactory.i("white"),
                PropertyFactory.i(MapStyleDefaults.haloWidth),
                PropertyFactory.a(MapStyleDefaults.regularFonts),
                PropertyFactory.q(CustomIconExpression.createIconExpression("order"))
        );

        // Names "venue-layer", so createVenueSymbolLayer must run before this method.
        map.a().a(layer, "venue-layer");

        return layer;
    }

    static SymbolLayer createVenueSymbolLayer(Context context, MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        // setVenueTitle later passes this layer a new PropertyFactory.t value that also tries a
        // language-suffixed title property.
        SymbolLayer layer = new SymbolLayer("venue-layer", "venue-source");

        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f,
                context.getResources().getDisplayMetrics());

        layer.a(
                PropertyFactory.b("{icon-url}"),
                PropertyFactory.t(a_2.c(new a_2[]{
                        a_2.a(MapStyleDefaults.customLayerId("title_")),
                        a_2.a("title")
                })),
                PropertyFactory.h("left"),
                PropertyFactory.b(applyDimension),
                PropertyFactory.v(
                        a_2.b(
                                a_2.b(), //Zoom
                                a_2.a(0f), //Size below zoom 14
                                a_2.a(14f, 12) //Size from zoom 14
                        )
                ),
                PropertyFactory.b(MapStyleDefaults.unitPair),
                PropertyFactory.e(true),
                PropertyFactory.i("white"),
                PropertyFactory.i(MapStyleDefaults.haloWidth),
                PropertyFactory.a(MapStyleDefaults.regularFonts)
        );

        // venue-polygon-layer reads the same venue-source but sets no filter of its own.
        a_2 filter = a_2.a(new a_2[]{
                a_2.b(
                        a_2.c(
                                a_2.a("is-hidden")
                        ),
                        true
                ),
                a_2.a(
                        a_2.a_6(),
                        "Point"
                )
        });
        layer.a(filter);

        // The only layer here whose neighbour id is not created by this class.
        map.a().b(layer, "com.mapbox.annotations.points");

        return layer;
    }

    /**
     * The id must match the source named by marker-symbol-layer.
     */
    static GeoJsonSource createMarkerSymbolSource(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        GeoJsonSource source = new GeoJsonSource("marker-symbol-source");
        map.a().a(source);
        return source;
    }
    /**
     * The id must match the source named by the place symbol, fill, stroke and connector layers.
     */
    static GeoJsonSource createPlaceSymbolSource(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        GeoJsonSource placeSymbolSource = new GeoJsonSource("place-symbol-source");
        map.a().a(placeSymbolSource);
        return placeSymbolSource;
    }
    /**
     * The id must match the source named by venue-layer and venue-polygon-layer.
     */
    static GeoJsonSource createVenueSource(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        GeoJsonSource venueSource = new GeoJsonSource("venue-source");
        map.a().a(venueSource);
        return venueSource;
    }

    /**
     * Reads "marker-line-source", not the marker symbol source, so createMarkerLineSource must run
     * first. Only its Point features are kept here; marker-stroke-layer draws its Polygon
     * features.
     */
    static SymbolLayer createOneMarkerSymbolLayer(Context context, MapboxMap map, String selectedMarkerColor){
        if (map == null || map.a() == null) {
            return null;
        }
        SymbolLayer layer = new SymbolLayer("one-marker-symbol-layer", "marker-line-source");

        // Filter on geometry
        a_2 geometryFilter = a_2.a(a_2.a_6(), "Point");
        layer.a(a_2.a(new a_2[]{geometryFilter}));

        // Display config
        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
                context.getResources().getDisplayMetrics());
        // applyDimension is 0.3 dp in pixels, e.g. 0.6 px at density 2.0. The place and venue
        // layers use 0.7 dp.
        layer.a(
                PropertyFactory.e(true),
                PropertyFactory.j(a_2.a("marker-icon-name")),
                PropertyFactory.g("viewport-y"),
                PropertyFactory.b(applyDimension),
                PropertyFactory.t(a_2.a("title_")),
                PropertyFactory.a(true),
                PropertyFactory.h("left"),
                PropertyFactory.j(MapStyleDefaults.textSize),
                PropertyFactory.s(a_2.c(selectedMarkerColor)),
                PropertyFactory.b(new Float[]{1f, -1f}),
                PropertyFactory.i("white"),
                PropertyFactory.i(MapStyleDefaults.haloWidth),
                PropertyFactory.a(MapStyleDefaults.boldFonts));

        // Names "marker-symbol-layer", which must already exist.
        map.a().a(layer, "marker-symbol-layer");

        return layer;
    }

    /**
     * Reads venue-source with no filter, so it gets both Point and Polygon features.
     */
    static FillLayer createVenuePolygonLayer(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        FillLayer layer = new FillLayer("venue-polygon-layer", "venue-source");

        map.a().b(layer, "venue-layer");

        a_2 color = a_2.a(Color.RED);
        a_2 opacity = a_2.a(0.0);
        layer.a(
                PropertyFactory.e(color),
                PropertyFactory.h(opacity)
        );

        return layer;
    }

    static SymbolLayer createConnectorPlaceLayer(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        // Unlike the place symbol layer, there is no geometry filter and no isPromoted bypass of
        // the zoom filter.
        SymbolLayer layer = new SymbolLayer("connector-plac-symbol-layer", "place-symbol-source");

        // Filter on object-class
        a_2 markerTypeFilter = a_2.c(a_2.a(a_2.a("object-class"),"connectorPlace"));

        // Filter on zoom level
        a_2 zoomFilter = a_2.a(new a_2[]{
                a_2.b(a_2.b(), a_2.c(new a_2[]{a_2.a("min-zoom"), a_2.a(15d)})),
                a_2.c(a_2.b(), a_2.c(new a_2[]{a_2.a("max-zoom"), a_2.a(50d)}))
        });
        layer.a(a_2.a(new a_2[]{zoomFilter, markerTypeFilter}));

        // A fixed 1.8, not scaled by display density.
        layer.a(
                PropertyFactory.j(CustomIconExpression.createIconExpression("icon-url")),
                PropertyFactory.b(1.8f)
        );

        map.a().a(layer, "venue-layer");

        return layer;
    }

    /**
     * Each value pairs a per-feature property name, such as "marker-icon-scale", with a default.
     * markerTitleColor is the default placed beside "marker-title-color".
     */
    static SymbolLayer createMarkerSymbolLayer(Context context, MapboxMap map, String markerTitleColor){
        if (map == null || map.a() == null) {
            return null;
        }
        // Create the layer to represent the pellatro marker
        SymbolLayer layer = new SymbolLayer("marker-symbol-layer", "marker-symbol-source");

        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
                context.getResources().getDisplayMetrics());

        layer.a(
                PropertyFactory.e(true),
                PropertyFactory.j(a_2.a("marker-icon-name")),
                PropertyFactory.m(a_2.c(new a_2[]{a_2.a("marker-icon-scale"), a_2.a(applyDimension)})),
                PropertyFactory.i(a_2.c(new a_2[]{a_2.a("marker-icon-anchor"), a_2.c("center")})),
                PropertyFactory.t(a_2.a("title_")),
                PropertyFactory.b(true),
                PropertyFactory.d(false),
                PropertyFactory.r(a_2.c(new a_2[]{a_2.a("marker-anchor"), a_2.c("left")})),
                PropertyFactory.v(a_2.c(new a_2[]{a_2.a("marker-font-size"), a_2.a(MapStyleDefaults.textSize)})),
                PropertyFactory.s(a_2.c(new a_2[]{a_2.a("marker-title-color"), a_2.c(markerTitleColor)})),
                PropertyFactory.k(a_2.c(new a_2[]{a_2.a("marker-icon-offset"), a_2.a(MapStyleDefaults.zeroPair)})),
                PropertyFactory.u(a_2.c(new a_2[]{a_2.a("marker-offset"), a_2.a(MapStyleDefaults.unitPair)})),
                PropertyFactory.i("white"),
                PropertyFactory.i(MapStyleDefaults.haloWidth),
                PropertyFactory.a(MapStyleDefaults.boldFonts)
        );

        // Names "place-symbol-layer", so createPlaceSymbolLayer must run first.
        map.a().a(layer, "place-symbol-layer");
        return layer;
    }

    /**
     * Polygon features of place-symbol-source only, with the same zoom and isPromoted rule as the
     * place symbol layer.
     */
    static FillLayer createPlaceFillLayer(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        FillLayer layer = new FillLayer("place-fill-layer", "place-symbol-source");
        // Fill polygon based on geometry expected to be Polygon

        a_2 polygonTypeFilter = a_2.a(a_2.a_6(), "Polygon");
        a_2 polygonDisplay = a_2.c(new a_2[]{
                a_2.a(MapStyleDefaults.customLayerId("polygon-display")),
                a_2.a("polygon-display")
        });
        a_2 polygonDisplayFilter = a_2.c(polygonDisplay);

        // Filter on zoom level
        a_2 zoomFilter = a_2.b(new a_2[]{
                a_2.a(new a_2[]{
                        a_2.b(a_2.b(), a_2.c(new a_2[]{a_2.a("min-zoom"), a_2.a(15d)})),
                        a_2.c(a_2.b(), a_2.c(new a_2[]{a_2.a("max-zoom"), a_2.a(50d)}))
                }),
                a_2.b("isPromoted") // if the place is promoted we skip the zoom check
        });

        layer.a(a_2.a(new a_2[]{polygonTypeFilter, polygonDisplayFilter, zoomFilter}));

        // place-stroke-layer names this id, so this method must run before createPlaceStrokeLayer.
        map.a().a(layer, "venue-layer");

        a_2 color = CustomIconExpression.createIconExpression("fill-color");
        a_2 opacity = CustomIconExpression.createIconExpression("fill-opacity");

        layer.a(
                PropertyFactory.e(color),
                PropertyFactory.h(opacity)
        );

        return layer;
    }

    static LineLayer createPlaceStrokeLayer(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        LineLayer layer = new LineLayer("place-stroke-layer", "place-symbol-source");

        // Stroke polygon based on geometry expected to be Polygon

        a_2 polygonTypeFilter = a_2.a(a_2.a_6(), "Polygon");
        a_2 polygonDisplay = a_2.c(new a_2[]{
                a_2.a(MapStyleDefaults.customLayerId("polygon-display")),
                a_2.a("polygon-display")
        });
        a_2 polygonDisplayFilter = a_2.c(polygonDisplay);

        // Filter on zoom level
        a_2 zoomFilter = a_2.b(new a_2[]{
                a_2.a(new a_2[]{
                        a_2.b(a_2.b(), a_2.c(new a_2[]{a_2.a("min-zoom"), a_2.a(15d)})),
                        a_2.c(a_2.b(), a_2.c(new a_2[]{a_2.a("max-zoom"), a_2.a(50d)}))
                }),
                a_2.b("isPromoted") // if the place is promoted we skip the zoom check
        });

        layer.a(a_2.a(new a_2[]{polygonTypeFilter,polygonDisplayFilter, zoomFilter}));

        // Names "place-fill-layer", created by createPlaceFillLayer.
        map.a().a(layer, "place-fill-layer");

        a_2 color = CustomIconExpression.createIconExpression("stroke-color");
        a_2 opacity = CustomIconExpression.createIconExpression("stroke-opacity");
        // Two zoom stops: 0 at zoom 15, and the feature's "stroke-width" at zoom 21.
        a_2 strokeWidth = a_2.a(a_2.a_7(), a_2.b(),
                new a_2.d_2[]{
                        a_2.a(15.0f, 0.0d),
                        a_2.a(21.0f, a_2.d(CustomIconExpression.createIconExpression("stroke-width")))
                }
        );

        layer.a(
                PropertyFactory.n(color),
                PropertyFactory.o(opacity),
                PropertyFactory.p(strokeWidth)
        );

        return layer;
    }

    static GeoJsonSource createDirectionMarkerSource(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        GeoJsonSource directionMarkerSource = new GeoJsonSource("direction-marker-symbol-source");
        map.a().a(directionMarkerSource);
        return directionMarkerSource;
    }

    static GeoJsonSource createMarkerLineSource(MapboxMap map){
        if (map == null || map.a() == null) {
            return null;
        }
        GeoJsonSource markerLineSource = new GeoJsonSource("marker-line-source");
        map.a().a(markerLineSource);
        return markerLineSource;
    }

    static LineLayer createMarkerStrokeLayer(MapboxMap map, String markerStrokeColor){
        if (map == null || map.a() == null) {
            return null;
        }

        LineLayer layer = new LineLayer("marker-stroke-layer", "marker-line-source");

        // Filter on geometry
        a_2 geometryFilter = a_2.a(a_2.a_6(), "Polygon");
        layer.a(a_2.a(new a_2[]{geometryFilter}));

        // Names "place-symbol-layer", which must already exist.
        map.a().b(layer, "place-symbol-layer");

        // Display config
        layer.a(
                PropertyFactory.n(a_2.c(markerStrokeColor)),
                PropertyFactory.o(a_2.a(1f)),
                PropertyFactory.p(a_2.a(2.5f))
        );

        return layer;
    }

    static SymbolLayer createDirectionMarkerLayer(Context context, MapboxMap map, String titleColor){
        if (map == null || map.a() == null) {
            return null;
        }

        // Reads "direction-marker-symbol-source", so createDirectionMarkerSource must run first.
        SymbolLayer layer = new SymbolLayer("direction-marker-layer", "direction-marker-symbol-source");

        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
                context.getResources().getDisplayMetrics());
        layer.a(
                PropertyFactory.e(true),
                PropertyFactory.j(a_2.a("marker-icon-name")),
                PropertyFactory.g("viewport-y"),
                PropertyFactory.b(applyDimension),
                PropertyFactory.b(true),
                PropertyFactory.t(a_2.a("title_")),
                PropertyFactory.a(true),
                PropertyFactory.c(true),
                PropertyFactory.i(a_2.c(new a_2[]{a_2.a("marker-icon-anchor"), a_2.c("center")})),
                PropertyFactory.k(a_2.c(new a_2[]{a_2.a("marker-icon-offset"), a_2.a(MapStyleDefaults.zeroPair)})),
                PropertyFactory.h("left"),
                PropertyFactory.j(MapStyleDefaults.textSize),
                PropertyFactory.s(a_2.c("#000000")),
                PropertyFactory.b(MapStyleDefaults.unitPair),
                PropertyFactory.i("white"),
                PropertyFactory.i(MapStyleDefaults.haloWidth),
                PropertyFactory.a(MapStyleDefaults.boldFonts));

        // Names "marker-symbol-layer", which must already exist.
        map.a().a(layer, "marker-symbol-layer");
        return layer;
    }
}
