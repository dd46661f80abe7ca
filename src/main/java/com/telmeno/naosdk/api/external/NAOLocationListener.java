/*
 * External location callbacks. Positions arrive as android.location.Location, status as
 * TNAOFIXSTATUS, and sites by name. Errors come with a code and a message.
 */
package com.telmeno.naosdk.api.external;

import android.location.Location;

/**
 * Receives the location service's events on the main thread.
 */
public interface NAOLocationListener {
    void onLocationChanged(Location location);

    void onLocationStatusChanged(TNAOFIXSTATUS status);

    void onEnterSite(String name);

    void onExitSite(String name);

    void onError(NAOERRORCODE errorCode, String message);
}
