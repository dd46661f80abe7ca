/*
 * Bridges the beacon proximity engine to the app's NAOBeaconProximityListener. createClient builds
 * a client whose callbacks forward the beacon name and distance, or the error code and message,
 * unchanged through notifyListener. createService builds BeaconProximityServiceImpl from the
 * inherited myClient only, with no context. The constructor only hands its arguments to the base
 * provider.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;

import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOBeaconProximityClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

import app.engine.services.beacons.BeaconProximityServiceImpl;

/**
 * Provider of the BeaconProximity service: registers its client with the core, and runs its engine, whose
 * nearest beacon changes and errors reach the listener on the main thread.
 */
public class BeaconProximityServiceProvider extends INAOServiceProvider<NAOBeaconProximityListener, INAOBeaconProximityClient> {

    public BeaconProximityServiceProvider(Context context, Class<?> serviceClass, String appId,
                               NAOBeaconProximityListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, appId, listener, sensorsListener);
    }

    /**
     * Each callback wraps its listener call in a lambda that captures its arguments, so no value
     * is recomputed when notifyListener later runs it.
     */
    @Override
    protected INAOBeaconProximityClient createClient() {
        return new INAOBeaconProximityClient() {
            @Override
            public void onProximityChange(String beaconName, double distance) {
                notifyListener(l -> l.onProximityChange(beaconName, distance));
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
        return new BeaconProximityServiceImpl(myClient);
    }
}
