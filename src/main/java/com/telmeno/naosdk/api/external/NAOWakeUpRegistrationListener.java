/*
 * CoverageHelper and GeofenceSettings report registration changes through this single callback.
 */
package com.telmeno.naosdk.api.external;

/**
 * Told whether the on-site wake-up could be registered.
 */
public interface NAOWakeUpRegistrationListener {
    void onStatusChanged(boolean registered, String message);
}
