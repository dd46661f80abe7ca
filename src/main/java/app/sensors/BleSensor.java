/*
 * Runs a Bluetooth LE scan and passes each result it receives (device address, RSSI, receive time,
 * raw record) to onScanData, then queues message 1 on messageHandler when shouldPublish allows.
 * Below Lollipop the adapter's legacy scan calls onLeScan on this object. From Lollipop on, a
 * single cached ScanCallback is started on the looper thread and its results are moved to
 * mainHandler. In VERY_LOW power mode the shared flags timeDownPending and timeUpPending make
 * startBleScan alternate between a wait without scanning (time-down) and a scanning window
 * (time-up), each re-entered through restartScan.
 */
package app.sensors;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.telmeno.helpers.Log;
import com.telmeno.models.CoverageEventListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.controllers.CoverageHelper;

import java.util.List;

public class BleSensor extends BleSensorBase
        implements BluetoothAdapter.LeScanCallback, CoverageEventListener {

    /**
     * Set on the main thread by the first delivered result and cleared by stopSensor, so the next
     * start logs its first measurement again.
     */
    boolean firstMeasurementReceived = false;
    /**
     * Used by every startBleScan; nothing in this class reassigns it.
     */
    private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    /**
     * Created once by getScanCallback and kept, so stopBleScan can pass the same instance the scan
     * was started with.
     */
    private ScanCallback scanCallback;
    /**
     * True while a time-down wait runs, when a VERY_LOW startBleScan skips scanning. Set by
     * startTimeDown and scheduleWakeup; cleared by the time-down runnable or through
     * setTimeDownPending.
     */
    private boolean timeDownPending = false;
    /**
     * True during a time-up window, the only VERY_LOW case in which startBleScan actually scans;
     * cleared when startTimeUp's delay ends.
     */
    private boolean timeUpPending = false;

    public BleSensor(ContextWrapper context, ISensorObserver parent) {
        super(context, parent);
    }


    /**
     * Reads the timeDown option as whole seconds, which callers multiply by 1000. It is 0 when
     * uuidMap is null, has no options or lacks the key; "30" gives 30, and a non-numeric value
     * makes Long.valueOf throw NumberFormatException.
     */
    private long getTimeDown() {
        long time_down = 0;
        if (uuidMap != null && !uuidMap.getOptions().isEmpty()) {
            String timeDown = uuidMap.getOptions().get("timeDown");
            if (timeDown != null) {
                time_down = Long.valueOf(timeDown);
            }
        }
        return time_down;
    }

    /**
     * Same lookup as getTimeDown for the timeUp option, also in seconds and 0 when absent.
     */
    private long getTimeUp() {
        long time_up = 0;
        if (uuidMap != null && !uuidMap.getOptions().isEmpty()) {
            String timeUp = uuidMap.getOptions().get("timeUp");
            if (timeUp != null) {
                time_up = Long.valueOf(timeUp);
            }
        }
        return time_up;
    }

    /**
     * Tries to start scanning up to three times and reports whether any try succeeded. From
     * Lollipop on, success only means startBleScan accepted the request: the real start is posted
     * to the looper, and failures arrive later in onScanFailed.
     */
    private boolean launchScan() {
        if (bluetoothAdapter != null) {
            boolean scanSuccess = false;
            int nScanTry = 0;
            while (!scanSuccess && (nScanTry < 3)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Clears any legacy scan still bound to this callback before starting again.
                    bluetoothAdapter.stopLeScan(this);
                    scanSuccess = bluetoothAdapter.startLeScan(this);
                } else {
                    scanSuccess = startBleScan();
                }
                if (!scanSuccess) {
                    Log.alwaysWarn(BleSensor.class.getName(), "BLE Sensor launchScan(): didnt suceed in start scan, new try...");
                    // Waits 500 ms after every failed try, the third included, so three failures
                    // block the caller for about 1.5 s; an interrupt only cuts one wait short and
                    // the tries go on.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                nScanTry += 1;
            }
            if (scanSuccess) {
                Log.alwaysWarn(BleSensor.class.getName(), "BLE Sensor launchScan(): scan launched !");
                return true;
            } else {
                Log.alwaysWarn(BleSensor.class.getName(), "BLE Sensor launchScan(): failed to launch scan");
                return false;
            }

        } else {
            Log.alwaysWarn(BleSensor.class.getName(), "BLE Sensor launchScan(): bluetooth is null !!");
        }
        return false;
    }

    /**
     * Starts a Lollipop-style scan unless VERY_LOW duty cycling says to wait. With neither flag
     * set it begins a time-down wait and returns without scanning; with timeDownPending it returns
     * true without scanning; with only timeUpPending it falls through and scans. It returns true
     * once the start is posted and false only if posting throws.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private synchronized boolean startBleScan() {

        if (powerMode == BleSensorBase.PowerMode.VERY_LOW) {
            if (timeDownPending || timeUpPending) {
                if (timeDownPending) {
                    return true;
                }
            } else {
                startTimeDown();
                return true;
            }
        }
        // A report delay of 0 hands each result to the callback as it arrives instead of batching.
        final ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(scanMode);
        settingsBuilder.setReportDelay(0);
        settingsBuilder.build();

        // The callback-type and match-mode setters exist only from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        final ScanCallback callback = getScanCallback();
        try {
            Log.restricted(getClass().getName(), "BLE Sensor: startScan (" + callback + ")");
            // startScan runs later on the looper thread, so the enabled and scanner checks apply
            // at that time; the catch below covers only creating the Handler and posting.
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
		    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			     BluetoothLeScanner bluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();
			    if (bluetoothLeScanner != null) {
			    	// The settings are built here, after the Marshmallow options above were set,
			    	// so they include them.
			    	bluetoothLeScanner.startScan(scanFilters, settingsBuilder.build(), callback);
			    }
                    }
                }
            });
        } catch (Exception e) {
            Log.alwaysWarn(getClass().getName(), "Enable to start Ble Sensor: " + e.toString());
            return false;
        }
        // Before Nougat, with needsRestart set, a restart after restartDelay is queued. Since
        // restartScan calls back into this method, this repeats for as long as the state stays 2
        // or 3 and the scan is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (needsRestart) {
                scheduleRestart();
            }

        }
        return true;
    }

    /**
     * Stops whichever scan API this platform level uses. It does nothing while the adapter is off,
     * or, from Lollipop on, before getScanCallback has created the callback.
     */
    private synchronized void stopBleScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && bluetoothAdapter.getBluetoothLeScanner() != null
                    && scanCallback != null) {
                // Failures of stopScan are logged, except NullPointerException, which is ignored
                // without a log, so these three cases never escape the stop.
                try {
                    Log.restricted(getClass().getName(), "BLE Sensor: stopScan (" + scanCallback + ")");
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                } catch (IllegalArgumentException e) {
                    Log.alwaysWarn(getClass().getName(), "BLE Sensor: can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
                } catch (NullPointerException ne) {
                } catch (IllegalStateException e) {
                    Log.alwaysWarn(getClass().getName(), "BLE Sensor: can't stop scan ble (bluetooth.getBluetoothLeScanner().stopScan)");
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(this);
            }
        }
    }

    /**
     * Builds the ScanCallback on first use and returns the cached one afterwards.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log.alwaysWarn(getClass().getName(), "BLE Scan : onBatchScanResults ..........................");
                }

                @Override
                public void onScanFailed(int errorCode) {
                    //Called when scan could not be started
                    Log.alwaysWarn(getClass().getName(), "BLE Scan : onScanFailed with code : " + errorCode);
                    // Error code 2 retries launchScan and code 1 restarts the scan, both only from
                    // Nougat on; code 3 resets the sensor. Any other code is only logged.
                    if (errorCode == 2) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            launchScan();
                        }
                    }
                    if (errorCode == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            restartScan();
                        }
                    } else if (errorCode == 3) {
                        reset();
                    }
                }

                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    // The flag is read here before the main-thread post sets it, so a burst of
                    // early results can log this line more than once.
                    if (!firstMeasurementReceived) {
                        Log.alwaysWarn(getClass().getName(), "BLE Scan : success, first measurement received from the sensor");
                    }
                    // Sample handling runs on mainHandler. lastSampleTime is updated here, so
                    // handleScanResult skips results from the other path while this scan is
                    // delivering.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            firstMeasurementReceived = true;
                            BleSensor.this.lastSampleTime = System.currentTimeMillis();
                            String address = result.getDevice().getAddress();
                            long sampleTime = System.currentTimeMillis();
                            onScanData(address, result.getRssi(), sampleTime, result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                            // Removing before sending leaves at most one message 1 queued, so a
                            // burst of results leads to a single pending publish.
                            if (shouldPublish(sampleTime)) {
                                if (messageHandler != null) {
                                    messageHandler.removeMessages(1);
                                    messageHandler.sendEmptyMessage(1);
                                }

                            }
                        }
                    });
                }

            };
        }

        return scanCallback;
    }

    /**
     * Creates the alarm PendingIntent for TimeDownReceiver once, caches it in wakeupIntent, and
     * returns null while context is null. Request code 0 with FLAG_UPDATE_CURRENT keeps one
     * matching intent, so a new alarm set with it replaces the previous one.
     */
    protected PendingIntent getWakeupIntent() {
        if (wakeupIntent == null && context != null) {
            Intent intent = new Intent(context, TimeDownReceiver.class);
            wakeupIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return wakeupIntent;
    }

    @Override
    public void onEnterMonitoringRegion() {
        Log.restricted(BleSensor.class.getName(), " >> onEnterMonitoringRegion");
        resume();
    }

    /**
     * Accepts results from another scan path only when this sensor's own results have been silent
     * for more than 20000 ms and the state is 2. It does not update lastSampleTime, so after such
     * a gap every result passed in is forwarded until onScanResult records a new sample.
     */
    @Override
    public void handleScanResult(ScanResult result) {
        if (System.currentTimeMillis() - lastSampleTime > 20000) {
            if (state == 2) {
                String address = result.getDevice().getAddress();
                long sampleTime = System.currentTimeMillis();
                onScanData(address, result.getRssi(), sampleTime, result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                if (messageHandler != null) {
                    Log.restricted(BleSensor.class.getName(), " >> send data from BACKground scan");
                    messageHandler.removeMessages(1);
                    messageHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Replaces the filter list with one device-address filter per entry of filters; ScanFilter
     * exists only from Lollipop on, so older platforms only log.
     */
    @Override
    public void setScanFilters(List<String> filters) {
        scanFilters.clear();
        if (scanFilters == null) {
            Log.alwaysWarn(BleSensor.class.getSimpleName(), "Scan filter not initialized: unable to set filer");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String addr : filters) {
                scanFilters.add((new ScanFilter.Builder()).setDeviceAddress(addr).build());
            }
        } else
            Log.alwaysWarn(BleSensor.class.getSimpleName(), "cannot set scan filter before API 21");
    }

    @Override
    public void onExitMonitoringRegion() {
        Log.restricted(BleSensor.class.getName(), " >> onExitMonitoringRegion");
    }

    /**
     * Lets TimeDownReceiver end the time-down wait early, which makes the pending startTimeDown
     * runnable do nothing.
     */
    public void setTimeDownPending(boolean pending) {
        timeDownPending = pending;
    }

    @Override
    public void onEnterCoverage() {
        Log.restricted(BleSensor.class.getName(), " >> onEnterCoverage");
    }

    /**
     * From Oreo on, registers for coverage events. It clears samples and sets startTime and
     * lastSampleTime to now, so the 20000 ms check in handleScanResult counts from the start. It
     * sets state 2 only when launchScan succeeds and otherwise returns false without changing
     * state.
     */
    @Override
    protected synchronized boolean startSensor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !disabled) {
            new CoverageHelper(context).register(this);
        }
        samples.clear();
        startTime = System.currentTimeMillis();
        lastSampleTime = System.currentTimeMillis();
        if (bluetoothAdapter == null) {
            Log.alwaysWarn(getClass().getName(), "BLE Sensor BluetoothAdapter.getDefaultAdapter() is null");
            return false;
        } else {
            boolean scanWasLaunched = launchScan();
            if (scanWasLaunched) {
                setState(2);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onExitCoverage() {
        Log.restricted(BleSensor.class.getName(), " >> onExitCoverage");
        pause();
    }

    /**
     * Stops the scan for this platform level, clears samples under their lock and, from Oreo on,
     * unregisters the coverage listener; state is not changed here.
     */
    @Override
    protected void stopSensor() {
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(this);
            } else {
                stopBleScan();
            }
        }
        firstMeasurementReceived = false;
        synchronized (samples) {
            samples.clear();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isDisabled() && !disabled) {
            new CoverageHelper(context).unregister(this, false);
        }
    }

    @Override
    public boolean isRunning() {
        return state == 2;
    }

    /**
     * Posts restartScan on the looper after restartDelay milliseconds; it is called from
     * startBleScan before Nougat.
     */
    protected void scheduleRestart() {
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                restartScan();
            }
        }, restartDelay);
    }

    /**
     * From Lollipop on, stops the current scan and starts it again only while state is 2 or 3, so
     * a stopped sensor stays stopped. In VERY_LOW mode the new startBleScan applies the time-down
     * and time-up flags, which is how the duty cycle advances.
     */
    public void restartScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                stopBleScan();
            } catch (Exception e) {
                Log.alwaysWarn(BleSensor.class.getName(), "Internal Android exception scanning for beacons");
            }
            if (state == 2 || state == 3) {
                startBleScan();
            }
        }
    }

    /**
     * Legacy callback used below Lollipop. It moves the sample to mainHandler, records it and
     * keeps at most one message 1 queued, like onScanResult, but it does not update
     * lastSampleTime.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                firstMeasurementReceived = true;
                String address = device.getAddress();
                final long sampleTime = System.currentTimeMillis();
                onScanData(address, rssi, sampleTime, scanRecord);
                if (shouldPublish(sampleTime)) {
                    if (messageHandler != null) {
                        messageHandler.removeMessages(1);
                        messageHandler.sendEmptyMessage(1);
                    }

                }
            }
        });
    }

    /**
     * Begins a time-down wait of timeDown seconds on the looper; for "30" the runnable fires after
     * 30000 ms. If the flag is still set when it fires, it opens the time-up window and, from
     * Nougat on, restarts the scan, which in VERY_LOW mode now scans because only timeUpPending is
     * set. If the flag was cleared meanwhile, as TimeDownReceiver does, it does nothing, so
     * time-up is not started twice.
     */
    public void startTimeDown() {
        final long time_down = getTimeDown();
        timeDownPending = true;
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timeDownPending) {
                    timeDownPending = false;
                    startTimeUp();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        restartScan();
                    }
                }
            }
        }, time_down * 1000);
    }


    /**
     * Opens a time-up window of timeUp seconds. When it ends, the flag is cleared and, from Nougat
     * on, restartScan runs; with both flags clear, a VERY_LOW startBleScan begins the next
     * time-down wait.
     */
    public void startTimeUp() {
        final long time_up = getTimeUp();
        timeUpPending = true;
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                timeUpPending = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    restartScan();
                }
            }
        }, time_up * 1000);
    }

    /**
     * Marks time-down as pending and sets an alarm on elapsed real time that wakes the device to
     * fire TimeDownReceiver timeDown seconds from now; for "30" that is elapsedRealtime() + 30000.
     * Nothing happens while context is null.
     */
    protected void scheduleWakeup() {
        if (context != null) {
            timeDownPending = true;
            long time_down = getTimeDown() * 1000; // time down in millisec
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + time_down,
                    getWakeupIntent());
           Log.writeToLog(BleSensor.class.getName(),"Set a wakeup alarm to go off "+(time_down)+ " : " + context.getApplicationContext());
        }
    }

    /**
     * HIGH sets the mode, schedules the wakeup alarm and, from Nougat on, restarts the scan. LOW
     * picks VERY_LOW only when both timeDown and timeUp are above 0 (for example 30 and 10), and
     * LOW otherwise. Any other value leaves the mode as it was, and whenever the resulting mode is
     * VERY_LOW the scan is restarted from Nougat on.
     */
    @Override
    public void setPowerMode(TSENSORPOWERMODE powerMode) {
        Log.alwaysWarn(BleSensor.class.getName(), "set Power Mode from native : "+powerMode);
        if (powerMode == TSENSORPOWERMODE.HIGH) {
            this.powerMode = BleSensorBase.PowerMode.HIGH;
            scheduleWakeup();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    restartScan();
                }
        }  else if (powerMode == TSENSORPOWERMODE.LOW) {
            this.powerMode = (getTimeDown() > 0 && getTimeUp() > 0) ? BleSensorBase.PowerMode.VERY_LOW : BleSensorBase.PowerMode.LOW;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.powerMode == BleSensorBase.PowerMode.VERY_LOW) {
            restartScan();
        }
    }

    /**
     * Ignored when disabled; otherwise marks the sensor started and dispatches code 0.
     */
    @Override
    public void start() {
        Log.alwaysWarn(BleSensor.class.getName(), "Starting Ble sensors from native .....");
        if (disabled) return;
        started = true;
        this.dispatch(0, 0);
    }

    /**
     * Mirrors start: ignored when disabled; otherwise clears started and dispatches code 1.
     */
    @Override
    public void stop() {
        Log.alwaysWarn(BleSensor.class.getName(), "Stoping ble sensors from native .....");
        if (disabled) return;
        started = false;
        this.dispatch(1, 0);
    }
}
