// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): told when
// the location component's camera mode changes or a drag of the map ends the tracking.
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
