/*
 * Four prompts, for compass calibration, Bluetooth, Wi-Fi and location. INAOServiceProvider passes
 * this listener to its CoverageMonitor.
 */
package com.telmeno.naosdk.api.external;

/**
 * Told when a sensor the services need is off or uncalibrated.
 */
public interface NAOSensorsListener {
    void requiresCompassCalibration();

    void requiresBLEOn();

    void requiresWifiOn();

    void requiresLocationOn();
}
