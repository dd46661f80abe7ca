/*
 * Periodically requests Wi-Fi scans on the WIFI_Thread worker and publishes each scan's results.
 * The worker's run creates the WifiManager and a Handler and sets the state to 1, or to -1 without
 * the service. startSensor registers the results receiver on that handler and posts the
 * self-rescheduling scan runnable. stopSensor removes both. start, stop and reset go through
 * dispatch, so state changes run on the worker thread.
 */
package app.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorControl;
import com.telmeno.models.SensorUpdateListener;
import com.telmeno.models.WifiApsCountUpdate;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans Wi-Fi access points periodically on its worker thread and publishes each scan's results
 * to the observer and their count to the listener.
 */
public class WifiSensor extends SensorControl {

    /**
     * Scan period in HIGH power mode.
     */
    static final long HIGH_PERIOD_MS = 5000;
    /**
     * Scan period in every other power mode, and the initial one.
     */
    static final long LOW_PERIOD_MS = 30000;

    private final boolean passive;
    /**
     * Volatile because setPowerMode writes it from the caller's thread while scan reads it on the
     * worker; a change applies from the next reschedule.
     */
    private volatile long scanPeriod = LOW_PERIOD_MS;
    private volatile SensorUpdateListener eventListener;
    private WifiManager wifiManager;
    private Handler handler;

    /**
     * Reschedules itself only while state is 2. Once stopSensor sets state 1 and removes the
     * callbacks, the chain ends.
     */
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (state == 2) {
                // A passive sensor never requests scans but keeps rescheduling.
                if (!passive) {
                    wifiManager.startScan();
                }
                handler.postDelayed(this, scanPeriod);
            }
        }
    };

    /**
     * Registered with handler, so onReceive runs on the worker thread.
     */
    private final BroadcastReceiver resultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The results are copied into a new list before being handed to the observer.
            List<ScanResult> results = new ArrayList<>(wifiManager.getScanResults());
            if (observer != null) {
                observer.notifyOfNewData(TSENSORTYPE.WIFI, results);
            }
            SensorUpdateListener listener = eventListener;
            if (listener != null) {
                listener.onSensorEvent(new WifiApsCountUpdate(results.size()));
            }
        }
    };

    /**
     * @param passive when set, the sensor only takes the results of scans others request
     */
    public WifiSensor(ContextWrapper context, ISensorObserver observer, boolean passive) {
        this.context = context;
        this.passive = passive;
        setObserver(observer);
        // Stays 0 until run sets 1 or -1 on the worker.
        state = 0;
        workerThread = new Thread(this);
        workerThread.setName("WIFI_Thread");
        workerThread.start();
    }

    public void setEventListener(SensorUpdateListener listener) {
        eventListener = listener;
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        // Taken from the application context rather than the wrapper passed in.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        handler = new Handler(looper);
        // Without the service, state -1 makes every startSensor call return false.
        state = wifiManager == null ? -1 : 1;
        Looper.loop();
    }

    @Override
    protected boolean startSensor() {
        // When not ready, this returns true only if the sensor is already running, so a repeated
        // start reports success without registering twice; states -1 and 0 give false.
        if (state != 1) {
            return state == 2;
        }
        context.registerReceiver(resultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                null, handler);
        // State is set to 2 before scan is posted, because scan does nothing unless state is 2.
        state = 2;
        handler.post(scan);
        return true;
    }

    @Override
    protected void stopSensor() {
        // Acts only when running, so the receiver is never unregistered twice; Android throws
        // IllegalArgumentException for an unregistered receiver.
        if (state == 2) {
            state = 1;
            handler.removeCallbacks(scan);
            context.unregisterReceiver(resultsReceiver);
        }
    }

    @Override
    public boolean isActive() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    public boolean isRunning() {
        return state == 2;
    }

    /**
     * Pause and resume have no effect on this sensor.
     */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void reset() {
        // Stop and then start, both run in order on the worker.
        dispatch(1, 0);
        dispatch(0, 0);
    }

    @Override
    public void setPowerMode(TSENSORPOWERMODE powerMode) {
        // Any mode other than HIGH gives the 30 s period.
        scanPeriod = powerMode == TSENSORPOWERMODE.HIGH ? HIGH_PERIOD_MS : LOW_PERIOD_MS;
    }

    @Override
    public void start() {
        Log.alwaysWarn(WifiSensor.class.getName(), "Starting wifi sensor .....");
        // Action 0 (start) is queued on the worker; the warning is logged on the caller's thread.
        dispatch(0, 0);
    }

    @Override
    public void stop() {
        Log.alwaysWarn(WifiSensor.class.getName(), "Stopping wifi sensor .....");
        dispatch(1, 0);
    }
}
