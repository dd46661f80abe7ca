package com.telmeno.naosdk.api.external;

/**
 * Receives the BeaconReporting service's events.
 */
public interface NAOBeaconReportingListener {
    void onError(NAOERRORCODE errorCode, String message);
}
