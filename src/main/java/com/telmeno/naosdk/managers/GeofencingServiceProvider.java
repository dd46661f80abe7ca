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

    @Override
    protected INAOGeofencingClient createLocationClient() {
        return new INAOGeofencingClient() {
            @Override
            public void onEnterGeofence(final NAOGeofenceData geofence) {
                postToListener(new Runnable() {
                    public void run() {
                        if (myExternalListener != null) {
                            myExternalListener.onEnterGeofence(geofence);
                        }
                    }
                });
            }

            @Override
            public void onExitGeofence(final NAOGeofenceData geofence) {
                postToListener(new Runnable() {
                    public void run() {
                        if (myExternalListener != null) {
                            myExternalListener.onExitGeofence(geofence);
                        }
                    }
                });
            }

            @Override
            public void onError(final NAOERRORCODE errorCode, final String message) {
                postToListener(new Runnable() {
                    public void run() {
                        if (myExternalListener != null) {
                            myExternalListener.onError(errorCode, message);
                        }
                    }
                });
            }
        };
    }

    @Override
    protected boolean registerClient() {
        return getCoreApi().registerServiceClient(myClient, myApiKey);
    }

    @Override
    public void unregisterClient() {
        getCoreApi().unregisterServiceClient(myClient);
    }

    @Override
    public INAOService createService() {
        return new GeofencingServiceImpl(myClient, myContext);
    }

    /** The geofence at this index of the site data; null past the last one. */
    public NAOGeofenceData getGeofenceData(int index) {
        return getCoreApi().getGeofenceData(index);
    }
}
