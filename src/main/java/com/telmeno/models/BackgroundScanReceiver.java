/*
 * Handles a broadcast carrying background BLE scan results. It starts the SDK service if needed
 * and reads the core's beacon map. It then passes every result to each live coverage listener and
 * records entry, through a RegionTriggerController backed by PrefRegionStore, for results whose
 * beacon has a site. If any entry was reported, it starts a coverage check and schedules the
 * beacon-lost alarm once.
 */
package com.telmeno.models;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.CoverageHelper;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import app.engine.core.NaoCore;

/**
 * Receives the results of CoverageHelper's background BLE scan: hands them to the coverage
 * listeners and marks the sites of the beacons seen as entered regions. The first region entered
 * starts a coverage check and the beacon-lost alarm.
 */
public class BackgroundScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the list is missing, the logged error code is 0 if the intent also lacks one.
        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (results == null) {
            Log.alwaysWarn(BackgroundScanReceiver.class.getSimpleName(), "No scan result, error "
                    + intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0));
            return;
        }
        // The core knows which site each beacon belongs to; it is made again after the process died.
        NaoServiceManager.startService(context, null);
        // The lookup below uppercases the device address, so it matches only keys stored in upper
        // case.
        Map<String, NaoCore.Beacon> beacons = NaoServiceManager.getService().getNaoContext().naoContextCore.getData().beacons;
        // A new controller per broadcast; region state survives between broadcasts through
        // PrefRegionStore.
        RegionTriggerController controller = new RegionTriggerController(new PrefRegionStore(context));
        boolean entered = false;
        for (ScanResult result : results) {
            // Cleared weak references are skipped, so collected listeners drop out without being
            // removed.
            for (WeakReference<CoverageEventListener> ref : CoverageHelper.getCoverageListeners()) {
                CoverageEventListener listener = ref.get();
                if (listener != null) {
                    listener.handleScanResult(result);
                }
            }
            NaoCore.Beacon beacon = beacons.get(result.getDevice().getAddress().toUpperCase());
            if (beacon != null && beacon.site != null) {
                // Once any result reports an entry, later results cannot reset it. For example, A
                // gives true and B gives false, so entered stays true.
                entered |= controller.onRegionEnter(beacon.site, System.currentTimeMillis());
            }
        }
        // Runs at most once per broadcast, however many results reported an entry.
        if (entered) {
            CoverageHelper.startCoverageCheck(context, false);
            new BeaconAlarmScheduler(context).schedule();
        }
    }
}
