/*
 * Base of the sensors: subclasses implement run to prepare a looper on workerThread, and dispatch
 * posts state changes to that looper. awaitWorker first waits for the looper to exist and then for
 * it to be looping, after which changeState maps action 0 to enable and 1 to disable, reaching the
 * subclass's startSensor or stopSensor. quit stops the sensor and ends the loop.
 */
package com.telmeno.models;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the sensors: each runs a looper on its own worker thread. State -1 unavailable,
 * 0 created, 1 ready or stopped, 2 running. Action 0 starts, 1 stops; source 1 is the logger.
 */
public abstract class SensorControl implements Runnable, ISensorProxy {

    /**
     * Bounds both the wait for the looper to appear and the wait for it to start looping.
     */
    private static final long WORKER_WAIT_MS = 10000;

    protected volatile ContextWrapper context;
    /**
     * Volatile because the worker thread and callers both read and write it.
     */
    protected volatile int state;
    protected volatile int stoppedFlag;
    protected volatile int disabledFlag;
    protected volatile Looper looper;
    protected Thread workerThread;
    protected Thread thread;
    protected volatile ISensorObserver observer;
    protected volatile int gyroscopeMode;

    /**
     * Once true, later calls skip every wait.
     */
    private volatile boolean workerReady;

    public void setObserver(ISensorObserver observer) {
        this.observer = observer;
    }

    public void setState(int action, int source) {
        dispatch(action, source);
    }

    /**
     * Runs changeState on the worker's looper.
     */
    protected void dispatch(final int action, final int source) {
        // If the worker is not ready in time, the action is logged and discarded.
        if (!awaitWorker()) {
            Log.alwaysWarn(getClass().getName(), "worker thread not ready, action " + action + " dropped");
            return;
        }
        // A fresh Handler per call, but all post to the same looper queue, so actions run in the
        // order dispatched.
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                changeState(action, source);
            }
        });
    }

    protected void changeState(int action, int source) {
        // On the worker thread this returns without the latch, because posting and then waiting
        // there would block the loop forever.
        awaitWorker();
        if (action == 0) {
            enable();
        } else if (action == 1) {
            disable();
        }
    }

    /**
     * Waits until the worker's looper is looping, so that whatever run() sets up before
     * Looper.loop() exists.
     */
    private boolean awaitWorker() {
        if (workerReady) {
            return true;
        }
        long end = System.currentTimeMillis() + WORKER_WAIT_MS;
        // Polls every 5 ms, up to 10 s, for run to publish its looper.
        while (looper == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        Looper l = looper;
        if (l == null) {
            return false;
        }
        // A looper field can be set before Looper.loop starts; a posted runnable runs only once
        // the loop is running, so its countdown shows that the setup before loop has finished.
        if (l.getThread() != Thread.currentThread()) {
            final CountDownLatch looping = new CountDownLatch(1);
            new Handler(l).post(looping::countDown);
            try {
                if (!looping.await(WORKER_WAIT_MS, TimeUnit.MILLISECONDS)) {
                    return false;
                }
            } catch (InterruptedException e) {
                return false;
            }
        }
        // Cached so later dispatches do not post probe runnables.
        workerReady = true;
        return true;
    }

    public boolean enable() {
        return startSensor();
    }

    public void disable() {
        stopSensor();
    }

    /**
     * The default start reports failure; subclasses override it.
     */
    protected boolean startSensor() {
        return false;
    }

    protected void stopSensor() {
    }

    /**
     * Stops the sensor and ends its worker thread.
     */
    public void quit() {
        // quitSafely still runs messages already due, such as the stop action WifiSensor's stop
        // posts, before the loop ends.
        stop();
        Looper l = looper;
        if (l != null) {
            l.quitSafely();
        }
    }

    public abstract boolean isActive();

    public abstract boolean isRunning();

    public abstract void pause();

    public abstract void resume();

    public abstract void reset();
}
