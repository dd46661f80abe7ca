/*
 * Turns Play Services geofencing intents into enter or exit commands for AndroidGeofencingService.
 * onHandleIntent runs on the IntentService worker thread. It decodes the GeofencingEvent, logs
 * errors and unsupported types, and collects the request ids of the triggering geofences. It then
 * starts the service with an "event" extra ("enter" or "exit") and a "geofences" id list. Dwell
 * counts as enter, and the "sites_metacircle" id is never reported on enter. Two static helpers
 * let callers forward an intent to this service and check whether the geofencing job is pending.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransition extends IntentService {

    /**
     * The string names the IntentService worker thread.
     */
    public GeofenceTransition() {
        super("ReceiveGeofenceTransitionIntentService");
    }

    /**
     * Returns a forwarding {@link Intent} that specifies a Class to forward Geofence transition
     * Intents to.
     */
    public static Intent getGeofenceTransitionForwardIntent(Context context, Intent intent, int jobId) {
        // Copy the intent and set the class name and job id as extras.
        ComponentName serviceComponent = intent.getComponent();
        // The forwarded intent records the original target's class name, so an intent without an
        // explicit component cannot be forwarded.
        if (serviceComponent == null) {
            throw new RuntimeException("Missing intent component");
        }
        // The copy keeps the original action, data and extras. Only the target class and the two
        // extras are added.
        Intent forwardIntent = new Intent(intent);
        forwardIntent.putExtra("com.telmeno.naosdk.controllers.AndroidGeofencingJobService", serviceComponent.getClassName());
        forwardIntent.putExtra("extra_job_id", jobId);

        // The application context avoids tying the intent to a short-lived caller context.
        forwardIntent.setClass(context.getApplicationContext(), GeofenceTransition.class);
        return forwardIntent;
    }

    /**
     * Returns true if the JobScheduler holds a pending job with AndroidGeofencingService.JOB_ID.
     * Only the id is compared, not the job's service class.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isGeofencingJobServiceOn(Context context) {
        boolean hasBeenScheduled = false;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == AndroidGeofencingService.JOB_ID) {
                hasBeenScheduled = true;
                break;
            }
        }
        return hasBeenScheduled;
    }

    /**
     * Only logs the Play Services error code. No retry or caller notification happens here.
     */
    protected void onGeofenceError(int errorCode) {
        Log.alwaysError(GeofenceTransition.class.getName(), "Error: " + errorCode);
    }

    protected void notifyEnter(ArrayList<String> idList) {

        Log.alwaysWarn(GeofenceTransition.class.getName(), "GeofenceTransition >> onEnter");

        Intent intent = new Intent(this, AndroidGeofencingService.class);
        intent.putExtra("event", "enter");
        intent.putExtra("geofences", idList);

        // From Android 8, background apps must use startForegroundService, which requires the
        // started service to call startForeground soon after.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        } else {
            startForegroundService(intent);
        }
    }

    protected void notifyExit(ArrayList<String> idList) {
        Log.alwaysWarn(GeofenceTransition.class.getName(), "GeofenceTransition >> onExit");

        Intent intent = new Intent(this, AndroidGeofencingService.class);
        intent.putExtra("event", "exit");
        intent.putExtra("geofences", idList);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        } else {
            startForegroundService(intent);
        }
    }

    /**
     * Handles incoming intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.writeToLog(GeofenceTransition.class.getName(), "GeofenceTransition >> onHandleIntent");

        // A null result means the intent was not a geofencing event, handled in the final else.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                onGeofenceError(geofencingEvent.getErrorCode());
            } else {

                // Get the transition type.
                int geofenceTransition = geofencingEvent.getGeofenceTransition();

                // Any other transition value is logged and dropped without starting the service.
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
                        // Only the first "sites_metacircle" entry is removed. For example,
                        // ["sites_metacircle", "A"] becomes ["A"], and a list holding only that id
                        // ends the call with no notification.
                        geofenceIdList.remove("sites_metacircle");
                        if (geofenceIdList.isEmpty()) return;
                        notifyEnter(geofenceIdList);

                    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        // Exit reports every triggering id, including "sites_metacircle".
                        notifyExit(geofenceIdList);
                    }
                } else {
                    Log.writeToLog(GeofenceTransition.class.getName(), "GeofenceTransition >> onHandleIntent unsupported geofence type");
                }
            }
        } else {
            Log.writeToLog(GeofenceTransition.class.getName(), "GeofenceTransition >> onHandleIntent without event");
        }
    }

}
