package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.GeofencingServiceProvider;

/**
 * NAOGeofencingHandle class to access the NAO SDK geofencing service
 */
public final class NAOGeofencingHandle extends NAOServiceHandle<GeofencingServiceProvider> {

    public NAOGeofencingHandle(Context context, Class<?> serviceClass, String appId, NAOGeofencingListener listener,
                               NAOSensorsListener sensorsListener) {
        // The provider is assigned once here; the base handle's getters and queued tasks read it
        // without a null check.
        provider = new GeofencingServiceProvider(context, serviceClass, appId, listener, sensorsListener);
    }

    /**
     * Return a GeofenceData object from the given index.
     *
     * @param index the index for the GeofenceData
     * @return the GeofenceData instance
     */
    public NAOGeofenceData getGeofenceData(int index) {
        // This runs directly on the caller's thread, not through the base handle's request queue.
        return provider.getGeofenceData(index);
    }

}
