package com.telmeno.naosdk.managers;

import android.content.Context;

import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOServiceClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

/**
 * Provider of the Analytics service: registers its client with the core, which reports its errors
 * to the listener on the main thread.
 */
public class AnalyticsServiceProvider extends INAOServiceProvider<NAOAnalyticsListener, INAOServiceClient> {

    public AnalyticsServiceProvider(Context context, Class<?> serviceClass, String appId,
                               NAOAnalyticsListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, appId, listener, sensorsListener);
    }

    @Override
    protected INAOServiceClient createLocationClient() {
        return new INAOServiceClient() {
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
        return getCoreApi().createService(myClient, myContext);
    }
}
