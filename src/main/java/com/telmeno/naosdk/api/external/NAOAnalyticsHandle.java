/*
 * Exposes the analytics service by building an AnalyticsServiceProvider for the inherited handle
 * methods, which queue requests to it.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.AnalyticsServiceProvider;

/**
 * NAOAnalyticsHandle class to access the NAO SDK analytics service
 */
public final class NAOAnalyticsHandle extends NAOServiceHandle<AnalyticsServiceProvider> {

    public NAOAnalyticsHandle(Context context, Class<?> serviceClass, String appId, NAOAnalyticsListener listener,
                              NAOSensorsListener sensorsListener) {
        // The base constructor has already created the request queue.
        provider = new AnalyticsServiceProvider(context, serviceClass, appId, listener, sensorsListener);
    }

}
