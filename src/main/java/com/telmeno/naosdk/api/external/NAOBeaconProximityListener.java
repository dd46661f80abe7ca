package com.telmeno.naosdk.api.external;

/**
 * Receives the BeaconProximity service's events.
 */
public interface NAOBeaconProximityListener {
    void onError(NAOERRORCODE errorCode, String message);
}
