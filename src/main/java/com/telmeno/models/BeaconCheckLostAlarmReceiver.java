/*
 * Runs when the beacon-loss alarm fires. It expires regions that have gone quiet, then either
 * reports a region exit, re-arms the alarm while monitoring is still enabled, or cancels the
 * alarm. The region state is read from and written to preferences through PrefRegionStore and
 * RegionTriggerController. Each alarm therefore either schedules the next one or stops the cycle.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.CoverageHelper;

public class BeaconCheckLostAlarmReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Log.writeToLog(BeaconCheckLostAlarmReceiver.class.getSimpleName(), "Check beacon lost: ");
        PrefRegionStore store = new PrefRegionStore(context);
        RegionTriggerController controller = new RegionTriggerController(store);
        BeaconAlarmScheduler beaconAlarmScheduler = new BeaconAlarmScheduler(context);
        // Expiry must run first, because shouldTriggerExit only fires once some region has reached
        // the expired state.
        controller.expireRegions();
        if (controller.shouldTriggerExit()) {
            WakeUpScheduler.notifyRegionExit(context);
        } else if (CoverageHelper.isMonitoringEnabled(context)) {
            int storedCount = controller.getStoredCount();
            // A count of -1 means none is stored, so the scheduler keeps its current interval.
            if (storedCount > -1) {
                beaconAlarmScheduler.setInterval(storedCount);
            }
            beaconAlarmScheduler.schedule();
            return;
        }
        // Reached after an exit or when monitoring is off. In both cases no further check is
        // scheduled.
        beaconAlarmScheduler.cancel();
    }
}
