/*
 * Exposes the beacon proximity service: the inherited handle methods queue start, stop, power-mode
 * and sync requests onto the BeaconProximityServiceProvider created here.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.BeaconProximityServiceProvider;

/**
 * NAOBeaconProximityHandle class to access the NAO SDK beacon proximity service
 */
public final class NAOBeaconProximityHandle extends NAOServiceHandle<BeaconProximityServiceProvider> {

    public NAOBeaconProximityHandle(Context context, Class<?> serviceClass, String appId, NAOBeaconProximityListener listener,
                                    NAOSensorsListener sensorsListener) {
        // Must be set here since every base-class method dereferences provider.
        provider = new BeaconProximityServiceProvider(context, serviceClass, appId, listener, sensorsListener);
    }

}
