/*
 * Sensors push their data here tagged by type. The receiver casts the Object according to that
 * type.
 */
package com.telmeno.naosdk.api;

/**
 * Receives each sensor's output: MEMS a List of MemsSample, LOCOS a copy of the LocationSample,
 * BLE a List of LoggerBeaconData, WIFI a List of ScanResult.
 */
public interface ISensorObserver {
    void notifyOfNewData(TSENSORTYPE type, Object data);
}
