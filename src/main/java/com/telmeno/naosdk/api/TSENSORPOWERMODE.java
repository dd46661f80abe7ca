/*
 * Two levels passed to ISensorProxy.setPowerMode, separate from the service-level TPOWERMODE.
 */
package com.telmeno.naosdk.api;

/**
 * Power mode handed to a sensor.
 */
public enum TSENSORPOWERMODE {
    HIGH, LOW
}
