/*
 * Gives apps the beacon reporting service through the shared handle base, which runs each start,
 * stop, power-mode and sync call on its request queue.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.BeaconReportingServiceProvider;

/**
 * NAOBeaconReportingHandle class to access the NAO SDK beacon reporting service
 */
public final class NAOBeaconReportingHandle extends NAOServiceHandle<BeaconReportingServiceProvider> {

    public NAOBeaconReportingHandle(Context context, Class<?> serviceClass, String appId,
                                    NAOBeaconReportingListener listener, NAOSensorsListener sensorsListener) {
        // Provider is required by all inherited methods.
        provider = new BeaconReportingServiceProvider(context, serviceClass, appId, listener, sensorsListener);
    }

}
