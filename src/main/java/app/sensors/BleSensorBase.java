/*
 * Base for a BLE scanner sensor. Subclasses pass each advertisement to onScanData, which buffers
 * it under a lock on samples. On the BLE_Thread worker's looper, a message whose what is 1 makes
 * publish drain that buffer, hand the batch to the observer and report the number of distinct
 * addresses to the listener. The constructor starts the worker and waits up to two seconds for its
 * looper and messageHandler before marking the sensor ready (state 1). shouldPublish is a
 * wall-clock gate for pacing publications, and pause, resume, reset and disable move the sensor
 * between states 1, 2 and 3.
 */
package app.sensors;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleBeaconsCountUpdate;
import com.telmeno.models.SensorControl;
import com.telmeno.models.SensorUpdateListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the BLE scanner: collects the advertisements the scan delivers and publishes them to
 * the observer at most once per publish period, with the number of beacons seen.
 */
public abstract class BleSensorBase extends SensorControl {

    /** VERY_LOW cycles the scan through "timeDown" / "timeUp" of the UuidMap. */
    public enum PowerMode { HIGH, LOW, VERY_LOW }

    /** Samples are published at most once per this many ms. */
    static final long PUBLISH_PERIOD_MS = 1000;

    /**
     * Starts in LOW until something sets another mode.
     */
    protected PowerMode powerMode = PowerMode.LOW;
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Posts work to the application's main thread, unlike messageHandler, which runs on the
     * worker.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned inside run on the worker thread, so it stays null until run reaches that point; the
     * constructor waits on looperReady for this reason.
     */
    protected Handler messageHandler;
    /**
     * Guarded by its own monitor, because onScanData adds from scan callbacks while publish drains
     * on the worker thread.
     */
    protected final List<LoggerBeaconData> samples = new ArrayList<>();
    protected long startTime;
    protected long lastSampleTime;
    protected List<ScanFilter> scanFilters = new ArrayList<>();
    protected boolean needsRestart;
    protected long restartDelay = 30000;
    protected PendingIntent wakeupIntent;
    protected UuidMap uuidMap;
    protected boolean disabled;
    protected boolean started;
    /**
     * Starts at 0, so the first shouldPublish call with a current wall-clock time always returns
     * true.
     */
    private long lastPublishTime;
    private boolean resetEnabled = true;
    /**
     * Volatile so that a listener set from any thread is seen by publish on the worker.
     */
    private volatile SensorUpdateListener eventListener;
    /**
     * Counted down once by run, after messageHandler exists.
     */
    private final CountDownLatch looperReady = new CountDownLatch(1);

    protected BleSensorBase(ContextWrapper context, ISensorObserver observer) {
        this.context = context;
        setObserver(observer);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        workerThread = new Thread(this);
        workerThread.setName("BLE_Thread");
        workerThread.start();
        try {
            // If the worker is not ready within two seconds, the wait simply ends and construction
            // continues.
            looperReady.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        state = 1;
    }

    /** Whether the device has Bluetooth turned on. */
    public static boolean isBluetoothOn(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void run() {
        // A looper must be prepared on this thread before a Handler can be bound to it.
        Looper.prepare();
        looper = Looper.myLooper();
        messageHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    publish();
                }
            }
        };
        // Counted down only after messageHandler is assigned, so the waiting constructor never
        // sees it unset.
        looperReady.countDown();
        // Blocks here, handling messages, until the looper is quit.
        Looper.loop();
    }

    /** Hands the collected samples to the observer and their beacon count to the listener. */
    private void publish() {
        // Copying and clearing under the same lock means a sample that arrives while the observer
        // runs goes into the next batch, never lost and never sent twice.
        List<LoggerBeaconData> snapshot;
        synchronized (samples) {
            snapshot = new ArrayList<>(samples);
            samples.clear();
        }
        // Repeated advertisements collapse by address. For example, samples from A, A, B, C, B
        // give a count of 3.
        Set<String> addresses = new HashSet<>();
        for (LoggerBeaconData sample : snapshot) {
            addresses.add(sample.address);
        }
        // The observer is called even when the snapshot is empty.
        if (observer != null) {
            observer.notifyOfNewData(TSENSORTYPE.BLE, snapshot);
        }
        // Reading the volatile once into a local means a concurrent setEventListener(null) between
        // the check and the call cannot cause a NullPointerException.
        SensorUpdateListener listener = eventListener;
        if (listener != null) {
            listener.onSensorEvent(new BleBeaconsCountUpdate(addresses.size()));
        }
    }

    protected void onScanData(String address, int rssi, long timeMillis, byte[] scanRecord) {
        synchronized (samples) {
            samples.add(new LoggerBeaconData(address, rssi, timeMillis, scanRecord));
        }
    }

    /** True once a publish period has passed since the last publication. */
    protected boolean shouldPublish(long timeMillis) {
        // Example: with lastPublishTime 10000, a call at 10999 gives 999 and returns false; a call
        // at 11000 returns true and moves lastPublishTime to 11000.
        if (timeMillis - lastPublishTime >= PUBLISH_PERIOD_MS) {
            lastPublishTime = timeMillis;
            return true;
        }
        return false;
    }

    protected void setState(int state) {
        this.state = state;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Requires both an adapter and the system BLE feature.
     */
    public boolean isBleSupported() {
        return bluetoothAdapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void setEventListener(SensorUpdateListener listener) {
        eventListener = listener;
    }

    public void setResetEnabled(boolean enabled) {
        resetEnabled = enabled;
    }

    public void setScanFilter(ArrayList<String> filters) {
        setScanFilters(filters);
    }

    public abstract void setScanFilters(List<String> filters);

    public void setUuidMap(UuidMap uuidMap) {
        this.uuidMap = uuidMap;
    }

    @Override
    public boolean isActive() {
        // isBleSupported runs first and short-circuits, so bluetoothAdapter is known to be
        // non-null before isEnabled is called.
        return isBleSupported() && bluetoothAdapter.isEnabled();
    }

    /** Stops scanning but keeps the sensor started (state 3). */
    @Override
    public void pause() {
        // Only a running sensor (state 2) is paused; in any other state this does nothing.
        if (state == 2) {
            stopSensor();
            state = 3;
        }
    }

    @Override
    public void resume() {
        // Resumes only from paused, and only if started is set. startSensor is called directly on
        // the caller's thread, not through dispatch.
        if (state == 3 && started) {
            startSensor();
        }
    }

    /** Restarts a running scan, when resets are enabled. */
    @Override
    public void reset() {
        // Posts stop and then start to the worker's looper, which runs them in that order.
        if (resetEnabled && state == 2) {
            Log.alwaysWarn(getClass().getName(), "BLE reset");
            dispatch(1, 0);
            dispatch(0, 0);
        }
    }

    @Override
    public void disable() {
        // Sets state 1 whatever the previous state, including paused (3).
        stopSensor();
        state = 1;
    }
}
