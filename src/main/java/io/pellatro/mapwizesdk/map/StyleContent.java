/*
 * Describes map sources and layers as plain spec objects, so LayerSourceLoader's background thread
 * creates only specs, and later turns them into Mapbox Source and Layer objects. A StyleBuilder
 * holds SourceSpec and LayerSpec lists. build walks each list in order and creates one
 * RasterSource or GeoJsonSource per source spec, one RasterLayer per raster spec and three layers
 * per fill spec. findCommonSourceIds compares two resulting StyleContent objects by source id.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import java.util.ArrayList;
import java.util.List;

class StyleContent {

    /**
     * The lists passed in are stored as given, not copied.
     */
    List<Source> sources;
    List<Layer> layers;


    public StyleContent(List<Source> sources, List<Layer> layers) {
        this.sources = sources;
        this.layers = layers;
    }

    /**
     * Marker interface: build dispatches on the concrete class with instanceof and skips a spec of
     * any other class.
     */
    interface SourceSpec {
    }

    static class RasterSourceSpec implements SourceSpec {
        String sourceId;
        TileSet tileSet;
        int tileSize;

        RasterSourceSpec(String sourceId, TileSet tileSet, int tileSize) {
            this.sourceId = sourceId;
            this.tileSet = tileSet;
            this.tileSize = tileSize;
        }
    }

    static class GeoJsonSourceSpec implements SourceSpec {
        String sourceId;
        /**
         * Passed to GeoJsonSource as its data string.
         */
        String geoJsonData;

        GeoJsonSourceSpec(String sourceId, String geoJsonData) {
            this.sourceId = sourceId;
            this.geoJsonData = geoJsonData;
        }
    }

    interface LayerSpec {
    }

    static class RasterLayerSpec implements LayerSpec {
        String sourceId;
        /**
         * A null value leaves the layer's zoom limit unset.
         */
        Float minZoom;
        Float maxZoom;

        RasterLayerSpec(String sourceId, Float minZoom, Float maxZoom) {
            this.sourceId = sourceId;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
        }
    }

    static class FillLayerSpec implements LayerSpec {
        Expression fillColor;
        Expression fillOpacity;
        Expression lineColor;
        Expression lineOpacity;
        String sourceId;
        Float minZoom;
        Float maxZoom;

        FillLayerSpec(Expression fillColor, Expression fillOpacity, Expression lineColor, Expression lineOpacity, String sourceId,  Float minZoom, Float maxZoom) {
            this.fillColor = fillColor;
            this.fillOpacity = fillOpacity;
            this.lineColor = lineColor;
            this.lineOpacity = lineOpacity;
            this.sourceId = sourceId;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
        }
    }

    static class StyleBuilder {
        List<SourceSpec> sourceSpecs;
        List<LayerSpec> layerSpecs;

        public StyleBuilder(List<SourceSpec> sourceSpecs, List<LayerSpec> layerSpecs) {
            this.sourceSpecs = sourceSpecs;
            this.layerSpecs = layerSpecs;
        }

        /**
         * Order is kept, so each output list follows its spec list.
         */
        StyleContent build() {
            List<Source> sources = new ArrayList<>();
            List<Layer> layers = new ArrayList<>();
            for (SourceSpec spec : sourceSpecs) {
                if (spec instanceof RasterSourceSpec) {
                    RasterSourceSpec rasterSource = (RasterSourceSpec) spec;
                    RasterSource source = new RasterSource(
                            rasterSource.sourceId,
                            rasterSource.tileSet,
                            rasterSource.tileSize
                    );
                    sources.add(source);
                } else if (spec instanceof GeoJsonSourceSpec) {
                    GeoJsonSourceSpec geoJsonSourceSpec = (GeoJsonSourceSpec) spec;
                    GeoJsonSource source = new GeoJsonSource(
                            geoJsonSourceSpec.sourceId,
                            geoJsonSourceSpec.geoJsonData
                    );
                    sources.add(source);
                }
            }
            for (LayerSpec layerSpec : layerSpecs) {
                if (layerSpec instanceof RasterLayerSpec) {
                    RasterLayerSpec rasterLayerSpec = (RasterLayerSpec) layerSpec;
                    // The raster layer's id equals its source id.
                    RasterLayer layer = new RasterLayer(
                            rasterLayerSpec.sourceId,
                            rasterLayerSpec.sourceId
                    );
                    if (rasterLayerSpec.minZoom != null) {
                        layer.setMinZoom(rasterLayerSpec.minZoom);
                    }
                    if (rasterLayerSpec.maxZoom != null) {
                        layer.setMaxZoom(rasterLayerSpec.maxZoom);
                    }
                    layers.add(layer);
                } else if (layerSpec instanceof FillLayerSpec) {
                    FillLayerSpec fillLayerSpec = (FillLayerSpec) layerSpec;

                    // Add fill layer
                    FillLayer fillLayer = new FillLayer("fill-" + fillLayerSpec.sourceId, fillLayerSpec.sourceId);
                    fillLayer.setProperties(PropertyFactory.fillColor(fillLayerSpec.fillColor), PropertyFactory.fillOpacity(fillLayerSpec.fillOpacity));
                    if (fillLayerSpec.minZoom != null) {
                        fillLayer.setMinZoom(fillLayerSpec.minZoom);
                    }
                    if (fillLayerSpec.maxZoom != null) {
                        fillLayer.setMaxZoom(fillLayerSpec.maxZoom);
                    }
                    layers.add(fillLayer);

                    // Add fill extrusion layer
                    FillExtrusionLayer fillExtrusionLayer = new FillExtrusionLayer("fillExtrusion-" + fillLayerSpec.sourceId, fillLayerSpec.sourceId);
                    // Only features carrying a height property are extruded, to that height, in
                    // the fill colour at full opacity. The unfiltered fill layer still draws them
                    // flat as well.
                    fillExtrusionLayer.setFilter(Expression.has("height"));
                    fillExtrusionLayer.setProperties(PropertyFactory.fillExtrusionColor(fillLayerSpec.fillColor), PropertyFactory.fillExtrusionOpacity(Float.valueOf(1f)), PropertyFactory.fillExtrusionHeight(Expression.get("height")));
                    if (fillLayerSpec.minZoom != null) {
                        fillExtrusionLayer.setMinZoom(fillLayerSpec.minZoom);
                    }
                    if (fillLayerSpec.maxZoom != null) {
                        fillExtrusionLayer.setMaxZoom(fillLayerSpec.maxZoom);
                    }
                    layers.add(fillExtrusionLayer);

                    // Add line layer
                    LineLayer lineLayer = new LineLayer("line-" + fillLayerSpec.sourceId, fillLayerSpec.sourceId);
                    // Outlines use the stroke colour and opacity match expressions.
                    lineLayer.setProperties(PropertyFactory.lineColor(fillLayerSpec.lineColor), PropertyFactory.lineOpacity(fillLayerSpec.lineOpacity));
                    if (fillLayerSpec.minZoom != null) {
                        lineLayer.setMinZoom(fillLayerSpec.minZoom);
                    }
                    if (fillLayerSpec.maxZoom != null) {
                        lineLayer.setMaxZoom(fillLayerSpec.maxZoom);
                    }
                    layers.add(lineLayer);
                }
            }
            return new StyleContent(sources, layers);
        }
    }

    /**
     * Returns the ids of content1's sources that also appear in content2, in content1's order. A
     * null argument gives an empty list, and a repeated id in content1 is listed again. For
     * example, ids [a, b, c] and [c, a] give [a, c].
     */
    static List<String> findCommonSourceIds(StyleContent content1, StyleContent content2) {
        List<String> commonSourceIds = new ArrayList<>();
        if (content1 == null || content2 == null) {
            return commonSourceIds;
        }
        for (Source source1 : content1.sources) {
            boolean found = false;
            for (Source source2 : content2.sources) {
                // There is no break, so the inner loop always runs to the end, and a match
                // anywhere sets found.
                if (source1.getId().equals(source2.getId())) {
                    found = true;
                }
            }
            if (found) {
                commonSourceIds.add(source1.getId());
            }
        }
        return commonSourceIds;
    }
}
