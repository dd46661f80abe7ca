/*
 * Callbacks for the analytics service: one per completed site visit, with its enter and exit
 * times, plus errors.
 */
package com.telmeno.naosdk.api.external;

/**
 * Receives the Analytics service's events: each site visit (times in ms) once the user left.
 */
public interface NAOAnalyticsListener {
    void onSiteVisit(String siteName, long enterTime, long exitTime);

    void onError(NAOERRORCODE errorCode, String message);
}
