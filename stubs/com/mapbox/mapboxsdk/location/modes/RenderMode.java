// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): how the
// location component would draw the user's puck (nothing is drawn).
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    public static final int COMPASS = 4;
    public static final int NORMAL = 18;

    private RenderMode() {
    }
}
