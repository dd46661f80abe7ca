/*
 * Handles the wakeup alarm set by BleSensor.scheduleWakeup: it ends the BLE sensor's time-down
 * wait, opens its time-up window and restarts its scan.
 */
package app.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.managers.NaoServiceManager;

public class TimeDownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.alwaysWarn(TimeDownReceiver.class.getName(), "TimeDownBroadcastReceiver::onReceive ... "+context.getApplicationContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // After the SDK service is gone there is no sensor to wake.
        if (NaoServiceManager.getService() == null) {
            return;
        }
        BleSensor bleSensor = (BleSensor) NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor();
        if (bleSensor != null) {
            // Clearing the flag first makes the pending startTimeDown runnable do nothing, and
            // lets restartScan scan because only timeUpPending is then set.
            bleSensor.setTimeDownPending(false);
            bleSensor.startTimeUp();
            bleSensor.restartScan();
        }
    }
}
