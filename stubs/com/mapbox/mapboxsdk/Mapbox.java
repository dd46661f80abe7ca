// Stand-in for com.mapbox.mapboxsdk.Mapbox of the Mapbox Maps SDK for Android (a native renderer
// that is not rebuilt here). Keeps the one instance, its access token and the user's telemetry choice.
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.TelemetryDefinition;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private final String accessToken;
    private final Telemetry telemetry = new Telemetry();

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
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

    /** Keeps the user's consent; nothing is ever sent. */
    static final class Telemetry implements TelemetryDefinition {
        private boolean enabled;

        @Override
        public void setUserTelemetryRequestState(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
