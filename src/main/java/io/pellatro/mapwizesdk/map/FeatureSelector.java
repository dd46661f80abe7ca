/*
 * Picks which map polygon counts as selected for a given view, running each request on one
 * background thread. select cancels the previous task with an interrupt and queues a new
 * SelectionTask. The task filters features by type and zoom and keeps the current selection while
 * the map's reference point stays inside it. Otherwise it picks the first polygon containing that
 * point or, failing that, the first whose bounds overlap the view. The result lives in the
 * volatile selectedFeature, shared by all tasks and clearSelection, and the listener hears only
 * changes, on the executor thread.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import indoor.maps.core.utils.GeometryUtils;

import io.pellatro.mapwizesdk.api.LatLngFloor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class FeatureSelector {

    /**
     * Volatile because tasks write this field on the executor thread while clearSelection may run
     * on another thread.
     */
    private volatile Feature selectedFeature;
    private Future pendingTask;
    /**
     * A single thread means tasks never overlap; a cancelled task either never starts or stops at
     * its next interrupt check.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    void select(FeatureCollection features, LatLngBounds bounds, LatLngFloor mapFilter, Double zoom, SelectionListener listener) {
        // cancel(true) interrupts a running task, but the task stops only at its isInterrupted
        // checks, so it can still finish the step it is in.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
        }
        this.pendingTask = executor.submit(new SelectionTask(features, bounds, mapFilter, zoom, listener));


    }

    void clearSelection() {
        selectedFeature = null;
    }

    interface SelectionListener {
        void onFeatureSelected(String selectedFeatureId);
    }

    class SelectionTask implements Runnable {

        FeatureCollection features;
        LatLngBounds bounds;
        LatLngFloor mapFilter;
        Double zoom;
        SelectionListener listener;

        SelectionTask(FeatureCollection features, LatLngBounds bounds, LatLngFloor mapFilter, Double zoom, SelectionListener listener) {
            this.features = features;
            this.bounds = bounds;
            this.mapFilter = mapFilter;
            this.zoom = zoom;
            this.listener = listener;
        }

        @Override
        public void run() {

            List<Feature> featureList = new ArrayList<>();
            for (int i = 0; i< features.features().size(); i++) {
                Feature feature = features.features().get(i);
                // Skip points and features that are not shown at the current zoom
                if (feature.geometry() instanceof Point) {
                    continue;
                }
                // Example: a feature with entering-zoom 17 is skipped at zoom 16 and kept at zoom
                // 17.5; equal values are skipped because the test is >=.
                if (feature.hasNonNullValueForProperty("entering-zoom") && feature.getNumberProperty("entering-zoom").doubleValue() >= zoom) {
                    continue;
                }
                // A feature without entering-zoom needs a zoom of 15 or more to stay.
                if (!feature.hasNonNullValueForProperty("entering-zoom") && zoom<15 ) {
                    continue;
                }
                featureList.add(feature);
            }

            // With no candidates left, any selection is dropped and null is reported once; if
            // nothing was selected, there is no callback.
            if (featureList.size() == 0) {
                if(selectedFeature != null) {
                    selectedFeature = null;
                    listener.onFeatureSelected(null);
                }
                return;
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Sticky selection: while the selected feature is still among the candidates (matched
            // by _id) and still contains mapFilter, the task ends with no change and no callback.
            if (selectedFeature != null) {
                boolean selectedFeatureStillVisible = false; // Check if feature is still visible
                for (Feature feature : featureList) {
                    if (selectedFeature.hasNonNullValueForProperty("_id") && feature.hasNonNullValueForProperty("_id")) {
                        if (selectedFeature.getStringProperty("_id").equals(feature.getStringProperty("_id"))) {
                            selectedFeatureStillVisible = true;
                            break;
                        }
                    }
                }
                if (selectedFeatureStillVisible) {
                    // toLatLngs takes only the outer ring, so holes are ignored in this
                    // containment test.
                    Polygon polygon = (Polygon) selectedFeature.geometry();
                    List<LatLng> points = toLatLngs(polygon);
                    boolean isPointInPolygon = GeometryUtils.isPointInPolygon(mapFilter, points);
                    if (isPointInPolygon) {
                        return;
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            List<Feature> containingFeatures = new ArrayList<>();
            List<Feature> containedFeatures = new ArrayList<>();

            for (int i = 0; i< featureList.size(); i++) {
                Feature feature = featureList.get(i);

                if (feature.geometry() instanceof Point) {
                    continue;
                }

                Polygon polygon = (Polygon) feature.geometry();
                if (polygon == null) {
                    // A candidate with null geometry ends the whole task without updating the
                    // selection or calling the listener.
                    return;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                List<LatLng> featurePoints = new ArrayList<>();

                for (Point point: polygon.coordinates().get(0)) {
                    featurePoints.add(new LatLng(point.latitude(), point.longitude()));
                }

                // Bounding box of the outer ring, used for the overlap test with the view bounds.
                LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();
                latLngBoundBuilder.includes(featurePoints);
                LatLngBounds featureBounds = latLngBoundBuilder.build();

                // Check that feature bounds and bounds intersect
                LatLngBounds intersection = bounds.intersect(featureBounds);
                // A null intersection means the two boxes do not overlap.
                if (intersection != null) {
                    containingFeatures.add(feature);
                }

                // Check that polygon contains the given point
                List<LatLng> points = toLatLngs(polygon);
                boolean isPointInPolygon = GeometryUtils.isPointInPolygon(mapFilter, points);
                if (isPointInPolygon) {
                    containedFeatures.add(feature);
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            // Overlap alone selects a feature only when no candidate contains mapFilter. In both
            // branches the first match in feature order wins, and the listener is skipped when the
            // match's _id equals the current selection's.
            if (containingFeatures.size() > 0 && containedFeatures.size() == 0) {
                if (!(selectedFeature != null && selectedFeature.getStringProperty("_id").equals(containingFeatures.get(0).getStringProperty("_id")))) {
                    selectedFeature = containingFeatures.get(0);
                    listener.onFeatureSelected(selectedFeature.getStringProperty("_id"));
                }
                return;
            }

            if (containedFeatures.size() > 0) {
                if (!(selectedFeature != null && selectedFeature.getStringProperty("_id").equals(containedFeatures.get(0).getStringProperty("_id")))) {
                    selectedFeature = containedFeatures.get(0);
                    listener.onFeatureSelected(selectedFeature.getStringProperty("_id"));
                }
                return;
            }
            // Candidates exist, but none overlaps the view or contains the point, so the selection
            // is cleared and null is reported.
            if (selectedFeature != null) {
                selectedFeature = null;
                listener.onFeatureSelected(null);
            }
        }
    }

    /**
     * Converts the polygon's first ring, its outer boundary, to LatLng values, mapping each
     * GeoJSON point's latitude and longitude in order.
     */
    private List<LatLng> toLatLngs(Polygon polygon) {
        List<Point> points = polygon.coordinates().get(0);
        List<LatLng> polygonTest = new ArrayList<>();
        for (Point point : points) {
            polygonTest.add(new LatLng(point.latitude(), point.longitude()));
        }
        return polygonTest;
    }

}
