/*
 * Keeps the on-site wake-up state in SDK preferences: MONITORING while registered, INSIDE for the
 * last coverage enter. From O it drives a low-power BLE scan whose results reach
 * BackgroundScanReceiver through a PendingIntent. register(appId, listener) turns monitoring on,
 * starts the scan and schedules BeaconAlarmScheduler, and unregister() undoes all of this.
 * Coverage listeners sit in one static list of weak references shared by every instance.
 * startCoverageCheck runs an enter or exit check as a service below O and as job 1001 from O, and
 * getWakeUpNotifier builds the app's notifier by reflection.
 */
package com.telmeno.naosdk.controllers;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BackgroundScanReceiver;
import com.telmeno.models.BeaconAlarmScheduler;
import com.telmeno.models.CoverageEventListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The beacon-coverage side of the on-site wake-up: its settings, the listeners told of coverage
 * changes, the wake-up notifier and the coverage checks.
 */
public class CoverageHelper {

    static final String MONITORING = "coverage_monitoring";
    /** The last coverage change told to a coverage client was an enter (the core records it). */
    public static final String INSIDE = "inside_coverage";
    /**
     * Differs from AndroidGeofencingService.JOB_ID (1000), since JobIntentService ties a job id to
     * a single service class.
     */
    static final int COVERAGE_JOB_ID = 1001;

    /**
     * Static, so listeners registered through any instance are seen by all. Weak references let a
     * listener be collected without unregistering, and the copy-on-write list lets callers iterate
     * while others add or remove.
     */
    private static final List<WeakReference<CoverageEventListener>> listeners = new CopyOnWriteArrayList<>();

    private final Context context;

    public CoverageHelper(Context context) {
        // The application context is preferred so the helper does not hold an activity. The given
        // context is used when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static List<WeakReference<CoverageEventListener>> getCoverageListeners() {
        // Cleared references are pruned first, but a listener can still be collected after the
        // call returns.
        listeners.removeIf(ref -> ref.get() == null);
        return listeners;
    }

    public static List<WeakReference<CoverageEventListener>> getListeners() {
        return getCoverageListeners();
    }

    /** The app's wake-up notifier, made from the class name stored at enableOnSiteWakeUp. */
    public static NAOWakeUpNotifier getWakeUpNotifier(Context context) {
        String name = PrefHelper.get(context, "[logger]wake_up_notifier", null);
        if (name == null) {
            return null;
        }
        try {
            // Needs a no-argument constructor the SDK can reach. An unknown class, a missing or
            // inaccessible constructor, or a class that is not a NAOWakeUpNotifier is logged and
            // yields null.
            NAOWakeUpNotifier notifier = (NAOWakeUpNotifier) Class.forName(name).getDeclaredConstructor().newInstance();
            notifier.setContext(context);
            return notifier;
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.alwaysError(CoverageHelper.class.getName(), "Cannot create wake-up notifier " + name + ": " + e);
            return null;
        }
    }

    public static NAOWakeUpNotifier getNotifier(Context context) {
        return getWakeUpNotifier(context);
    }

    /** Background work is allowed while an on-site wake-up is registered. */
    public static boolean isBackgroundAllowed(Context context) {
        // Only the presence of the stored class name matters, not whether the class can be
        // instantiated.
        return PrefHelper.get(context, "[logger]wake_up_notifier", null) != null;
    }

    public static boolean isInsideCoverage(Context context) {
        return PrefHelper.get(context, INSIDE, false);
    }

    public static boolean isMonitoringEnabled(Context context) {
        return PrefHelper.get(context, MONITORING, false);
    }

    /** Runs a coverage check for an enter, or with checkExit for an exit. */
    public static void startCoverageCheck(Context context, boolean checkExit) {
        String action = checkExit ? "action_check_exit" : "action_check_enter";
        // Below O the check runs as AndroidCoverageService. From O it is queued as a job, because
        // a background app cannot start a service. The action string tells the worker which check
        // to run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, AndroidCoverageService.class).setAction(action));
        } else {
            JobIntentService.enqueueWork(context, AndroidCoverageJobService.class, COVERAGE_JOB_ID,
                    new Intent(action));
        }
    }

    public void register(String appId, NAOWakeUpRegistrationListener listener) {
        // MONITORING is set first because startBackgroundScan returns early while monitoring is
        // off.
        PrefHelper.put(context, MONITORING, true);
        startBackgroundScan(null);
        new BeaconAlarmScheduler(context).schedule();
        // The listener is told true even when no scan started, for example below O or with
        // Bluetooth off.
        if (listener != null) {
            listener.onStatusChanged(true, "on-site wake-up registered");
        }
    }

    public void unregister() {
        PrefHelper.put(context, MONITORING, false);
        // Clearing INSIDE makes isInsideCoverage return false until a new enter is recorded. force
        // stops the scan regardless of the flags.
        PrefHelper.put(context, INSIDE, false);
        stopBackgroundScan(null, true);
        new BeaconAlarmScheduler(context).cancel();
    }

    public void register(CoverageEventListener listener) {
        // The identity check keeps one entry per listener, so registering the same object twice
        // adds it once.
        for (WeakReference<CoverageEventListener> ref : listeners) {
            if (ref.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    public void unregister(CoverageEventListener listener, boolean stopScan) {
        // Removes the given listener and any cleared references in one pass.
        listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
        // Without stopScan, the scan is asked to stop only once no listeners remain, and
        // stopBackgroundScan still keeps it while monitoring is on. For example, the last listener
        // leaving with monitoring on leaves the scan running.
        if (stopScan || listeners.isEmpty()) {
            stopBackgroundScan(listener, stopScan);
        }
    }

    public boolean isCoverageEnabled() {
        return isMonitoringEnabled(context);
    }

    /** Starts monitoring again, adding the listener when there is one. */
    public void registerListener(CoverageEventListener listener) {
        startBackgroundScan(listener);
    }

    /** Whether enableOnSiteWakeUp stored a notifier: the geofences below O, the coverage from O. */
    public boolean isOnSiteWakeUpEnabled() {
        return isBackgroundAllowed(context);
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Returns null when there is no Bluetooth manager or the adapter is absent or off, and
        // callers then skip scanning.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    /** The scan results go to BackgroundScanReceiver; the system fills them in, so it is mutable. */
    private PendingIntent scanIntent() {
        // Uses the same request code 0 and the same target every time, so stopScan matches the
        // PendingIntent that startScan used.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, BackgroundScanReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /** From O, while monitoring is on, scans in the background for the beacons of the sites the core knows. */
    public void startBackgroundScan(CoverageEventListener listener) {
        if (listener != null) {
            // The listener is registered even when the scan is then skipped.
            register(listener);
        }
        BluetoothLeScanner scanner = scanner();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || scanner == null || !isMonitoringEnabled(context)) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // Makes sure the service and its core exist before the core's beacon table is read.
        NaoServiceManager.startService(context, null);
        // One address filter per beacon the core knows. For example, three beacons give three
        // filters, and results arrive for any of them.
        for (String address : NaoServiceManager.getService().getNaoContext().naoContextCore.getData().beacons.keySet()) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
        }
        try {
            // Results go to the PendingIntent rather than a callback, so they are delivered even
            // when no app component is running.
            scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                    scanIntent());
            Log.restricted(CoverageHelper.class.getName(), "background scan started");
        } catch (SecurityException e) {
            Log.alwaysError(CoverageHelper.class.getName(), "background scan not allowed: " + e);
        }
    }

    /** Stops the background scan; without force only when monitoring is off. */
    public void stopBackgroundScan(CoverageEventListener listener, boolean force) {
        // force bypasses the monitoring check, as unregister() and unregister(listener, true)
        // need.
        if (!force && isMonitoringEnabled(context)) {
            return;
        }
        BluetoothLeScanner scanner = scanner();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && scanner != null) {
            try {
                scanner.stopScan(scanIntent());
            } catch (SecurityException e) {
                Log.alwaysError(CoverageHelper.class.getName(), "background scan not stopped: " + e);
            }
        }
        Log.restricted(CoverageHelper.class.getName(), "background scan stopped");
    }
}
