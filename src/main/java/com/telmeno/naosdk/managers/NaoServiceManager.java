/*
 * Keeps process-wide static state, namely the context, the service and the wake lock, and every
 * method synchronizes on the class, so they never interleave. startService must run before
 * ensureService can create anything, because it stores the context. stopService drops the service
 * but keeps the context, so a later ensureService builds a new service with a new NaoContext.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.os.PowerManager;

import com.telmeno.helpers.PrefHelper;

/**
 * Keeps the SDK's single in-process service (and through it the NaoContext) and the SDK's wake
 * lock.
 */
public final class NaoServiceManager {

    private static Context appContext;
    private static NaoService service;
    private static PowerManager.WakeLock wakeLock;

    private NaoServiceManager() {
    }

    public static synchronized NaoService getService() {
        return service;
    }

    /**
     * Creates the service now and stores the class name under "[logger]service_name", from which
     * the background services start the same one again.
     */
    public static synchronized void startService(Context context, Class<?> serviceClass) {
        // Falls back to the given context when getApplicationContext() returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (serviceClass != null) {
            // A null class keeps whatever name was stored before.
            PrefHelper.put(appContext, "[logger]service_name", serviceClass.getName());
        }
        // An existing service is kept; only a missing one is created.
        ensureService();
    }

    /** Creates the service from the kept context if it does not exist; tells whether it does. */
    public static synchronized boolean ensureService() {
        // Before any startService the context is null, so this returns false and creates nothing.
        if (service == null && appContext != null) {
            service = new NaoService(appContext);
        }
        return service != null;
    }

    /** Stops every sensor and drops the service; the next handle starts a new one. */
    public static synchronized void stopService() {
        if (service != null) {
            // Sensors are stopped before the reference is dropped; once it is dropped, nothing
            // here can reach them.
            service.getNaoContext().getSensorsManager().stopAllSensors();
            service = null;
        }
        // Runs even when there was no service, so the wake lock never outlives a stop.
        releaseWakeLock();
    }

    /** One partial wake lock, not reference counted. */
    public static synchronized void acquireWakeLock(Context context) {
        // Created once and reused. Because it is not reference counted, a single release undoes
        // any number of acquires.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "naosdk:sensors");
            wakeLock.setReferenceCounted(false);
        }
        // Acquired without a timeout, so it stays held until releaseWakeLock or stopService.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
