// Stand-in for the Mapbox Maps SDK for Android (a renderer that is not rebuilt here): the telemetry
// switch, kept by com.mapbox.mapboxsdk.Mapbox; nothing is sent.
package com.mapbox.mapboxsdk.maps;

public interface TelemetryDefinition {
    void setUserTelemetryRequestState(boolean enabled);
}
