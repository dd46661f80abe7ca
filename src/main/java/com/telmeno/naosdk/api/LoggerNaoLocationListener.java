/*
 * Callbacks for the logger tool: a limited-accuracy warning, running counts of Wi-Fi access points
 * and BLE beacons, each native BLE list, and errors.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.ArrayList;

/**
 * The logger tool's listener.
 */
public interface LoggerNaoLocationListener {
    void deviceHasLimitedAccuracy();

    void NotifyWifiAPsNumberUpdate(int count);

    void NotifyBleBeaconsNumberUpdate(int count);

    void onNewNativeBleListArray(ArrayList<LoggerBeaconData> list);

    void onError(NAOERRORCODE errorCode, String message);
}
