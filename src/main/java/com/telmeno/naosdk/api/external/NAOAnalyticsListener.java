package com.telmeno.naosdk.api.external;

/**
 * Receives the Analytics service's events.
 */
public interface NAOAnalyticsListener {
    void onError(NAOERRORCODE errorCode, String message);
}
