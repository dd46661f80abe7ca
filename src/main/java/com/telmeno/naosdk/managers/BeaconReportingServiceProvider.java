/*
 * Bridges the beacon reporting engine to the app's NAOBeaconReportingListener. createClient builds
 * a client whose callbacks forward a map of RSSI values keyed by beacon, or an error, through
 * notifyListener. createService builds BeaconReportingServiceImpl from the inherited myClient
 * only, with no context. The constructor only hands its arguments to the base provider.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;

import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOBeaconReportingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconReportingListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

import java.util.HashMap;

import app.engine.services.beacons.BeaconReportingServiceImpl;

/**
 * Provider of the BeaconReporting service: registers its client with the core, and runs its engine, whose
 * beacon reports and errors reach the listener on the main thread.
 */
public class BeaconReportingServiceProvider extends INAOServiceProvider<NAOBeaconReportingListener, INAOBeaconReportingClient> {

    public BeaconReportingServiceProvider(Context context, Class<?> serviceClass, String appId,
                               NAOBeaconReportingListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, appId, listener, sensorsListener);
    }

    @Override
    protected INAOBeaconReportingClient createClient() {
        return new INAOBeaconReportingClient() {
            @Override
            public void onBeaconReport(HashMap<String, Integer> rssiByBeacon) {
                // The lambda captures the map reference, not a copy. If notifyListener runs it
                // later, the listener sees the map as it is at that moment.
                notifyListener(l -> l.onBeaconReport(rssiByBeacon));
            }

            @Override
            public void onError(NAOERRORCODE errorCode, String message) {
                notifyListener(l -> l.onError(errorCode, message));
            }
        };
    }

    /**
     * A new engine is built on every call; nothing here caches it.
     */
    @Override
    public INAOService createService() {
        return new BeaconReportingServiceImpl(myClient);
    }
}
