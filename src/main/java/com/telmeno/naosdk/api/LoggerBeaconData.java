/*
 * Holder of one advertisement, passed in lists to observers and the logger. The fields are final,
 * but the scanRecord array is stored by reference, not copied.
 */
package com.telmeno.naosdk.api;

/**
 * One BLE advertisement: address, signal, time (ms) and scan record.
 */
public class LoggerBeaconData {

    public final String address;
    public final int rssi;
    public final long time;
    public final byte[] scanRecord;

    public LoggerBeaconData(String address, int rssi, long time, byte[] scanRecord) {
        this.address = address;
        this.rssi = rssi;
        this.time = time;
        this.scanRecord = scanRecord;
    }
}
