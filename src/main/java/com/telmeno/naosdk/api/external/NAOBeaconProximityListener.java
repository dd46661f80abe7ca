/*
 * Proximity callbacks give the beacon name and a distance in metres. Errors arrive through onError
 * with an NAOERRORCODE.
 */
package com.telmeno.naosdk.api.external;

/**
 * Receives the BeaconProximity service's events: the nearest known beacon and its distance (m)
 * whenever another beacon becomes the nearest.
 */
public interface NAOBeaconProximityListener {
    void onProximityChange(String beaconName, double distance);

    void onError(NAOERRORCODE errorCode, String message);
}
