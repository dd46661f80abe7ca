/*
 * Bridges the geofencing engine to the app's NAOGeofencingListener. createClient builds a client
 * whose enter, exit and error callbacks forward their arguments unchanged through notifyListener.
 * createService builds GeofencingServiceImpl from the inherited myClient and myContext fields.
 * getGeofenceData reads geofences by index through getCoreApi() rather than through the engine.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;

import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOGeofencingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

import app.engine.services.regions.GeofencingServiceImpl;

/**
 * Provider of the Geofencing service: registers its client with the core, and runs its engine, whose
 * entered and left geofences and errors reach the listener on the main thread.
 */
public class GeofencingServiceProvider extends INAOServiceProvider<NAOGeofencingListener, INAOGeofencingClient> {

    public GeofencingServiceProvider(Context context, Class<?> serviceClass, String appId,
                               NAOGeofencingListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, appId, listener, sensorsListener);
    }

    /**
     * Enter and exit events carry the same NAOGeofenceData reference the engine passed; the
     * lambdas capture it without copying.
     */
    @Override
    protected INAOGeofencingClient createClient() {
        return new INAOGeofencingClient() {
            @Override
            public void onEnterGeofence(NAOGeofenceData geofence) {
                notifyListener(l -> l.onEnterGeofence(geofence));
            }

            @Override
            public void onExitGeofence(NAOGeofenceData geofence) {
                notifyListener(l -> l.onExitGeofence(geofence));
            }

            @Override
            public void onError(NAOERRORCODE errorCode, String message) {
                notifyListener(l -> l.onError(errorCode, message));
            }
        };
    }

    /**
     * Like the analytics provider and unlike the beacon ones, this engine also receives myContext.
     */
    @Override
    public INAOService createService() {
        return new GeofencingServiceImpl(myClient, myContext);
    }

    /** The geofence at this index of the site data; null past the last one. */
    public NAOGeofenceData getGeofenceData(int index) {
        return getCoreApi().getGeofenceData(index);
    }
}
