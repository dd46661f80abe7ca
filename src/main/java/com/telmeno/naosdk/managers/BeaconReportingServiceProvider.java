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
    protected INAOBeaconReportingClient createLocationClient() {
        return new INAOBeaconReportingClient() {
            @Override
            public void onBeaconReport(final HashMap<String, Integer> rssiByBeacon) {
                postToListener(new Runnable() {
                    public void run() {
                        if (myExternalListener != null) {
                            myExternalListener.onBeaconReport(rssiByBeacon);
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
        return new BeaconReportingServiceImpl(myClient);
    }
}
