// Stand-in for com.mapbox.mapboxsdk.location.LocationComponent of the Mapbox Maps SDK for Android
// (a renderer that is not rebuilt here). Draws no puck (its look and render mode are taken and
// dropped); keeps its enabled state, camera mode and the last location from the LocationEngine it
// was activated with (updates are asked for on the main looper while enabled). While a tracking
// camera mode is set, each location moves the camera target there; a drag of the map ends the
// tracking (mode NONE).
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new CopyOnWriteArrayList<>();
    private LocationEngine engine;
    private LocationEngineRequest request;
    private boolean activated;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private Location lastLocation;

    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (enabled && result != null && result.getLastLocation() != null) {
                onLocation(result.getLastLocation());
            }
        }

        @Override
        public void onFailure(Exception exception) {
            Log.e("LocationComponent", "Location engine failed", exception);
        }
    };

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnCameraMoveStartedListener(reason -> {
            if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE && isTracking()) {
                for (OnCameraTrackingChangedListener listener : trackingListeners) {
                    listener.onCameraTrackingDismissed();
                }
                setCameraMode(CameraMode.NONE);
            }
        });
    }

    public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        if (enabled) {
            setLocationComponentEnabled(false);
        }
        engine = activationOptions.engine;
        request = activationOptions.request;
        activated = true;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (!activated) {
            // The SDK throws LocationComponentNotInitializedException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("The LocationComponent has to be activated first");
        }
        if (isEnabled == enabled) {
            return;
        }
        enabled = isEnabled;
        if (engine == null) {
            return;
        }
        if (isEnabled) {
            engine.requestLocationUpdates(request, callback, Looper.getMainLooper());
            engine.getLastLocation(callback);
        } else {
            engine.removeLocationUpdates(callback);
        }
    }

    public void setCameraMode(int cameraMode) {
        if (this.cameraMode == cameraMode) {
            return;
        }
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : trackingListeners) {
            listener.onCameraTrackingChanged(cameraMode);
        }
        if (lastLocation != null) {
            follow(lastLocation);
        }
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setRenderMode(int renderMode) {
    }

    public void applyStyle(LocationComponentOptions options) {
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    private boolean isTracking() {
        return cameraMode == CameraMode.TRACKING || cameraMode == CameraMode.TRACKING_COMPASS;
    }

    private void onLocation(Location location) {
        lastLocation = location;
        follow(location);
    }

    private void follow(Location location) {
        if (isTracking()) {
            // The target is set at once, with no animation, and the bearing is left alone even for
            // compass tracking. The SDK animates the move and turns the map to the compass
            // heading.
            mapboxMap.moveCamera(map -> new CameraPosition(new LatLng(location), -1, -1, -1));
        }
    }
}
