package com.telmeno.naosdk.api.external;

/**
 * Receives the geofencing service's events.
 */
public interface NAOGeofencingListener {
    void onError(NAOERRORCODE errorCode, String message);
}
