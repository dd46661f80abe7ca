/*
 * Does the same job as the GeofenceTransition IntentService, but as a BroadcastReceiver: each
 * geofencing broadcast is decoded and turned into an "enter" or "exit" start of
 * AndroidGeofencingService. Dwell counts as enter, "sites_metacircle" is removed before enter, and
 * an enter with no ids left is dropped. The notify methods read the Context that onReceive stores
 * in a field, so they only work once onReceive has run.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and used by the notify methods. It is null before the first broadcast.
     */
    private Context context;

    protected void onGeofenceError(int errorCode) {
        Log.alwaysError(GeofenceTransitionReceiver.class.getName(), "Error: " + errorCode);
    }

    protected void notifyEnter(ArrayList<String> idList) {
        Log.alwaysWarn(GeofenceTransitionReceiver.class.getName(), "GeofenceTransitionReceiver >> onEnter");

        Intent intent = new Intent(context, AndroidGeofencingService.class);
        intent.putExtra("event", "enter");
        intent.putExtra("geofences", idList);

        // Below Android 8 a plain startService is allowed. From Android 8 a receiver must start it
        // as a foreground service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    protected void notifyExit(ArrayList<String> idList) {
        Log.alwaysWarn(GeofenceTransitionReceiver.class.getName(), "GeofenceTransitionReceiver >> onExit");

        Intent intent = new Intent(context, AndroidGeofencingService.class);
        intent.putExtra("event", "exit");
        intent.putExtra("geofences", idList);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.writeToLog(GeofenceTransitionReceiver.class.getName(), "GeofenceTransitionReceiver >> onReceive");
        // Must be set before any notify call below, because notifyEnter and notifyExit build their
        // intents from this field.
        this.context = context;

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                onGeofenceError(geofencingEvent.getErrorCode());
            } else {

                // Get the transition type.
                int geofenceTransition = geofencingEvent.getGeofenceTransition();

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                    // Get the geofences that were triggered.
                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                    ArrayList<String> geofenceIdList = new ArrayList<>();
                    for (int i = 0; i < triggeringGeofences.size(); i++) {
                        geofenceIdList.add(triggeringGeofences.get(i).getRequestId());
                    }
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                        // Only the first "sites_metacircle" entry is removed. If it was the only
                        // id, the early return skips the enter notification.
                        geofenceIdList.remove("sites_metacircle");
                        if (geofenceIdList.isEmpty()) return;
                        notifyEnter(geofenceIdList);

                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        // Exit passes the full id list unchanged.
                        notifyExit(geofenceIdList);
                    }
                } else {
                    Log.writeToLog(GeofenceTransitionReceiver.class.getName(), "GeofenceTransitionReceiver >> onHandleIntent unsupported geofence type");
                }
            }
        } else {
            Log.writeToLog(GeofenceTransitionReceiver.class.getName(), "GeofenceTransitionReceiver >> onHandleIntent without event");
        }
    }

}
