/*
 * External geofencing callbacks, each carrying the NAOGeofenceData crossed, plus errors. They
 * mirror INAOGeofencingClient.
 */
package com.telmeno.naosdk.api.external;

/**
 * Receives the geofencing service's events.
 */
public interface NAOGeofencingListener {
    void onEnterGeofence(NAOGeofenceData geofence);

    void onExitGeofence(NAOGeofenceData geofence);

    void onError(NAOERRORCODE errorCode, String message);
}
