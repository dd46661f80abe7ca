/*
 * Builds the SDK's fixed map content on the map's style: five empty GeoJSON sources, each keyed by
 * id, and the symbol, fill and line layers that draw them. Venue points, venue titles and an
 * invisible venue fill read venue-source. Place icons, place polygons with their outlines, and
 * connector icons read place-symbol-source. Markers, direction markers and marker outlines have
 * their own sources and layers. Filters pick features by geometry type, display flags,
 * object-class and a per-feature zoom window, and most styling reads feature properties, falling
 * back to literals through coalesce. Icon scales given in dp are multiplied by the screen density.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

/**
 * Builds the SDK's GeoJSON sources and style layers. Every method returns null and adds nothing
 * when map or map.getStyle() is null. Layers name their source, and often another layer, by string id.
 * Create each named source and layer before the layer that names it; MapLayerManager's constructor
 * follows this order.
 */
class MapLayerFactory {

    /**
     * Shows a place as an icon with an optional title only when all four filters pass: a truthy
     * marker-display flag, object-class "place", Point geometry, and the zoom window. The
     * custom-layer marker-display key wins over the plain one because coalesce takes the first
     * non-null value. Example: a place without min-zoom or max-zoom is visible for 15 <= zoom <
     * 50, so at zoom 14 it is hidden unless it has an isPromoted property, whose mere presence
     * passes the zoom test whatever its value.
     */
    static SymbolLayer createPlaceSymbolLayer(Context context, MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        SymbolLayer layer = new SymbolLayer("place-symbol-layer", "place-symbol-source");
        // Filter on marker-display
        Expression markerDisplayExpression = Expression.coalesce(new Expression[]{
                Expression.get(MapStyleDefaults.customLayerId("marker-display")),
                Expression.get("marker-display")
        });
        Expression markerDisplayFilter = Expression.toBool(markerDisplayExpression);
        Expression markerTypeFeatureFilter = Expression.toBool(Expression.eq(Expression.get("object-class"),"place")); // Filter on object-class
        Expression geometryFilter = Expression.eq(Expression.geometryType(), "Point");
        // Filter on zoom level
        Expression zoomFilter = Expression.any(new Expression[]{
                Expression.all(new Expression[]{
                        Expression.gte(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("min-zoom"), Expression.literal(15d)})),
                        Expression.lt(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("max-zoom"), Expression.literal(50d)}))
                }),
                Expression.has("isPromoted") // if the place is promoted we skip the zoom check
        });
        // Set filter for place symbol layer
        layer.setFilter(Expression.all(new Expression[]{markerDisplayFilter, markerTypeFeatureFilter, geometryFilter, zoomFilter}));

        // applyDimension turns 0.7 dp into pixels using the display density, so the icon scale is
        // 1.4 at density 2 and 2.1 at density 3. The title is switched on per feature by
        // title-display and is otherwise an empty string; textOptional keeps the icon when the
        // title cannot be placed.
        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f,
                context.getResources().getDisplayMetrics());

        // setPlaceTitle later passes this layer a new PropertyFactory.textField value built from the same
        // "title-display" check.
        layer.setProperties(
                PropertyFactory.textOptional(true),
                PropertyFactory.iconImage(CustomIconExpression.createIconExpression("icon-url")),
                PropertyFactory.iconSize(applyDimension),
                PropertyFactory.textField(Expression.switchCase(Expression.toBool(CustomIconExpression.createIconExpression("title-display")),
                        CustomIconExpression.createIconExpression("title_"),
                        Expression.literal(""))),
                PropertyFactory.textAnchor("left"),
                PropertyFactory.textSize(MapStyleDefaults.textSize),
                PropertyFactory.textOffset(MapStyleDefaults.unitPair),
                PropertyFactory.textHaloColor("white"),
                PropertyFactory.textHaloWidth(MapStyleDefaults.haloWidth),
                PropertyFactory.textFont(MapStyleDefaults.regularFonts),
                PropertyFactory.symbolSortKey(CustomIconExpression.createIconExpression("order"))
        );

        // Inserted directly above venue-layer, which must already exist; layers added later above
        // venue-layer, such as place-fill-layer, slip in between and so render beneath the place
        // symbols. symbolSortKey orders placement by each feature's order value.
        map.getStyle().addLayerAbove(layer, "venue-layer");

        return layer;
    }

    /**
     * Draws a venue with its icon-url image, the "{icon-url}" token being filled from each
     * feature. The title takes the custom-layer title_ key first and the plain title otherwise.
     */
    static SymbolLayer createVenueSymbolLayer(Context context, MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        // setVenueTitle later passes this layer a new PropertyFactory.textField value that also tries a
        // language-suffixed title property.
        SymbolLayer layer = new SymbolLayer("venue-layer", "venue-source");

        // Uses the same 0.7 dp density scaling as the place icons. The title size is a zoom step:
        // 0 below zoom 14, which hides venue titles on wide views, and 12 from zoom 14 on. At zoom
        // 13.9 nothing is written, and at 14 the title appears.
        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f,
                context.getResources().getDisplayMetrics());

        layer.setProperties(
                PropertyFactory.iconImage("{icon-url}"),
                PropertyFactory.textField(Expression.coalesce(new Expression[]{
                        Expression.get(MapStyleDefaults.customLayerId("title_")),
                        Expression.get("title")
                })),
                PropertyFactory.textAnchor("left"),
                PropertyFactory.iconSize(applyDimension),
                PropertyFactory.textSize(
                        Expression.step(
                                Expression.zoom(), //Zoom
                                Expression.literal(0f), //Size below zoom 14
                                Expression.stop(14f, 12) //Size from zoom 14
                        )
                ),
                PropertyFactory.textOffset(MapStyleDefaults.unitPair),
                PropertyFactory.textOptional(true),
                PropertyFactory.textHaloColor("white"),
                PropertyFactory.textHaloWidth(MapStyleDefaults.haloWidth),
                PropertyFactory.textFont(MapStyleDefaults.regularFonts)
        );

        // Keeps a feature only if is-hidden is not true and it is a Point. toBool makes a missing
        // is-hidden false, so venues without the flag are shown.
        Expression filter = Expression.all(new Expression[]{
                Expression.neq(
                        Expression.toBool(
                                Expression.get("is-hidden")
                        ),
                        true
                ),
                Expression.eq(
                        Expression.geometryType(),
                        "Point"
                )
        });
        layer.setFilter(filter);

        // Placed under the layer with id com.mapbox.annotations.points, so anything drawn in that
        // layer stays above venue icons and titles.
        map.getStyle().addLayerBelow(layer, "com.mapbox.annotations.points");

        return layer;
    }

    /**
     * Each source starts with no data, and MapLayerManager fills it later through setGeoJson.
     * Mapbox throws when a source id already exists in the style, so each of these source methods
     * can run only once per style.
     */
    static GeoJsonSource createMarkerSymbolSource(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        GeoJsonSource source = new GeoJsonSource("marker-symbol-source");
        map.getStyle().addSource(source);
        return source;
    }
    static GeoJsonSource createPlaceSymbolSource(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        GeoJsonSource placeSymbolSource = new GeoJsonSource("place-symbol-source");
        map.getStyle().addSource(placeSymbolSource);
        return placeSymbolSource;
    }
    static GeoJsonSource createVenueSource(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        GeoJsonSource venueSource = new GeoJsonSource("venue-source");
        map.getStyle().addSource(venueSource);
        return venueSource;
    }

    /**
     * Draws single-marker symbols from the Point features of marker-line-source.
     * marker-stroke-layer outlines the Polygon features of that same source, so one GeoJSON update
     * can carry both a marker and its outline.
     */
    static SymbolLayer createOneMarkerSymbolLayer(Context context, MapboxMap map, String selectedMarkerColor){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        SymbolLayer layer = new SymbolLayer("one-marker-symbol-layer", "marker-line-source");

        // Filter on geometry
        Expression geometryFilter = Expression.eq(Expression.geometryType(), "Point");
        layer.setFilter(Expression.all(new Expression[]{geometryFilter}));

        // Display config
        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
                context.getResources().getDisplayMetrics());
        // Icons use 0.3 dp scaled by density, always overlap other symbols, and are drawn in
        // screen-y order so that lower markers sit in front. Titles are bold in the color passed
        // in, offset one em right and one em up from the anchor.
        layer.setProperties(
                PropertyFactory.textOptional(true),
                PropertyFactory.iconImage(Expression.get("marker-icon-name")),
                PropertyFactory.symbolZOrder("viewport-y"),
                PropertyFactory.iconSize(applyDimension),
                PropertyFactory.textField(Expression.get("title_")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.textAnchor("left"),
                PropertyFactory.textSize(MapStyleDefaults.textSize),
                PropertyFactory.textColor(Expression.literal(selectedMarkerColor)),
                PropertyFactory.textOffset(new Float[]{1f, -1f}),
                PropertyFactory.textHaloColor("white"),
                PropertyFactory.textHaloWidth(MapStyleDefaults.haloWidth),
                PropertyFactory.textFont(MapStyleDefaults.boldFonts));

        // Inserted directly above marker-symbol-layer, which must already exist;
        // createDirectionMarkerLayer later inserts at the same spot, which pushes this layer above
        // the direction markers.
        map.getStyle().addLayerAbove(layer, "marker-symbol-layer");

        return layer;
    }

    /**
     * Paints every venue-source feature red at opacity 0, so the layer draws nothing visible. Fill
     * layers only paint polygons, so the venue Point features in the shared source are unaffected.
     * The layer is added before its properties are set, and those properties still apply to the
     * live layer.
     */
    static FillLayer createVenuePolygonLayer(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        FillLayer layer = new FillLayer("venue-polygon-layer", "venue-source");

        map.getStyle().addLayerBelow(layer, "venue-layer");

        Expression color = Expression.color(Color.RED);
        Expression opacity = Expression.literal(0.0);
        layer.setProperties(
                PropertyFactory.fillColor(color),
                PropertyFactory.fillOpacity(opacity)
        );

        return layer;
    }

    /**
     * Shows places with object-class "connectorPlace" in the same default 15-to-50 zoom window as
     * places, but with no isPromoted escape and no geometry filter. The icon size is a fixed 1.8
     * rather than a density-scaled value.
     */
    static SymbolLayer createConnectorPlaceLayer(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        SymbolLayer layer = new SymbolLayer("connector-plac-symbol-layer", "place-symbol-source");

        // Filter on object-class
        Expression markerTypeFilter = Expression.toBool(Expression.eq(Expression.get("object-class"),"connectorPlace"));

        // Filter on zoom level
        Expression zoomFilter = Expression.all(new Expression[]{
                Expression.gte(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("min-zoom"), Expression.literal(15d)})),
                Expression.lt(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("max-zoom"), Expression.literal(50d)}))
        });
        layer.setFilter(Expression.all(new Expression[]{zoomFilter, markerTypeFilter}));

        layer.setProperties(
                PropertyFactory.iconImage(CustomIconExpression.createIconExpression("icon-url")),
                PropertyFactory.iconSize(1.8f)
        );

        // Inserted directly above venue-layer, so it lands under any place layers already placed
        // there.
        map.getStyle().addLayerAbove(layer, "venue-layer");

        return layer;
    }

    /**
     * Each visual trait of a marker can be set per feature and falls back to a literal through
     * coalesce. The scale comes from marker-icon-scale, else 0.3 dp by density; the icon anchor
     * defaults to center, the text anchor to left, the font size to MapStyleDefaults.textSize and
     * the title color to markerTitleColor; the icon and text offsets also have defaults. Example:
     * a feature with marker-title-color "#000000" gets black text, while one without it uses the
     * color passed in.
     */
    static SymbolLayer createMarkerSymbolLayer(Context context, MapboxMap map, String markerTitleColor){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        // Create the layer to represent the pellatro marker
        SymbolLayer layer = new SymbolLayer("marker-symbol-layer", "marker-symbol-source");

        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
                context.getResources().getDisplayMetrics());

        // iconIgnorePlacement lets other symbols be placed over marker icons. Titles still block
        // other symbols and, being optional, are dropped on collision while the icon stays.
        layer.setProperties(
                PropertyFactory.textOptional(true),
                PropertyFactory.iconImage(Expression.get("marker-icon-name")),
                PropertyFactory.iconSize(Expression.coalesce(new Expression[]{Expression.get("marker-icon-scale"), Expression.literal(applyDimension)})),
                PropertyFactory.iconAnchor(Expression.coalesce(new Expression[]{Expression.get("marker-icon-anchor"), Expression.literal("center")})),
                PropertyFactory.textField(Expression.get("title_")),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.textIgnorePlacement(false),
                PropertyFactory.textAnchor(Expression.coalesce(new Expression[]{Expression.get("marker-anchor"), Expression.literal("left")})),
                PropertyFactory.textSize(Expression.coalesce(new Expression[]{Expression.get("marker-font-size"), Expression.literal(MapStyleDefaults.textSize)})),
                PropertyFactory.textColor(Expression.coalesce(new Expression[]{Expression.get("marker-title-color"), Expression.literal(markerTitleColor)})),
                PropertyFactory.iconOffset(Expression.coalesce(new Expression[]{Expression.get("marker-icon-offset"), Expression.literal(MapStyleDefaults.zeroPair)})),
                PropertyFactory.textOffset(Expression.coalesce(new Expression[]{Expression.get("marker-offset"), Expression.literal(MapStyleDefaults.unitPair)})),
                PropertyFactory.textHaloColor("white"),
                PropertyFactory.textHaloWidth(MapStyleDefaults.haloWidth),
                PropertyFactory.textFont(MapStyleDefaults.boldFonts)
        );

        // Sits above place-symbol-layer, so markers draw over place icons; that layer must already
        // exist.
        map.getStyle().addLayerAbove(layer, "place-symbol-layer");
        return layer;
    }

    /**
     * Fills place Polygons whose polygon-display flag is truthy, again preferring the custom-layer
     * key. It uses the same zoom window as place symbols, including the isPromoted escape. Fill
     * color and opacity are read per feature.
     */
    static FillLayer createPlaceFillLayer(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        FillLayer layer = new FillLayer("place-fill-layer", "place-symbol-source");
        // Fill polygon based on geometry expected to be Polygon

        Expression polygonTypeFilter = Expression.eq(Expression.geometryType(), "Polygon");
        Expression polygonDisplay = Expression.coalesce(new Expression[]{
                Expression.get(MapStyleDefaults.customLayerId("polygon-display")),
                Expression.get("polygon-display")
        });
        Expression polygonDisplayFilter = Expression.toBool(polygonDisplay);

        // Filter on zoom level
        Expression zoomFilter = Expression.any(new Expression[]{
                Expression.all(new Expression[]{
                        Expression.gte(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("min-zoom"), Expression.literal(15d)})),
                        Expression.lt(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("max-zoom"), Expression.literal(50d)}))
                }),
                Expression.has("isPromoted") // if the place is promoted we skip the zoom check
        });

        layer.setFilter(Expression.all(new Expression[]{polygonTypeFilter, polygonDisplayFilter, zoomFilter}));

        // Inserted directly above venue-layer, which at this point puts it below
        // place-symbol-layer, so place icons draw on top of place fills.
        map.getStyle().addLayerAbove(layer, "venue-layer");

        Expression color = CustomIconExpression.createIconExpression("fill-color");
        Expression opacity = CustomIconExpression.createIconExpression("fill-opacity");

        layer.setProperties(
                PropertyFactory.fillColor(color),
                PropertyFactory.fillOpacity(opacity)
        );

        return layer;
    }

    /**
     * Outlines the same Polygon places that the fill layer selects, using an identical filter, so
     * a polygon gets its border and fill together or neither.
     */
    static LineLayer createPlaceStrokeLayer(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        LineLayer layer = new LineLayer("place-stroke-layer", "place-symbol-source");

        // Stroke polygon based on geometry expected to be Polygon

        Expression polygonTypeFilter = Expression.eq(Expression.geometryType(), "Polygon");
        Expression polygonDisplay = Expression.coalesce(new Expression[]{
                Expression.get(MapStyleDefaults.customLayerId("polygon-display")),
                Expression.get("polygon-display")
        });
        Expression polygonDisplayFilter = Expression.toBool(polygonDisplay);

        // Filter on zoom level
        Expression zoomFilter = Expression.any(new Expression[]{
                Expression.all(new Expression[]{
                        Expression.gte(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("min-zoom"), Expression.literal(15d)})),
                        Expression.lt(Expression.zoom(), Expression.coalesce(new Expression[]{Expression.get("max-zoom"), Expression.literal(50d)}))
                }),
                Expression.has("isPromoted") // if the place is promoted we skip the zoom check
        });

        layer.setFilter(Expression.all(new Expression[]{polygonTypeFilter,polygonDisplayFilter, zoomFilter}));

        // Must come after createPlaceFillLayer, whose layer id is the anchor here.
        map.getStyle().addLayerAbove(layer, "place-fill-layer");

        Expression color = CustomIconExpression.createIconExpression("stroke-color");
        Expression opacity = CustomIconExpression.createIconExpression("stroke-opacity");
        // The width grows linearly with zoom, from 0 at zoom 15 to the feature's stroke-width at
        // zoom 21, and is clamped outside that range. Example: with stroke-width 3, zoom 18 is
        // halfway and gives 1.5, zoom 14 gives 0 and zoom 22 gives 3.
        Expression strokeWidth = Expression.interpolate(Expression.linear(), Expression.zoom(),
                new Expression.Stop[]{
                        Expression.stop(15.0f, 0.0d),
                        Expression.stop(21.0f, Expression.toNumber(CustomIconExpression.createIconExpression("stroke-width")))
                }
        );

        layer.setProperties(
                PropertyFactory.lineColor(color),
                PropertyFactory.lineOpacity(opacity),
                PropertyFactory.lineWidth(strokeWidth)
        );

        return layer;
    }

    static GeoJsonSource createDirectionMarkerSource(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        GeoJsonSource directionMarkerSource = new GeoJsonSource("direction-marker-symbol-source");
        map.getStyle().addSource(directionMarkerSource);
        return directionMarkerSource;
    }

    static GeoJsonSource createMarkerLineSource(MapboxMap map){
        if (map == null || map.getStyle() == null) {
            return null;
        }
        GeoJsonSource markerLineSource = new GeoJsonSource("marker-line-source");
        map.getStyle().addSource(markerLineSource);
        return markerLineSource;
    }

    static LineLayer createMarkerStrokeLayer(MapboxMap map, String markerStrokeColor){
        if (map == null || map.getStyle() == null) {
            return null;
        }

        LineLayer layer = new LineLayer("marker-stroke-layer", "marker-line-source");

        // Filter on geometry
        Expression geometryFilter = Expression.eq(Expression.geometryType(), "Polygon");
        layer.setFilter(Expression.all(new Expression[]{geometryFilter}));

        // Placed right under place-symbol-layer, so the outline draws over place fills and strokes
        // but under place icons.
        map.getStyle().addLayerBelow(layer, "place-symbol-layer");

        // Display config
        layer.setProperties(
                PropertyFactory.lineColor(Expression.literal(markerStrokeColor)),
                PropertyFactory.lineOpacity(Expression.literal(1f)),
                PropertyFactory.lineWidth(Expression.literal(2.5f))
        );

        return layer;
    }

    /**
     * Direction markers are not hidden by collisions: both icon and title allow overlap, and the
     * icon ignores placement. The icon anchor and offset are read per feature, with center and
     * zero as fallbacks, and titles use the bold font in the given color.
     */
    static SymbolLayer createDirectionMarkerLayer(Context context, MapboxMap map, String titleColor){
        if (map == null || map.getStyle() == null) {
            return null;
        }

        SymbolLayer layer = new SymbolLayer("direction-marker-layer", "direction-marker-symbol-source");

        float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f,
                context.getResources().getDisplayMetrics());
        layer.setProperties(
                PropertyFactory.textOptional(true),
                PropertyFactory.iconImage(Expression.get("marker-icon-name")),
                PropertyFactory.symbolZOrder("viewport-y"),
                PropertyFactory.iconSize(applyDimension),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.textField(Expression.get("title_")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.iconAnchor(Expression.coalesce(new Expression[]{Expression.get("marker-icon-anchor"), Expression.literal("center")})),
                PropertyFactory.iconOffset(Expression.coalesce(new Expression[]{Expression.get("marker-icon-offset"), Expression.literal(MapStyleDefaults.zeroPair)})),
                PropertyFactory.textAnchor("left"),
                PropertyFactory.textSize(MapStyleDefaults.textSize),
                PropertyFactory.textColor(Expression.literal(titleColor)),
                PropertyFactory.textOffset(MapStyleDefaults.unitPair),
                PropertyFactory.textHaloColor("white"),
                PropertyFactory.textHaloWidth(MapStyleDefaults.haloWidth),
                PropertyFactory.textFont(MapStyleDefaults.boldFonts));

        // Inserted directly above marker-symbol-layer; because it is created after
        // one-marker-symbol-layer, it ends up between the two.
        map.getStyle().addLayerAbove(layer, "marker-symbol-layer");
        return layer;
    }
}
