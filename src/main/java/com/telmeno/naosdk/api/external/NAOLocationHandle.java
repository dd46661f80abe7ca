package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.naosdk.managers.LocationServiceProvider;

/**
 * NAOLocationHandle class to access the NAO SDK location service
 */
public final class NAOLocationHandle extends NAOServiceHandle<LocationServiceProvider> {

    public NAOLocationHandle(Context context, Class<?> serviceClass, String appId, NAOLocationListener listener,
                             NAOSensorsListener sensorsListener) {
        // The provider is assigned once here; the base handle's getters and queued tasks depend on
        // it.
        provider = new LocationServiceProvider(context, serviceClass, appId, listener, sensorsListener);
    }

    /**
     * Return the current installed version of the databases.
     *
     * @return the database versions
     */
    public String getDatabaseVersions() {
        // This runs synchronously on the caller's thread, unlike start, stop and sync, which are
        // queued.
        return provider.getDatabaseVersion();
    }

}
