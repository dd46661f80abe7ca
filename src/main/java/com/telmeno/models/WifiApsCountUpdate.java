/*
 * Sensor event carrying the result count of one Wi-Fi scan.
 */
package com.telmeno.models;

/**
 * Number of Wi-Fi access points seen by the last scan.
 */
public class WifiApsCountUpdate extends SensorUpdate {

    private final int apCount;

    public WifiApsCountUpdate(int apCount) {
        this.apCount = apCount;
    }

    public int getApCount() {
        return apCount;
    }
}
