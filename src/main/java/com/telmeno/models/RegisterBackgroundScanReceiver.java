/*
 * Follows Bluetooth adapter state broadcasts so background beacon scanning tracks the radio. When
 * Bluetooth turns on, it starts the CoverageHelper background scan. When Bluetooth begins turning
 * off, it stops the scan. Both happen only when on-site wake-up is enabled and the device runs
 * Android 8 or later.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.CoverageHelper;

public class RegisterBackgroundScanReceiver extends BroadcastReceiver {

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();
        // A missing state extra reads as BluetoothAdapter.ERROR, which matches no case below and
        // is ignored.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        Log.restricted(RegisterBackgroundScanReceiver.class.getSimpleName(), "Action: " + action + ", State: " + state);
        // Other actions delivered to this receiver are only logged.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final CoverageHelper coverageHelper = new CoverageHelper(context);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // The runtime check keeps the scan calls to API 26+, which the TargetApi
                    // annotation alone does not enforce.
                    if (coverageHelper.isOnSiteWakeUpEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        coverageHelper.startBackgroundScan((CoverageEventListener)null);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (coverageHelper.isOnSiteWakeUpEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Stopping on TURNING_OFF rather than OFF stops the scan while the adapter
                        // is still up.
                        coverageHelper.stopBackgroundScan((CoverageEventListener)null, true);
                    }
                    break;
                // Fully off and turning on need no action; the scan restarts on the later STATE_ON
                // broadcast.
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
            }
        }
    }
}
