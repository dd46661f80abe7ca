/*
 * Providers start in LOW and pass the chosen mode to both the core and the engine.
 */
package com.telmeno.naosdk.api.external;

/**
 * Power mode of a service: HIGH for full sensing, LOW to save battery.
 */
public enum TPOWERMODE {
    HIGH, LOW
}
