/*
 * Turns a list of Layer2 definitions into source and layer specs on a background thread and hands
 * them to a callback as a StyleContent.StyleBuilder. loadLayers submits a LoadTask to a
 * single-thread executor and first cancels the previous task with interruption, so a newer request
 * supersedes an older one. LoadTask checks the thread's interrupt flag before and after building
 * the specs, and calls the callback only if it is still uninterrupted. The private build methods
 * map each layer to plain specs, and StyleContent.StyleBuilder.build does the conversion to Mapbox
 * objects.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import io.pellatro.mapwizesdk.api.Layer2;
import io.pellatro.mapwizesdk.api.StyleClass;
import io.pellatro.mapwizesdk.api.StyleSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class LayerSourceLoader {

    private Context context;
    /**
     * A single thread means tasks run one at a time in submission order, and a new task starts
     * only after the running one returns.
     */
    private ExecutorService executor;
    /**
     * Future of the most recent submission. Only this one can be cancelled by the next loadLayers
     * call.
     */
    private Future pendingTask;

    LayerSourceLoader(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
    }

    interface LayerSourceCallback {
        /**
         * Invoked on the executor thread, not on the thread that called loadLayers.
         */
        void onLoaded(StyleContent.StyleBuilder styleBuilder);
    }


    class LoadTask implements Runnable {
        private List<Layer2> layers;
        LayerSourceCallback callback;

        LoadTask(List<Layer2> layers, LayerSourceCallback callback) {
            this.layers = layers;
            this.callback = callback;
        }

        /**
         * Cancellation arrives only as an interrupt from Future.cancel(true). Nothing inside the
         * layer loop polls it, so an interrupt during building is noticed only after the loop
         * ends.
         */
        private boolean isCancelled() {
            return Thread.currentThread().isInterrupted();
        }

        @Override
        public void run() {
            try {
                List<StyleContent.SourceSpec> sourceSpecs = new ArrayList<>();
                List<StyleContent.LayerSpec> layersSpecs = new ArrayList<>();
                if (isCancelled()) {
                    return;
                }
                // Each layer is matched by type. "Tiles" yields a raster source and a raster
                // layer, "GeoJSON" yields a GeoJSON source and a fill layer spec, and any other
                // type is skipped. The source and layer lists therefore stay paired in the same
                // order.
                for (Layer2 layer : layers) {
                    if (layer.getType().equals("Tiles")) {
                        sourceSpecs.add(buildRasterSourceSpec(layer));
                        layersSpecs.add(buildRasterLayerSpec(layer));
                    }
                    if (layer.getType().equals("GeoJSON")) {
                        sourceSpecs.add(buildGeoJsonSourceSpec(layer));
                        layersSpecs.add(buildFillLayerSpec(layer));
                    }
                }


                if (isCancelled()) {
                    return;
                }
                if (!isCancelled()) {
                    StyleContent.StyleBuilder styleBuilder = new StyleContent.StyleBuilder(sourceSpecs, layersSpecs);
                    callback.onLoaded(styleBuilder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    void loadLayers(List<Layer2> layers, LayerSourceCallback callback) {
        if (pendingTask != null) {
            // cancel(true) interrupts the task if it is running, or stops it from starting if it
            // is still queued. A finished task is unaffected.
            pendingTask.cancel(true);
        }
        pendingTask = this.executor.submit(new LoadTask(layers, callback));
    }

    private StyleContent.RasterSourceSpec buildRasterSourceSpec(Layer2 layer) {
        String tileUrl = layer.getTilesUrlTemplate();
        File f = new File(context.getFilesDir() + "/layers/" + layer.getLayerId());
        if (f.exists()) {
            tileUrl = "file://" + context.getFilesDir() + "/layers/" + layer.getLayerId() + "/{z}/{x}/{y}.png";
        }
        TileSet tileSet = new TileSet("2.1.0", tileUrl);

        // Bounds are narrowed to float and passed as west, south, east, north. For example,
        // south-west (48.1, 2.3) and north-east (48.2, 2.4) give 2.3, 48.1, 2.4, 48.2.
        float south = (float) layer.getBounds().getSouthWest().getLatitude();
        float north = (float) layer.getBounds().getNorthEast().getLatitude();
        float west = (float) layer.getBounds().getSouthWest().getLongitude();
        float east = (float) layer.getBounds().getNorthEast().getLongitude();

        tileSet.setBounds(Float.valueOf(west), Float.valueOf(south), Float.valueOf(east), Float.valueOf(north));
        tileSet.setMaxZoom(layer.getTilesMaxZoom().intValue());
        // The minimum tile zoom comes from the layer's default zoom.
        tileSet.setMinZoom(layer.getDefaultZoom().intValue());

        // The source id is the layer id, and tiles are declared 256 pixels wide.
        return new StyleContent.RasterSourceSpec(
                layer.getLayerId(),
                tileSet,
                256
        );
    }

    private StyleContent.RasterLayerSpec buildRasterLayerSpec(Layer2 layer) {
        return new StyleContent.RasterLayerSpec(
                layer.getLayerId(),
                layer.getMinOpacity(),
                layer.getMaxOpacity()
        );
    }

    private StyleContent.GeoJsonSourceSpec buildGeoJsonSourceSpec(Layer2 layer) {
        // The layer's group string is passed as the GeoJSON data of the source.
        return new StyleContent.GeoJsonSourceSpec(
                layer.getLayerId(),
                layer.getGroup()
        );
    }

    private StyleContent.FillLayerSpec buildFillLayerSpec(Layer2 layer) {
        StyleSheet styleSheet = layer.getStyle();

        // There is one stop per style class, filled in order by index i, so all four arrays end up
        // fully populated.
        Expression.Stop[] topFillColorStops = new Expression.Stop[styleSheet.getStyleClasses().size()];
        Expression.Stop[] topFillOpacityStops = new Expression.Stop[styleSheet.getStyleClasses().size()];
        Expression.Stop[] topLineColorStops = new Expression.Stop[styleSheet.getStyleClasses().size()];
        Expression.Stop[] topLineOpacityStops = new Expression.Stop[styleSheet.getStyleClasses().size()];

        int i = 0;
        for (StyleClass styleClass : styleSheet.getStyleClasses()) {
            // A class with an empty fill colour gets white at opacity 0, so it draws no fill but
            // still has a match stop. Strokes follow the same rule. For example, room (fill
            // #AABBCC, opacity 0.5) and wall (no fill) give fill stops room→#AABBCC/0.5 and
            // wall→#FFFFFF/0.
            if (styleClass.getFillColor().length() > 0) {
                topFillColorStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal(styleClass.getFillColor()));
                topFillOpacityStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal(Float.valueOf(styleClass.getFillOpacity())));
            } else {
                topFillColorStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal("#FFFFFF"));
                topFillOpacityStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal(Float.valueOf(0.0f)));
            }
            if (styleClass.getStrokeColor().length() > 0) {
                topLineColorStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal(styleClass.getStrokeColor()));
                topLineOpacityStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal(Float.valueOf(styleClass.getStrokeOpacity())));
            } else {
                topLineColorStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal("#FFFFFF"));
                topLineOpacityStops[i] = Expression.stop((Object) Expression.literal(styleClass.getName()), (Object) Expression.literal(Float.valueOf(0.0f)));
            }
            i++;
        }

        // Each expression matches the feature's class property against the stops. Features whose
        // class matches no stop get opaque green (ARGB 0xFF00FF00) and opacity 1.
        Expression fillColor = Expression.match(Expression.get("class"), Expression.color(0xFF00FF00), topFillColorStops);
        Expression fillOpacity = Expression.match(Expression.get("class"), Expression.literal(Float.valueOf(1.0f)), topFillOpacityStops);
        Expression lineColor = Expression.match(Expression.get("class"), Expression.color(0xFF00FF00), topLineColorStops);
        Expression lineOpacity = Expression.match(Expression.get("class"), Expression.literal(Float.valueOf(1.0f)), topLineOpacityStops);

        return new StyleContent.FillLayerSpec(
                fillColor,
                fillOpacity,
                lineColor,
                lineOpacity,
                layer.getLayerId(),
                layer.getMinOpacity(),
                layer.getMaxOpacity()
        );
    }
}
