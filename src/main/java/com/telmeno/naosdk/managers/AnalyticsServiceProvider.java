package com.telmeno.naosdk.managers;

import android.content.Context;

import com.telmeno.naosdk.api.INAOService;
import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

import app.engine.services.regions.AnalyticsServiceImpl;

/**
 * Provider of the Analytics service: registers its client with the core, and runs its engine, whose
 * site visits and errors reach the listener on the main thread.
 */
public class AnalyticsServiceProvider extends INAOServiceProvider<NAOAnalyticsListener, INAOAnalyticsClient> {

    public AnalyticsServiceProvider(Context context, Class<?> serviceClass, String appId,
                               NAOAnalyticsListener listener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, appId, listener, sensorsListener);
    }

    @Override
    protected INAOAnalyticsClient createLocationClient() {
        return new INAOAnalyticsClient() {
            @Override
            public void onSiteVisit(final String siteName, final long enterTime, final long exitTime) {
                postToListener(new Runnable() {
                    public void run() {
                        if (myExternalListener != null) {
                            myExternalListener.onSiteVisit(siteName, enterTime, exitTime);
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
        return new AnalyticsServiceImpl(myClient, myContext);
    }
}
