/*
 * Lets a MemsSensor listener register or unregister the device's magnetic-field sensor. The state
 * is -1 without a context, 1 when idle and 2 when enabled, with disabledFlag at 1 until enable
 * succeeds. The constructor starts a thread that runs a Looper and stores it in looper once that
 * thread runs. start and stop dispatch codes 0 and 1, reset sends both in stop-then-start order
 * while enabled, and pause, resume and setPowerMode do nothing.
 */
package app.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorControl;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

public class MagnetoSensor extends SensorControl {

    private Sensor magnetoSensor;
    private MemsSensor listener;

    public MagnetoSensor(ContextWrapper context, MemsSensor listener) {
        this.listener = listener;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        magnetoSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensor counts as disabled until enable() is called; set before the thread starts, so
        // an early enable() keeps its 0.
        disabledFlag = 1;
        // looper is filled only when this thread reaches run, so it can still be null right after
        // the constructor returns.
        thread = new Thread(this);
        thread.setName("MS_Magneto_Thread");
        thread.start();
        if (context == null) state = -1;
        else {
            this.context = context;
            state = 1;
        }
    }

    /**
     * Checks only that the sensor service exists, not that the device has a magnetic-field sensor.
     */
    public boolean isAvailable() {
        return context.getSystemService(Context.SENSOR_SERVICE) != null;
    }

    /**
     * Without a listener nothing is registered and state and disabledFlag stay unchanged, yet true
     * is returned.
     */
    @Override
    public boolean enable() {
        if (listener != null) {
            listener.registerSensor(magnetoSensor);
            state = 2;
            disabledFlag = 0;
        }
        return true;
    }

    /**
     * Always returns to state 1 and disabledFlag 1, even without a listener.
     */
    @Override
    public void disable() {
        if (listener != null) {
            listener.unregisterSensor(this.magnetoSensor);
        }
        state = 1;
        disabledFlag = 1;
    }

    /**
     * Unregisters the sensor from the listener when the object is collected.
     */
    @Override
    protected void finalize() {
        disable();
    }

    @Override
    public boolean isActive() {
        return isAvailable();
    }

    @Override
    public boolean isRunning() {
        return state == 2;
    }

    @Override
    public void pause() {
    }

    /**
     * Runs only while enabled, sending code 1 then code 0, the same codes stop and start send.
     */
    @Override
    public void reset() {
        if (state == 2 && disabledFlag == 0) {
            dispatch(1, 0);
            dispatch(0, 0);
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void run() {
        // prepare must come before myLooper; loop then blocks this thread while it processes
        // posted work.
        Looper.prepare();
        looper = Looper.myLooper();
        Looper.loop();
    }

    @Override
    public void setPowerMode(TSENSORPOWERMODE powerMode) {
    }

    @Override
    public void start() {
        Log.alwaysWarn(MagnetoSensor.class.getName(), "Starting Mems Magneto sensors from native .....");
        dispatch(0, 0);
    }

    @Override
    public void stop() {
        Log.alwaysWarn(MagnetoSensor.class.getName(), "Stoping Mems Magneto sensors from native .....");
        dispatch(1, 0);
    }
}
