// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): how the
// location component moves the camera.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    /** The camera does not follow the location. */
    public static final int NONE = 8;
    /** The camera follows the location. */
    public static final int TRACKING = 24;
    /** The camera follows the location and the compass. */
    public static final int TRACKING_COMPASS = 32;

    private CameraMode() {
    }
}
