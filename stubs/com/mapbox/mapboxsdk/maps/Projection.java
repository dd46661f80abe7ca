// Stand-in for com.mapbox.mapboxsdk.maps.Projection of the Mapbox Maps SDK for Android (a renderer
// that is not rebuilt here). Maps between LatLng and view pixels with the Web-Mercator projection
// of the map's camera: 512 dp tiles, the camera target at the view centre, turned by the
// bearing. Tilt is not applied.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    static final double MAX_ZOOM = 25.5;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapboxMap map;
    private final View view;

    Projection(MapboxMap map, View view) {
        this.map = map;
        this.view = view;
    }

    private double worldSize(double zoom) {
        return 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    static LatLng unproject(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double dx = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * size;
        double dy = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * size;
        double b = Math.toRadians(camera.bearing);
        return new PointF((float) (view.getWidth() / 2.0 + dx * Math.cos(b) + dy * Math.sin(b)),
                (float) (view.getHeight() / 2.0 - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double sx = point.x - view.getWidth() / 2.0;
        double sy = point.y - view.getHeight() / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        return unproject(mercatorX(camera.target.getLongitude()) + dx / size,
                mercatorY(camera.target.getLatitude()) + dy / size);
    }

    /** The bounds of the view's corners on the map; a view not laid out yet gives the camera target alone. */
    public VisibleRegion getVisibleRegion() {
        float w = view.getWidth();
        float h = view.getHeight();
        return new VisibleRegion(new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, 0))).include(fromScreenLocation(new PointF(w, 0)))
                .include(fromScreenLocation(new PointF(0, h))).include(fromScreenLocation(new PointF(w, h))).build());
    }

    /** The centre and zoom that fit the bounds in the view less the padding, or null without room. */
    CameraPosition fit(LatLngBounds bounds, int[] padding) {
        double w = view.getWidth() - padding[0] - padding[2];
        double h = view.getHeight() - padding[1] - padding[3];
        if (w <= 0 || h <= 0) {
            return null;
        }
        double west = mercatorX(bounds.getSouthWest().getLongitude());
        double east = mercatorX(bounds.getNorthEast().getLongitude());
        double north = mercatorY(bounds.getNorthEast().getLatitude());
        double south = mercatorY(bounds.getSouthWest().getLatitude());
        double scale = Math.min(w / ((east - west) * worldSize(0)), h / ((south - north) * worldSize(0)));
        double zoom = Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        // The padding shifts the centre towards the side with less padding.
        double size = worldSize(zoom);
        double x = (west + east) / 2 - (padding[0] - padding[2]) / 2.0 / size;
        double y = (north + south) / 2 - (padding[1] - padding[3]) / 2.0 / size;
        // Bearing and tilt are always 0 here, while the SDK's getCameraForLatLngBounds keeps the
        // map's current bearing and tilt.
        return new CameraPosition(unproject(x, y), zoom, 0, 0);
    }
}
