/*
 * Runs a short-lived background service that registers a coverage client with the SDK context,
 * passes beacon coverage enter and exit events to the registered listeners and the wake-up
 * notifier, and then stops itself. onStartCommand builds the client once per instance, stores the
 * intent action in the static lastAction and starts registration. With the exit-check action it
 * also polls until the device is inside again or the SDK reports no enter event. Registration and
 * unregistration both go through one static single-thread executor. Before Android O, a
 * handler-posted timeout stops the service if no enter event has arrived, and the event handlers,
 * timeout and poll loop can end by calling stopCurrentService.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoContextGuard;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.helpers.ui.NotificationChannelHelper;
import com.telmeno.models.CoverageEventListener;
import com.telmeno.models.RegisterBackgroundScanReceiver;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.CoverageMonitor;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidCoverageService extends Service implements NAOSensorsListener {

    /**
     * Reset from getBaseContext on every onStartCommand; the client callbacks and the exit-poll
     * thread read it.
     */
    private Context context;
    private String tag = AndroidCoverageService.class.getSimpleName();
    /**
     * Static, so every instance of the service queues its registration and unregistration work on
     * the same single thread; it is created on the first onStartCommand.
     */
    private static ExecutorService executor  ;
    private CoverageMonitor coverageManager;
    private Handler handler;
    private RegisterBackgroundScanReceiver scanReceiver;
    private Runnable timeoutRunnable;
    /**
     * Set on an enter event (when a notifier exists and the action is not exit-check) and at the
     * start of the exit poll. onExitCoverageRegion calls onExitBeaconArea only while this is true
     * and then clears it, so the notifier gets one beacon-area exit per enter.
     */
    private boolean insideBeaconArea = false;
    /**
     * Read from the extra_timeout extra only before Android O; it defaults to 3600000 ms, which is
     * one hour.
     */
    private int timeoutMillis;
    /**
     * Set on the executor thread after a successful registration and cleared by
     * unregisterCoverageClient. startCoverage skips registration while it is true, and onDestroy
     * unregisters only when it is true.
     */
    private boolean coverageClientRegistered = false;
    /**
     * Static, so it holds the last action received by any instance; the client callbacks compare
     * it with "action_check_exit".
     */
    private static String lastAction;

    /**
     * True when the running SDK service's context reports an enter into either coverage or a site.
     * It is false when there is no service or no context yet. The timeout, the exit poll and the
     * geofencing job all use it.
     */
    public static boolean hasTriggeredEnter()
    {
        boolean hasTriggeredEnterCoverage = false;
        String message = ">> hasTriggeredEnterCoverage: false";
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {

            hasTriggeredEnterCoverage = NaoServiceManager.getService().getNaoContext().naoManagers.hasTriggeredEnterCoverage() || NaoServiceManager.getService().getNaoContext().naoManagers.hasTriggeredEnterSite();
            message = ">> hasTriggeredEnterCoverage : " + hasTriggeredEnterCoverage;
        }

        Log.restricted("AndroidCoverageService", message   );
        return hasTriggeredEnterCoverage;
    }
    private INAOCoverageClient coverageClient;


    public AndroidCoverageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Before Android O it returns early, so nothing goes foreground. From O on it calls
     * startForeground with id 1000 only when a wake-up notifier exists and NaoContextGuard reports
     * the SDK as not enabled. It uses the notifier's own notification when that is not null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        {
            // From Android O on, the service has to run in the foreground
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                return;}
            NAOWakeUpNotifier naoWakeUpNotifier = CoverageHelper.getWakeUpNotifier(getApplicationContext());
            Boolean naoSDKEnabled = NaoContextGuard.isEnabled(getApplicationContext(), true);

            if (naoWakeUpNotifier != null && !naoSDKEnabled){
                notification = naoWakeUpNotifier.wakeUpNotification();
                // The notifier gave no notification, so a blank one is built on a "my_service"
                // channel, which is created first.
                if (notification == null ){
                    NotificationChannelHelper.createChannel(this, "my_service", "My Background Service");
                    notification =  new NotificationCompat.Builder(this, "my_service").build();
                }
                startForeground(1000,notification );



            }


        }
    }
    private Notification notification;

    @Override
    public void onDestroy() {
        Log.restricted(tag, ">> onDestroy");

        // The timeout is only ever posted before Android O, so it is only cancelled there.
        // Unregistration is queued on the executor and may run after this instance is gone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) stopTimeOutCheck();
        if(coverageClientRegistered){
        unregisterCoverageClient();
    }

        // scanReceiver is only registered from Android O on, so it is non-null only there.
        if (scanReceiver != null) unregisterReceiver(scanReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = getBaseContext();

        // Registered once per instance for Bluetooth adapter state changes; onDestroy unregisters
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O&& scanReceiver == null) {
            scanReceiver = new RegisterBackgroundScanReceiver();
            registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Each service instance builds its own client, which acts on that instance's fields. Once
        // unregisterCoverageClient nulls it on a ready context, the next start builds a fresh
        // client.
        if (coverageClient == null) {

            coverageClient = new INAOCoverageClient() {

                @Override
                @TargetApi(Build.VERSION_CODES.O)
                public void onBeaconCoverageEnter(String uuid) {
                    Log.restricted(tag, ">> onBeaconCoverageEnter: "+ uuid);

                    if (CoverageHelper.getCoverageListeners() != null) {
                        for (WeakReference<CoverageEventListener> coverageEventListeners :
                                CoverageHelper.getCoverageListeners()) {
                            CoverageEventListener coverageListener = coverageEventListeners.get();
                            if (coverageListener != null) coverageListener.enterCoverageRegion();
                        }
                    }

                    NAOWakeUpNotifier naoWakeUpNotifier = CoverageHelper.getWakeUpNotifier(context);

                    // While the exit check is running, a new enter neither notifies nor stops the
                    // service; the poll thread decides the outcome.
                    if (naoWakeUpNotifier != null && !"action_check_exit".equals(lastAction)){
                        insideBeaconArea = true;
                        naoWakeUpNotifier.onEnterBeaconArea();}

                    if (!"action_check_exit".equals(lastAction)) {
                        stopCurrentService();
                    }

                }

                @Override
                @TargetApi(Build.VERSION_CODES.O)
                public void onBeaconCoverageExit() {

                    Log.restricted(tag, ">> onBeaconCoverageExit");

                    // Before Android O the exit is forwarded only in exit-check mode; from O on it
                    // is always forwarded.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O && "action_check_exit".equals(lastAction))
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ) {
                 onExitCoverageRegion(context);
                    }
                }

                @Override
                public void setEnterEventTimeout(int milliseconds) {
                    Log.restricted(tag, ">> setEnterEventTimeout");

                    if (!"action_check_exit".equals(lastAction)) {
                        stopCurrentService();
                    }
                }


                @Override
                public void onError(NAOERRORCODE naoerrorcode, String s) {
                    Log.alwaysError(tag, "Error: " + naoerrorcode + " " + s);
                }
            };
        }

        if (handler == null) {
            // Built on the main looper, so the timeout and the delayed stopSelf run on the main
            // thread.
            handler = new Handler(context.getApplicationContext().getMainLooper());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {timeoutMillis = intent.getIntExtra("extra_timeout", 3600000);}


        // A start intent with no action is treated as an enter check.
        lastAction = intent.getAction() != null ?  intent.getAction(): "action_check_enter"  ;
        Log.restricted(tag, ">> mLastAction: " + lastAction);
        // Registration always starts; in exit-check mode the poll thread starts alongside it, and
        // each runs on its own thread.
        startCoverage();


        if ("action_check_exit".equals(lastAction)) {
            checkExitCoverage();
        }

        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Needs the logger class name stored under "[logger]service_name"; without it, or once the
     * client is registered, nothing happens. It starts the SDK service if none is running. Any
     * exception, such as an unknown class name, is printed and swallowed.
     */
    private void startCoverage() {
        String loggerName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);
        Log.restricted(tag, "startCoverageHandle >> " + loggerName + " - coverageServiceRunning: " + coverageClientRegistered);

        if (loggerName != null && !coverageClientRegistered) {

            try {
                Class<?> loggerClass = Class.forName(loggerName);
                if (NaoServiceManager.getService() == null) {
                    NaoServiceManager.startService(context, loggerClass);
                }


                // Registration runs on a new thread and then on the shared single-thread executor.
                // Registering and unregisterCoverageClient therefore run in submission order on
                // one thread.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {

                             // If the SDK context is not ready, registration is dropped for this
                             // start.
                             if (!NaoContextGuard.isReady() )
                             {
                                 return;
                             }
                                // Created once per instance, with the main-thread handler and this
                                // service as the sensors listener.
                                if (coverageManager == null) {
                                coverageManager = new CoverageMonitor(handler, AndroidCoverageService.this, new ContextWrapper(context));
                                }


                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only a successful registration sets the flag and, before
                                        // Android O, arms the timeout. The low power mode below is
                                        // requested whatever the result.
                                        if (NaoServiceManager.getService().getNaoContext().naoManagers.registerCoverageClient(coverageClient, PrefHelper.get(getApplicationContext(), "[logger]logs_app_key", null), coverageManager)) {
                                            coverageClientRegistered = true;

                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startTimeOutCheck();
                                        }
                                          NaoServiceManager.getService().getNaoContext().naoManagers.setCoverageClientPowerMode(TPOWERMODE.LOW, coverageClient);


                                    }
                                });

                            }
                        }
                ).start();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each pass through the loop first checks whether the device is still outside, using the
     * geofence flag before Android O and coverage from O on. If the SDK reports no enter, it fires
     * the exit and stops; otherwise it sleeps 10 s and checks again. Example: before O, with the
     * flag false and an enter reported, the thread sleeps. On the next pass the flag is true, so
     * the loop ends and the check after it stops the service.
     */
    private void checkExitCoverage() {

        Log.restricted(tag, "checkExitCoverage >> wait for exit site");


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set so that onExitCoverageRegion passes the beacon-area exit to the notifier
                // even if this instance never saw an enter.
                insideBeaconArea = true;
                // Poll every 10 s while outside the OS geofence / coverage area
                while  ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !AndroidGeofencingService.isInsideOSGeofence(context))
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !CoverageHelper.isInsideCoverage(context))
                )     {
                    if (!hasTriggeredEnter()) {
                            Log.restricted(tag, "checkExitCoverage >> onExitCoverage");
                            onExitCoverageRegion(context);
                            stopCurrentService();
                            break;
                        } else {
                            try {
                                Thread.sleep(10000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                }

                // Reached either after the break, when the device was outside and this is false,
                // or when the device is inside, in which case the service stops without any exit
                // event.
                if (  (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AndroidGeofencingService.isInsideOSGeofence(context))
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CoverageHelper.isInsideCoverage(context))) {
                    Log.writeToLog(tag, ">> isInsideOSGeofence now");
                    stopCurrentService();
                }
            }
        }).start();

    }


    /**
     * Used only before Android O. After timeoutMillis it stops the service if the client is
     * registered but the SDK still reports no enter; if registration never succeeded, this is
     * never posted.
     */
    private void startTimeOutCheck() {
        Log.writeToLog(tag, ">> startTimeOutCheck with timeout: " + timeoutMillis);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (coverageClientRegistered && !hasTriggeredEnter()) {
                    stopCurrentService();

                }
            }
        };

        handler.postDelayed(timeoutRunnable, timeoutMillis);
    }


    private void stopTimeOutCheck() {

        handler.removeCallbacks(timeoutRunnable);
    }


    /**
     * Queued on the shared executor, so it runs after any registration already queued. Only a
     * ready SDK context clears the client and the flag; otherwise both are kept and only a warning
     * is logged.
     */
    public void unregisterCoverageClient() {

        if (coverageClient != null) {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (NaoContextGuard.isReady()) {
                        Log.alwaysWarn(tag, ">> unregisterCoverageClient");

                        NaoServiceManager.getService().getNaoContext().naoManagers.unregisterCoverageClient(coverageClient);
                        coverageClient = null;

                        coverageClientRegistered = false;
                    }
                    else Log.alwaysWarn(tag, "Can't instantiate NaoContext"  );

                }
            });
        } else {
            Log.alwaysWarn(tag, "Cannot stop coverage client because not instantiated");
        }


    }


    /**
     * Every live listener is told of the exit each time. The notifier gets onExitBeaconArea once
     * per enter, and also onExitCoverage when the device is outside the geofence flag (before O)
     * or outside coverage (from O on). It always ends by stopping the service.
     */
    public void onExitCoverageRegion(Context context) {
        Log.writeToLog(tag, "triggExitCoverageRegion >> onBeaconCoverageExit");

        if (CoverageHelper.getCoverageListeners() != null) {
            for (WeakReference<CoverageEventListener> coverageEventListeners :
                    CoverageHelper.getCoverageListeners()) {
                CoverageEventListener coverageListener = coverageEventListeners.get();
                if (coverageListener != null) coverageListener.exitCoverageRegion();
            }
        }
        NAOWakeUpNotifier naoWakeUpNotifier = CoverageHelper.getWakeUpNotifier(context);
        if (naoWakeUpNotifier != null && insideBeaconArea) {
             insideBeaconArea = false;
            naoWakeUpNotifier.onExitBeaconArea();
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !AndroidGeofencingService.isInsideOSGeofence(context))
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !CoverageHelper. isInsideCoverage(context))
            )
            {
                naoWakeUpNotifier.onExitCoverage();

            }

        }

        stopCurrentService();

    }

    /**
     * Stops the service 1000 ms later through the handler, so it needs the handler that
     * onStartCommand creates. Each call posts its own stopSelf.
     */
    public void stopCurrentService() {
        Log.restricted(tag, " >> stopCurrentService");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        },1000);

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(tag, ">> onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The sensor-requirement callbacks from CoverageMonitor are only logged here.
     */
    @Override
    public void requiresCompassCalibration() {
        Log.restricted(tag, "Require compas");
    }

    @Override
    public void requiresBLEOn() {
        Log.restricted(tag, "Require BLE");
    }

    @Override
    public void requiresWifiOn() {
        Log.restricted(tag, "Require Wifi");
    }

    @Override
    public void requiresLocationOn() {
        Log.restricted(tag, "Require location");
    }
}
