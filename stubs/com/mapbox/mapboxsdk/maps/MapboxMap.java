// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the Mapbox Maps SDK for Android (a renderer
// that is not rebuilt here). Nothing is drawn; the map keeps its camera, style, listeners and
// location component:
// - setStyle loads the style on the main looper; getStyle is null until then.
// - moveCamera and animateCamera apply the update at once (no animation); the camera idle
//   listeners are then posted to the main looper.
// - queryRenderedFeatures answers from the GeoJSON features of the named layers' sources whose
//   geometry lies under the point (points and lines within 12 dp), top layer first, after the
//   layer's zoom range, the layer's filter and the query's filter (evaluated at the camera zoom).
// - MapView turns taps, long presses and drags into map clicks, long clicks and camera moves.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnCameraIdleListener> idleListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new CopyOnWriteArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;
    private Style loadingStyle;
    private LocationComponent locationComponent;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    public Style getStyle() {
        return style;
    }

    /** The style is set and the callback called on the main looper; a later setStyle wins. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        final Style next = new Style();
        style = null;
        loadingStyle = next;
        handler.post(() -> {
            if (loadingStyle != next || mapView.isDestroyed()) {
                return;
            }
            style = next;
            if (callback != null) {
                callback.onStyleLoaded(next);
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(map -> cameraPosition);
    }

    public void moveCamera(CameraUpdate update) {
        for (OnCameraMoveStartedListener listener : moveStartedListeners) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        apply(update.getCameraPosition(this));
        handler.post(this::dispatchIdle);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /** Takes each field the position sets; unset fields (null, negative) keep their value. */
    private void apply(CameraPosition next) {
        if (next == null) {
            return;
        }
        CameraPosition now = cameraPosition;
        cameraPosition = new CameraPosition(
                next.target != null ? next.target : now.target,
                next.zoom >= 0 ? Math.min(next.zoom, Projection.MAX_ZOOM) : now.zoom,
                next.tilt >= 0 ? Math.min(next.tilt, 60) : now.tilt,
                next.bearing >= 0 ? next.bearing % 360 : now.bearing);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return projection.fit(bounds, padding);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public LocationComponent getLocationComponent() {
        if (locationComponent == null) {
            locationComponent = new LocationComponent(this);
        }
        return locationComponent;
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(coordinates, null, layerIds);
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, Expression filter, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) {
            return found;
        }
        double zoom = cameraPosition.zoom;
        float radius = 12 * mapView.getResources().getDisplayMetrics().density;
        List<String> wanted = Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        Collections.reverse(layers);
        for (Layer layer : layers) {
            Source source = style.getSource(layer.getSourceId());
            if ((!wanted.isEmpty() && !wanted.contains(layer.getId())) || !(source instanceof GeoJsonSource)
                    || zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (passes(layer.getFilter(), feature, zoom) && passes(filter, feature, zoom)
                        && hit(feature.geometry(), coordinates, radius)) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    private static boolean passes(Expression filter, Feature feature, double zoom) {
        return filter == null || Boolean.TRUE.equals(filter.evaluate(feature, zoom));
    }

    private boolean hit(Geometry geometry, PointF p, float radius) {
        if (geometry instanceof Point) {
            return near(Collections.singletonList((Point) geometry), p, radius, false);
        }
        if (geometry instanceof MultiPoint) {
            return near(((MultiPoint) geometry).coordinates(), p, radius, false);
        }
        if (geometry instanceof LineString) {
            return near(((LineString) geometry).coordinates(), p, radius, true);
        }
        if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                if (near(line, p, radius, true)) {
                    return true;
                }
            }
            return false;
        }
        if (geometry instanceof Polygon) {
            return inside(((Polygon) geometry).coordinates(), p);
        }
        if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                if (inside(polygon, p)) {
                    return true;
                }
            }
        }
        return false;
    }

    private PointF screen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }

    /** True when a point, or a segment of the line, lies within the radius of p. */
    private boolean near(List<Point> points, PointF p, float radius, boolean line) {
        for (int i = 0; i < points.size(); i++) {
            PointF a = screen(points.get(i));
            PointF b = line && i + 1 < points.size() ? screen(points.get(i + 1)) : a;
            double lx = b.x - a.x;
            double ly = b.y - a.y;
            double length = lx * lx + ly * ly;
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * lx + (p.y - a.y) * ly) / length));
            if (Math.hypot(a.x + t * lx - p.x, a.y + t * ly - p.y) <= radius) {
                return true;
            }
        }
        return false;
    }

    /** Even-odd rule over all rings, so holes are left out. */
    private boolean inside(List<List<Point>> rings, PointF p) {
        boolean in = false;
        for (List<Point> ring : rings) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                PointF a = screen(ring.get(i));
                PointF b = screen(ring.get(j));
                if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                    in = !in;
                }
            }
        }
        return in;
    }

    /** A tap (or long press) at a view pixel, from MapView. */
    void onTap(float x, float y, boolean longPress) {
        LatLng point = projection.fromScreenLocation(new PointF(x, y));
        if (longPress) {
            for (OnMapLongClickListener listener : longClickListeners) {
                if (listener.onMapLongClick(point)) {
                    return;
                }
            }
        } else {
            for (OnMapClickListener listener : clickListeners) {
                if (listener.onMapClick(point)) {
                    return;
                }
            }
        }
    }

    /** A drag by (dx, dy) pixels, from MapView: the map follows the finger. */
    void onScroll(float dx, float dy, boolean first) {
        if (first) {
            for (OnCameraMoveStartedListener listener : moveStartedListeners) {
                listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE);
            }
        }
        LatLng target = projection.fromScreenLocation(new PointF(mapView.getWidth() / 2f + dx, mapView.getHeight() / 2f + dy));
        apply(new CameraPosition(target, -1, -1, -1));
    }

    void dispatchIdle() {
        if (mapView.isDestroyed()) {
            return;
        }
        for (OnCameraIdleListener listener : idleListeners) {
            listener.onCameraIdle();
        }
    }
}
