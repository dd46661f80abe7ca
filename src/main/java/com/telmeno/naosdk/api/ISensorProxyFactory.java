/*
 * Creates one ISensorProxy per TSENSORTYPE, wired to the observer that receives its data. It also
 * carries settings shared across sensors: the BLE reset switch, wake locks, the BLE address filter
 * and the UuidMap.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * Gives the positioning engine its sensors.
 */
public abstract class ISensorProxyFactory {

    public abstract ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver observer);

    public abstract void bleResetEnabled(boolean enabled);

    public abstract void releaseWakelock(boolean sensoring);

    public abstract void requestWakelock(boolean sensoring);

    public abstract void setBLEDevicesScanFilter(ArrayList<String> addressList);

    public abstract void setUuidMap(UuidMap uuidMap);
}
