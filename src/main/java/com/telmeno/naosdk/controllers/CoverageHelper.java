package com.telmeno.naosdk.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.CoverageEventListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The beacon-coverage side of the on-site wake-up: its settings, the listeners told of coverage
 * changes, the wake-up notifier and the coverage checks.
 */
public class CoverageHelper {

    static final String MONITORING = "coverage_monitoring";
    static final String APP_ID = "coverage_app_id";
    static final String INSIDE = "inside_coverage";
    static final int COVERAGE_JOB_ID = 1001;

    private static final List<WeakReference<CoverageEventListener>> listeners = new CopyOnWriteArrayList<>();

    private final Context context;

    public CoverageHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static List<WeakReference<CoverageEventListener>> getCoverageListeners() {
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, AndroidCoverageService.class).setAction(action));
        } else {
            JobIntentService.enqueueWork(context, AndroidCoverageJobService.class, COVERAGE_JOB_ID,
                    new Intent(action));
        }
    }

    public void register(String appId, NAOWakeUpRegistrationListener listener) {
        PrefHelper.put(context, APP_ID, appId);
        PrefHelper.put(context, MONITORING, true);
        startBackgroundScan(null);
        if (listener != null) {
            listener.onStatusChanged(true, "on-site wake-up registered");
        }
    }

    public void unregister() {
        PrefHelper.put(context, MONITORING, false);
        PrefHelper.put(context, INSIDE, false);
        stopBackgroundScan(null, true);
    }

    public void register(CoverageEventListener listener) {
        for (WeakReference<CoverageEventListener> ref : listeners) {
            if (ref.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    public void unregister(CoverageEventListener listener, boolean stopScan) {
        listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
        if (stopScan || listeners.isEmpty()) {
            stopBackgroundScan(listener, stopScan);
        }
    }

    public boolean isCoverageEnabled() {
        return isMonitoringEnabled(context);
    }

    /** Starts monitoring again, adding the listener when there is one. */
    public void registerListener(CoverageEventListener listener) {
        if (listener != null) {
            register(listener);
        }
        startBackgroundScan(listener);
    }

    public boolean isOnSiteWakeUpEnabled() {
        return isMonitoringEnabled(context) && isBackgroundAllowed(context);
    }

    public void startBackgroundScan(CoverageEventListener listener) {
        if (listener != null) {
            register(listener);
        }
        Log.restricted(CoverageHelper.class.getName(), "background scan requested");
    }

    public void stopBackgroundScan(CoverageEventListener listener, boolean force) {
        Log.restricted(CoverageHelper.class.getName(), "background scan stopped");
    }
}
