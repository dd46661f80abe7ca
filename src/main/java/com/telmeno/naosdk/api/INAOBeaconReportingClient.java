/*
 * Abstract client class: a subclass receives one map per report, keyed by beacon, and gets errors
 * through the inherited onError.
 */
package com.telmeno.naosdk.api;

import java.util.HashMap;

/**
 * Client of the beacon reporting engine: gets the mean signal (dBm) of each known beacon heard
 * in a scan period.
 */
public abstract class INAOBeaconReportingClient extends INAOServiceClient {
    public abstract void onBeaconReport(HashMap<String, Integer> rssiByBeacon);
}
