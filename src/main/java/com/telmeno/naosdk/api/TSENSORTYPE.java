/*
 * Selects what ISensorProxyFactory.create builds, and tags each ISensorObserver notification.
 */
package com.telmeno.naosdk.api;

/**
 * The sensors the factory builds.
 */
public enum TSENSORTYPE {
    BLE, WIFI, MEMS, LOCOS, MEMS_MAGNETO
}
