// Stand-in for com.mapbox.mapboxsdk.Mapbox of the Mapbox Maps SDK for Android (a native renderer
// that is not rebuilt here). Keeps the one instance; the user's telemetry choice is taken and,
// since nothing is ever sent, dropped.
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.TelemetryDefinition;

public final class Mapbox {

    private static Mapbox instance;

    private final Telemetry telemetry = new Telemetry();

    private Mapbox() {
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            // The context and access token are dropped here; the SDK keeps the token for its map
            // requests.
            instance = new Mapbox();
        }
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    /** Null until getInstance has been called, as in the SDK. */
    public static synchronized TelemetryDefinition getTelemetry() {
        return instance == null ? null : instance.telemetry;
    }

    static final class Telemetry implements TelemetryDefinition {
        @Override
        public void setUserTelemetryRequestState(boolean enabled) {
        }
    }
}
