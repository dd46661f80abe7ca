// Stands for the IndoorLocation library's provider over the positioning SDK (not served): an
// io.indoorlocation.core provider that runs a NAOLocationHandle and turns each location it
// reports into an IndoorLocation whose floor comes from the venue's altitude-to-floor map.
package io.indoorlocation.polestarlocationprovider;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.managers.NaoService;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;

import java.util.HashMap;
import java.util.Map;

public class NaoIndoorLocationProvider extends IndoorLocationProvider
        implements NAOLocationListener, NAOSensorsListener {

    private static final String TAG = "NaoIndoorLocation";
    /** An altitude this close to a key of the map counts as that key's floor. */
    private static final double ALTITUDE_TOLERANCE = 0.5;

    private final NAOLocationHandle handle;
    private Map<Double, Double> floorsByAltitude = new HashMap<>();
    private boolean started;

    public NaoIndoorLocationProvider(Activity activity, String apiKey) {
        handle = new NAOLocationHandle(activity.getApplicationContext(), NaoService.class, apiKey, this, this);
    }

    public void setFloorsByAltitude(Map<Double, Double> floors) {
        floorsByAltitude = floors == null ? new HashMap<>() : new HashMap<>(floors);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        if (!started) {
            started = true;
            handle.start();
            dispatchOnProviderStarted();
        }
    }

    @Override
    public void stop() {
        if (started) {
            started = false;
            handle.stop();
            dispatchOnProviderStopped();
        }
    }

    private Double floorFor(double altitude) {
        Double floor = floorsByAltitude.get(altitude);
        if (floor == null) {
            for (Map.Entry<Double, Double> e : floorsByAltitude.entrySet()) {
                if (Math.abs(e.getKey() - altitude) <= ALTITUDE_TOLERANCE) {
                    return e.getValue();
                }
            }
        }
        return floor;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!started) {
            return;
        }
        IndoorLocation indoorLocation = new IndoorLocation(location,
                location.hasAltitude() ? floorFor(location.getAltitude()) : null);
        indoorLocation.setProvider(getName());
        dispatchIndoorLocationChange(indoorLocation);
    }

    @Override
    public void onLocationStatusChanged(TNAOFIXSTATUS status) {
        Log.i(TAG, "status " + status);
    }

    @Override
    public void onEnterSite(String name) {
        Log.i(TAG, "enter site " + name);
    }

    @Override
    public void onExitSite(String name) {
        Log.i(TAG, "exit site " + name);
    }

    @Override
    public void onError(NAOERRORCODE errorCode, String message) {
        dispatchOnProviderError(new Error(errorCode + ": " + message));
    }

    @Override
    public void requiresCompassCalibration() {
        Log.w(TAG, "compass needs calibration");
    }

    @Override
    public void requiresBLEOn() {
        Log.w(TAG, "Bluetooth is off");
    }

    @Override
    public void requiresWifiOn() {
        Log.w(TAG, "Wi-Fi is off");
    }

    @Override
    public void requiresLocationOn() {
        Log.w(TAG, "location is off");
    }
}
