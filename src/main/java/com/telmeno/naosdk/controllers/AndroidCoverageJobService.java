/*
 * Runs background beacon coverage as queued work: each job records its intent action, lazily
 * builds a shared coverage client and registers it with the NAO service through a single-thread
 * executor that also serializes unregistration. The executor, client, running flag and last action
 * are static, so they outlive a single job. Beacon enter and exit callbacks fan out to weakly held
 * listeners and to the stored wake-up notifier, then usually stop coverage. Below Android O a
 * timeout and a geofence poll can also end coverage; from O on neither runs.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoContextGuard;
import com.telmeno.helpers.PrefHelper;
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

public class AndroidCoverageJobService extends JobIntentService implements NAOSensorsListener {

    private String tag = AndroidCoverageJobService.class.getSimpleName();
    /**
     * Rebuilt from the application context on each job; used for geofence checks, notifier lookup
     * and the coverage monitor.
     */
    private ContextWrapper contextWrapper;
    private RegisterBackgroundScanReceiver scanReceiver;
    /**
     * Created by the first job and never reset, so registration and unregistration run one at a
     * time in submission order.
     */
    private static ExecutorService executor;
    /**
     * Null until a job builds it and again after unregistration, which makes the next job build a
     * fresh one.
     */
    private static INAOCoverageClient coverageClient;
    /**
     * Set only after a successful registration and cleared only by unregistration; startCoverage
     * skips registering while it is true.
     */
    private static boolean coverageRunning;
    /**
     * A job with a null action keeps the previous value, so check-exit mode carries over to later
     * jobs.
     */
    private static String lastAction;
    private Handler handler;
    private Runnable timeoutCheck;
    private int timeoutMillis;
    private CoverageMonitor coverageMonitor;

    /**
     * The stop is queued, so isCoverageServiceRunning stays true until the executor has run the
     * unregistration.
     */
    public static void stopCoverage() {
        unregisterCoverageClient();
    }

    private void startCoverage() {
        // Without a stored service class name nothing is started.
        final String serviceClassName = PrefHelper.get(getApplicationContext(),
                "[logger]service_name", null);
        Log.restricted(tag, "startCoverageHandle >> "+serviceClassName + " - coverageServiceRunning: "+isCoverageServiceRunning());
        if (serviceClassName != null &&
                !isCoverageServiceRunning()) {
            try {
                // The name is loaded reflectively and starts the NAO service only when none exists
                // yet; lookup failures fall into the catch below and are only printed.
                Class<?> serviceClassType = Class.forName(serviceClassName);
                if (NaoServiceManager.getService() == null) {
                    NaoServiceManager.startService(this, serviceClassType);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NaoContextGuard.canInstantiate()) {
                            // Created once per instance and reused on later registrations.
                            if (coverageMonitor == null)
                                coverageMonitor = new CoverageMonitor(handler, AndroidCoverageJobService.this, contextWrapper);

                            // Queued on the shared executor so it cannot interleave with a pending
                            // unregistration.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The app key is read from the preference NAOServiceHandle
                                    // writes on start or sync; if registration returns false,
                                    // coverageRunning stays false and no timeout is armed.
                                    if (NaoServiceManager.getService().getNaoContext().services.
                                            registerCoverageClient(coverageClient,
                                                    PrefHelper.get(getApplicationContext(),
                                                            "[logger]logs_app_key", null), coverageMonitor)) {
                                        coverageRunning = true;
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                            startTimeOutCheck();
                                    }
                                    NaoServiceManager.getService().getNaoContext().services.setCoverageClientPowerMode(
                                            TPOWERMODE.LOW, coverageClient);
                                }
                            });
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isCoverageServiceRunning() {
        Log.restricted("AndroidCoverageJobService", ">> isCoverageServiceRunning: "+coverageRunning);
        return coverageRunning;
    }

    /**
     * The client and flag are cleared on the executor thread, and only when a NaoContext can be
     * created; otherwise both keep their values and a warning is logged.
     */
    private static void unregisterCoverageClient() {
        if (coverageClient != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (NaoContextGuard.canInstantiate()) {
                        NaoServiceManager.getService().getNaoContext().services.unregisterCoverageClient(coverageClient);
                        coverageClient = null;
                        coverageRunning = false;
                    } else {
                        Log.alwaysWarn("AndroidCoverageJobService", "Can't instantiate NaoContext");
                    }
                }
            });
        } else {
            Log.alwaysWarn("AndroidCoverageJobService",
                    "Cannot stop coverage client because not instantiated");
        }
    }

    private void checkExitCoverage() {
        Log.restricted(tag, "checkExitCoverage >> wait for exit site");
        // Polls every 10 s while outside the OS geofence and an enter was triggered
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Outside the OS geofence after an enter, the loop sleeps 10 s and checks again;
                // outside with no enter, it stops and breaks; once inside, exited turns false and
                // the check after the loop stops coverage.
                boolean exited = true;
                do {
                    if (!AndroidGeofencingJobService.isInsideOSGeofence(contextWrapper)) {
                        if (AndroidCoverageService.hasTriggeredEnter()) {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.restricted(tag, "checkExitCoverage >> onExitCoverage");
                            stopCoverage();
                            break;

                        }
                    } else {
                        exited = false;
                    }
                } while (exited);
                if (AndroidGeofencingJobService.isInsideOSGeofence(contextWrapper)) {
                    Log.writeToLog(tag, ">> isInsideOSGeofence now");
                    stopCoverage();
                }
            }
        }).start();
    }

    /**
     * Example: with the default 3600000 ms, one hour later on the main thread coverage is stopped
     * if it is still running and no enter was triggered; a triggered enter at that moment leaves
     * it running.
     */
    private void startTimeOutCheck() {
        Log.writeToLog(tag, ">> startTimeOutCheck with timeout: "+timeoutMillis);
        timeoutCheck = new Runnable() {
            @Override
            public void run() {
                if (AndroidCoverageJobService.isCoverageServiceRunning() &&
                        !AndroidCoverageService.hasTriggeredEnter()) {
                    stopCoverage();
                }
            }
        };
        handler.postDelayed(timeoutCheck, timeoutMillis);
    }

    /**
     * The notifier hears about an exit only if an enter was triggered, but coverage is stopped in
     * every case.
     */
    public void triggerExitMonitoringRegion(Context context) {
        boolean hasTriggerdEnter = AndroidCoverageService.hasTriggeredEnter();
        Log.writeToLog("AndroidCoverageJobService", "triggExitMonitoringRegion >> onBeaconCoverageExit");
        NAOWakeUpNotifier notifier = CoverageHelper.getNotifier(context);
        if (notifier != null) {
            if (hasTriggerdEnter) {
                notifier.onExitBeaconArea();
                // From O on onExitCoverage follows every such exit; below O only when the device
                // is also outside the OS geofence.
                if ((!AndroidGeofencingJobService.isInsideOSGeofence(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notifier.onExitCoverage();
                }
            }
        }
        stopCoverage();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        contextWrapper = new ContextWrapper(getApplicationContext());

        // Registered at most once per instance; onStopCurrentWork and onDestroy unregister it.
        if (scanReceiver == null) {
            scanReceiver = new RegisterBackgroundScanReceiver();
            registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (coverageClient == null) {
            // Built only when none exists; as an inner class its callbacks use the fields of the
            // job instance that created it.
            coverageClient = new INAOCoverageClient() {
                @Override
                public void setEnterEventTimeout(int timoutMillis) {
                }

                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void onBeaconCoverageEnter(String identifier) {
                    Log.restricted(tag, ">> onBeaconCoverageEnter: " + identifier);
                    if (CoverageHelper.getListeners() != null) {
                        // Cleared weak references are skipped, so collected listeners get no call.
                        for (WeakReference<CoverageEventListener> listener : CoverageHelper.getListeners()) {
                            CoverageEventListener coverageListener = listener.get();
                            if (coverageListener != null) coverageListener.onEnter();
                        }
                    }
                    NAOWakeUpNotifier notifier = CoverageHelper.getNotifier(contextWrapper);
                    if (notifier != null) {
                        // onEnterBeaconArea fires only while AndroidCoverageService reports no
                        // triggered enter.
                        if (!AndroidCoverageService.hasTriggeredEnter()) {
                            notifier.onEnterBeaconArea();
                        }
                    }
                    // In check-exit mode coverage keeps running after an enter so a later exit can
                    // still arrive; otherwise one enter stops it.
                    if (!"action_check_exit".equals(lastAction))
                        stopCoverage();
                }

                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void onBeaconCoverageExit() {
                    Log.restricted(tag, ">> onBeaconCoverageExit");
                    // Below O exits count only in check-exit mode; from O on every exit does.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                            "action_check_exit".equals(lastAction)) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (CoverageHelper.getListeners() != null) {
                            for (WeakReference<CoverageEventListener> listener : CoverageHelper.getListeners()) {
                                CoverageEventListener coverageListener = listener.get();
                                if (coverageListener != null) coverageListener.onExit();
                            }
                        }
                        triggerExitMonitoringRegion(contextWrapper);
                    }
                }

                @Override
                public void onError(NAOERRORCODE errCode, String errMsg) {
                    Log.alwaysError(tag, "Error: " + errCode + " " + errMsg);
                }
            };
        }

        if (handler == null) {
            // Bound to the main looper, so the timeout runnable runs on the main thread.
            handler = new Handler(getApplicationContext().getMainLooper());
        }

        // Read on every pre-O job, so the latest extra sets the delay; a missing extra gives
        // 3600000 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            timeoutMillis = intent.getIntExtra("extra_timeout", 3600000);

        if (intent.getAction() != null)
            lastAction = intent.getAction();

        startCoverage();

        // A pre-O check-exit job both starts coverage and begins polling the geofence.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && "action_check_exit".equals(lastAction))
            checkExitCoverage();
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.restricted(tag, "onStopCurrentWork >> coverageServiceRunning: "+isCoverageServiceRunning());
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
        // Returning true while coverage runs asks JobIntentService to reschedule the work; the
        // receiver is dropped first either way.
        if (isCoverageServiceRunning()) {
            return true;
        }
        return false;
    }

    /**
     * The sensor requirement callbacks only log; nothing is switched on here.
     */
    @Override
    public void requiresLocationOn() {
        Log.restricted(tag, "Require location");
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
    public void requiresCompassCalibration() {
        Log.restricted(tag, "Require compas");
    }

    @Override
    public void onDestroy() {
        Log.restricted(tag, ">> onDestroy");
        // onStopCurrentWork nulls the field after unregistering, so a receiver it already removed
        // is not unregistered again.
        if (scanReceiver != null) unregisterReceiver(scanReceiver);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(tag, ">> onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
