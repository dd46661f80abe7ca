/*
 * Handles OS geofence transitions that arrive as work intents carrying an "event" extra ("enter"
 * or "exit") and a "geofences" id list. The boolean preference "inside_geofence_area" records
 * whether the device is inside a site geofence: an enter sets it and notifies the wake-up
 * notifier, and an exit clears it and notifies. Before Android O the transitions start or stop
 * AndroidCoverageService, while from O on each enter registers the coverage listener through
 * CoverageHelper. Exits from the "sites_metacircle" and "pdbs_metacircle" ids instead request a
 * fresh location on a new thread and pass the fix to the SDK's geofencing or PDBS manager.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoContextGuard;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class AndroidGeofencingJobService extends JobIntentService {

private String tag = AndroidGeofencingJobService.class.getSimpleName();

    /**
     * Set from the application context at the start of each onHandleWork; the handlers read it.
     */
    private Context context;


    /**
     * Reads the stored flag, which is false until an enter has been handled.
     */
    public static boolean isInsideOSGeofence(Context context) {

        Log.restricted("AndroidGeofencingJobService", ">> isInsideOSGeofence: "+PrefHelper.get( context, "inside_geofence_area", false));

        return PrefHelper.get(context, "inside_geofence_area", false);
    }


/**
 * Starts the SDK service with the logger class stored under "[logger]service_name". If that
 * preference is missing it does nothing, and an unknown class name is only printed.
 */
private void createNaoContext() {
    String loggerName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);
    Log.restricted(tag, " >> createNaoContext ");
    if (loggerName != null) {
        try {
            Class<?> loggerClass = Class.forName(loggerName);
            NaoServiceManager.startService( this, loggerClass);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }
    }
}

    /**
     * Intents without an "event" extra, or with any event other than enter or exit (case ignored),
     * are dropped.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        context = getApplicationContext();
        if (intent.hasExtra("event")) {
            String event = intent.getStringExtra("event");

            if (event != null) {
                ArrayList<String> geofenceIds = intent.getStringArrayListExtra("geofences");


                if (event.equalsIgnoreCase("enter")) {
                    handleEnterSiteGeofences(geofenceIds);


                } else if (event.equalsIgnoreCase("exit")) {
                    handleExitSiteGeofences(geofenceIds );

                }

            }
        }

    }

    /**
     * Only the first enter while the flag is false notifies and, before Android O, starts the
     * coverage service. The Android O branch below runs on every enter, whatever the flag says.
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected void handleEnterSiteGeofences(ArrayList<String> geofences) {


        boolean isInsideOSGeofence = isInsideOSGeofence(context);
        Log.restricted(tag, " >> handleEnterSiteGeofences, geofences: " + geofences + " isInsideOSGeofence: " + isInsideOSGeofence);
        if (!isInsideOSGeofence) {

            PrefHelper.put(context, "inside_geofence_area", true);
            NAOWakeUpNotifier naoWakeUpNotifier = CoverageHelper.getWakeUpNotifier(context);


            if (naoWakeUpNotifier != null) {
                // Only the first id in the list is used to look up the timeout.
                String geofenceId = geofences.get(0);

                naoWakeUpNotifier.onEnterGPSArea();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    int timeout = new GeofenceSettings(context).getGeofenceTimeout(geofenceId);

                    Intent serviceIntent = new Intent(getApplicationContext(), AndroidCoverageService.class);
                    // A lookup result of -1 falls back to 3600000 ms, one hour.
                    serviceIntent.putExtra("extra_timeout", timeout == -1 ? 3600000 : timeout);
                    getApplicationContext().startService(serviceIntent);
                }
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            CoverageHelper coverageHelper = new CoverageHelper(context);
            // Registration happens only when CoverageHelper reports coverage as enabled.
            if (coverageHelper.isCoverageEnabled()) coverageHelper.registerListener(null);


        }
        stopSelf();
    }

    /**
     * Copies the field into a local variable so the inner classes can capture it. The SDK service
     * is started first if none is running, and the location request runs on a new thread. The
     * callback does nothing but log an error if the SDK context is not ready, and any exception in
     * it is logged.
     */
    protected void handleExitGeofences(String[] geofences) {
        Context context = this.context;
            if (NaoServiceManager.getService() == null) {
                createNaoContext();
                }

            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            LocationRequester locationRequester = new LocationRequester(context);
                            locationRequester.requestLocation(new IOSLocationRequestListener() {
                                @Override
                                public void onLocationResponse(LocationFix locationFix, String errorMessage) {

                                    try {
                                        if (NaoContextGuard.isReady() )
                                        {
                                            if (Arrays.asList(  geofences).contains("sites_metacircle")){
                                                Log.writeToLog(tag, "handleExitGeofences >> SITES_METACIRCLE_ID");
                                                NaoServiceManager.getService().getNaoContext().naoManagers.getGeofencingOSManager().onLocationResponse(locationFix, PrefHelper.get(context, "[logger]logs_app_key", null));
                                            }
                                            // The PDBS route also needs the "auto_pdbs_synchro"
                                            // preference, read with the logs app key and
                                            // defaulting to false.
                                            if (Arrays.asList(  geofences).contains("pdbs_metacircle") && PrefHelper.get(context, "auto_pdbs_synchro", PrefHelper.get(context, "[logger]logs_app_key", null), false)) {
                                                Log.writeToLog(tag, "handleExitGeofences >> PDBS_METACIRCLE_ID");

                                                NaoServiceManager.getService().getNaoContext().naoManagers.getPdbsManager().onLocationResponse(locationFix, PrefHelper.get(context, "[logger]logs_app_key", null));

                                            }
                                        }
                                        else  Log.alwaysError(tag, "handleExitGeofences >> NAOERRORCODE.GENERIC_ERROR, Can't instantiate NaoContext" );
                                    } catch (Exception e) {
                                        Log.alwaysError(tag, "handleExitGeofences >> Exception :"+e );
                                    }

                                }

                            });
                        }
                    }
            ).start();

    }

    /**
     * Metacircle ids are handled first and then removed from the list, so the intent's list is
     * changed. Example: for ["sites_metacircle", "A"], the location flow starts, the list becomes
     * ["A"], and the site exit below goes on. If only metacircle ids were present, the work ends
     * here.
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected void handleExitSiteGeofences(ArrayList<String> geofences) {


        boolean isInsideOSGeofence = isInsideOSGeofence(context);
        Log.writeToLog(tag, " >> handleExitSiteGeofences, geofences: " + geofences + " isInsideOSGeofence: " + isInsideOSGeofence);


        if (geofences.contains("sites_metacircle") || geofences.contains("pdbs_metacircle")) {
            // The array is copied before the removals, so the background thread still sees both
            // metacircle ids.
            handleExitGeofences(geofences.toArray(new String[geofences.size()]));
            geofences.remove("sites_metacircle");
            geofences.remove("pdbs_metacircle");

            if (geofences.isEmpty()) {
                stopSelf();

                return;
            }

        }

        // The flag was read before the metacircle handling, and a site exit acts only if the
        // device was marked inside.
        if (isInsideOSGeofence) {
            PrefHelper.put(context, "inside_geofence_area", false);
            NAOWakeUpNotifier naoWakeUpNotifier = CoverageHelper.getWakeUpNotifier(context);
            if (naoWakeUpNotifier != null) {
                naoWakeUpNotifier.onExitGPSArea();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {



                    // Before Android O, if the SDK has reported an enter, a coverage check is
                    // started through CoverageHelper; otherwise the coverage service is stopped
                    // directly.
                    if (AndroidCoverageService.hasTriggeredEnter()) {
                        CoverageHelper.startCoverageCheck(getApplicationContext(), true);

                    } else {
                        Intent service = new Intent(getApplicationContext(),
                                AndroidCoverageService.class);

                        getApplicationContext().stopService(service);

                    }
                }
            }
        }

        stopSelf();
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.restricted(tag, " >> onStopCurrentWork");
        // Returning false means JobIntentService does not reschedule the work when the system
        // stops it.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        Log.restricted(tag, " >> onDestroy");

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(tag, " >> onTaskRemoved");
        super.onTaskRemoved(rootIntent);

    }
}
