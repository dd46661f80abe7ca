package com.telmeno.naosdk.controllers;

import android.content.Context;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;

/**
 * Settings of the OS geofences of the on-site wake-up ("sites_metacircle", "pdbs_metacircle"
 * and the sites' own), kept in the SDK's preferences.
 */
public class GeofenceSettings {

    static final String ENABLED = "geofencing_enabled";
    static final String APP_ID = "geofencing_app_id";
    static final String SITE_GEOFENCES = "geofencing_sites";
    static final String PDB_GEOFENCE = "geofencing_pdbs";
    static final String TIMEOUT = "geofence_timeout:";

    private final Context context;
    private NAOWakeUpRegistrationListener listener;

    public GeofenceSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setListener(NAOWakeUpRegistrationListener listener) {
        this.listener = listener;
    }

    public void enable(String appId) {
        PrefHelper.put(context, APP_ID, appId);
        PrefHelper.put(context, ENABLED, true);
        if (listener != null) {
            listener.onStatusChanged(true, "geofencing enabled");
        }
    }

    public void disable() {
        PrefHelper.put(context, ENABLED, false);
        PrefHelper.put(context, SITE_GEOFENCES, false);
        PrefHelper.put(context, PDB_GEOFENCE, false);
        if (listener != null) {
            listener.onStatusChanged(false, "geofencing disabled");
        }
    }

    /** The stay-inside timeout (ms) stored for the geofence, -1 when none. */
    public int getGeofenceTimeout(String geofenceId) {
        String value = PrefHelper.get(context, TIMEOUT + geofenceId, (String) null);
        return value == null ? -1 : Integer.parseInt(value);
    }

    public boolean isGeofencingEnabled() {
        return PrefHelper.get(context, ENABLED, false);
    }

    public boolean hasSiteGeofences() {
        return PrefHelper.get(context, SITE_GEOFENCES, false);
    }

    public boolean hasPdbGeofence() {
        return PrefHelper.get(context, PDB_GEOFENCE, false);
    }

    public void registerPdbGeofences(String appKey) {
        if (appKey != null) {
            PrefHelper.put(context, PDB_GEOFENCE, true);
        }
    }
}
