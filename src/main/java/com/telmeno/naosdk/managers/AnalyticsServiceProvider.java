/*
 * Bridges the analytics engine to the app's NAOAnalyticsListener. createClient builds a client
 * whose two callbacks forward their arguments unchanged through notifyListener, and createService
 * builds the AnalyticsServiceImpl from the inherited myClient and myContext fields. The
 * constructor only passes its arguments to the base provider.
 */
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

    /**
     * Each callback wraps the listener call in a lambda that captures its arguments, so the values
     * reach the listener whenever notifyListener runs it.
     */
    @Override
    protected INAOAnalyticsClient createClient() {
        return new INAOAnalyticsClient() {
            @Override
            public void onSiteVisit(String siteName, long enterTime, long exitTime) {
                notifyListener(l -> l.onSiteVisit(siteName, enterTime, exitTime));
            }

            @Override
            public void onError(NAOERRORCODE errorCode, String message) {
                notifyListener(l -> l.onError(errorCode, message));
            }
        };
    }

    /**
     * Unlike the beacon providers in this package, this engine also receives myContext.
     */
    @Override
    public INAOService createService() {
        return new AnalyticsServiceImpl(myClient, myContext);
    }
}
