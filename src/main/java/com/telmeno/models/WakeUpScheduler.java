package com.telmeno.models;

import android.content.Context;

import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.controllers.CoverageHelper;

import java.lang.ref.WeakReference;

/**
 * Tells the wake-up notifier and the coverage listeners that the beacon region was left.
 */
public final class WakeUpScheduler {

    private WakeUpScheduler() {
    }

    public static void notifyRegionExit(Context context) {
        for (WeakReference<CoverageEventListener> ref : CoverageHelper.getCoverageListeners()) {
            CoverageEventListener listener = ref.get();
            if (listener != null) {
                listener.exitCoverageRegion();
            }
        }
        NAOWakeUpNotifier notifier = CoverageHelper.getWakeUpNotifier(context);
        if (notifier != null) {
            notifier.onExitBeaconArea();
            notifier.onExitCoverage();
        }
    }
}
