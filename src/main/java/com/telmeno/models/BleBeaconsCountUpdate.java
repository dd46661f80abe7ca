/*
 * Sensor event carrying the distinct-beacon count computed by BleSensorBase.publish.
 */
package com.telmeno.models;

/**
 * Number of distinct BLE beacons in the last publication.
 */
public class BleBeaconsCountUpdate extends SensorUpdate {

    private final int beaconCount;

    public BleBeaconsCountUpdate(int beaconCount) {
        this.beaconCount = beaconCount;
    }

    public int getBeaconCount() {
        return beaconCount;
    }
}
