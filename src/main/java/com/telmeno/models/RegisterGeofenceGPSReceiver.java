/*
 * Rebuilds geofencing when this broadcast arrives. It first clears the stored inside-geofence flag
 * and stops any background scan. It exits early if no location provider is enabled or if
 * geofencing is off or has nothing to register. Otherwise it re-enables on-site wake-up from the
 * stored notifier class name and app key, and registers the PDB geofences. Configuration is read
 * from PrefHelper and GeofenceSettings.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import app.sensors.LocationSensor;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.controllers.CoverageHelper;
import com.telmeno.naosdk.controllers.GeofenceSettings;
import com.telmeno.naosdk.managers.NaoServiceManager;

public class RegisterGeofenceGPSReceiver extends BroadcastReceiver {

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onReceive(Context context, Intent intent) {

        ContextWrapper contextWrapper = new ContextWrapper(context);
        // Resetting this flag first means the next geofence event is evaluated as if the device
        // were outside.
        PrefHelper.put(context, "inside_geofence_area", false);

        CoverageHelper coverageHelper = new CoverageHelper(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The scan is stopped on every broadcast before any check, so it stays off when the
            // method returns early.
            coverageHelper.stopBackgroundScan(null, true);
        }
        // Without any location provider, geofences cannot fire, so the wake lock is released and
        // nothing is registered.
        if (!LocationSensor.isAnyProviderEnabled(contextWrapper)) {
            NaoServiceManager.releaseWakeLock();
            return;
        }
        GeofenceSettings geofenceSettings = new GeofenceSettings(context);
        boolean geofencingEnabled = geofenceSettings.isGeofencingEnabled();
        boolean siteGeofences = geofenceSettings.hasSiteGeofences();
        boolean pdbGeofence = geofenceSettings.hasPdbGeofence();
        // Continues only when geofencing is enabled and there is either a PDB geofence or on-site
        // wake-up to restore.
        if (!geofencingEnabled || (!pdbGeofence && !coverageHelper.isOnSiteWakeUpEnabled()))
            return;

        Log.restricted(RegisterGeofenceGPSReceiver.class.getSimpleName(), "geofencing enabled, siteGeofences : " + siteGeofences + " - pdbGeofence : " + pdbGeofence);

        if (coverageHelper.isOnSiteWakeUpEnabled()) {
            try {
                // The notifier is stored as a fully qualified class name and loaded by reflection.
                // A missing preference skips re-enabling.
                String notifier = PrefHelper.get(context, "[logger]wake_up_notifier", null);
                if (notifier!=null) {
                    Class wakeUpNotifierClass = Class.forName(notifier);
                    NAOServicesConfig.enableOnSiteWakeUp(
                            context,
                            PrefHelper.get(context, "[logger]logs_app_key", null),
                            wakeUpNotifierClass,
                            null);
                }
            } catch (ClassNotFoundException e) {
                // A class that cannot be found is only printed, and PDB registration still runs.
                e.printStackTrace();
            }
        }
        if (pdbGeofence) {
            // A missing app key is passed on as null.
            geofenceSettings.registerPdbGeofences(PrefHelper.get(context, "[logger]logs_app_key", null));
        }
    }

}
