/*
 * Runs independent checks on each checkSensors call and posts one listener callback per failed
 * check, in the order location, BLE, Wi-Fi, so one call can post up to three. Location is always
 * checked, while BLE and Wi-Fi are checked only when their TSENSORTYPE is in the collection.
 * Nothing is remembered between calls, so a sensor that stays off is reported again every time.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

import java.util.Collection;

import app.sensors.BleSensorBase;

/**
 * Checks that the sensors a client needs are on, and tells its NAOSensorsListener on the
 * handler's thread when one is not.
 */
public class CoverageMonitor {

    private final Handler handler;
    private final NAOSensorsListener listener;
    private final ContextWrapper context;

    public CoverageMonitor(Handler handler, NAOSensorsListener listener, ContextWrapper context) {
        this.handler = handler;
        this.listener = listener;
        this.context = context;
    }

    /** Checks the OS location and each of the given sensors. */
    public void checkSensors(Collection<TSENSORTYPE> sensors) {
        // With no listener no check runs. With a listener set, sensors must be non-null, since
        // contains is called on it.
        if (listener == null) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either GPS or network is enabled; a missing LocationManager
        // counts as off.
        if (lm == null || !(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            handler.post(listener::requiresLocationOn);
        }
        if (sensors.contains(TSENSORTYPE.BLE) && !BleSensorBase.isBluetoothOn(context)) {
            handler.post(listener::requiresBLEOn);
        }
        // The Wi-Fi manager comes from the application context; a missing WifiManager counts as
        // Wi-Fi off.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (sensors.contains(TSENSORTYPE.WIFI) && (wm == null || !wm.isWifiEnabled())) {
            handler.post(listener::requiresWifiOn);
        }
    }
}
