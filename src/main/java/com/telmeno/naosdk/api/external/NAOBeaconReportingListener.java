/*
 * External counterpart of INAOBeaconReportingClient: the same map of mean signal per beacon, keyed
 * by name, plus an error callback.
 */
package com.telmeno.naosdk.api.external;

import java.util.HashMap;

/**
 * Receives the BeaconReporting service's events: the mean signal (dBm) of each known beacon
 * heard, by beacon name.
 */
public interface NAOBeaconReportingListener {
    void onBeaconReport(HashMap<String, Integer> rssiByBeacon);

    void onError(NAOERRORCODE errorCode, String message);
}
