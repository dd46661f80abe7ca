/*
 * Static entry point that reports leaving the beacon region by starting a coverage check.
 */
package com.telmeno.models;

import android.content.Context;

import com.telmeno.naosdk.controllers.CoverageHelper;

/**
 * Schedules the coverage check that tells the wake-up notifier and the coverage listeners that
 * the beacon region was left.
 */
public final class WakeUpScheduler {

    private WakeUpScheduler() {
    }

    public static void notifyRegionExit(Context context) {
        // Passes true, where BackgroundScanReceiver passes false on entry.
        CoverageHelper.startCoverageCheck(context, true);
    }
}
