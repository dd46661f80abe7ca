/*
 * Feeds fused-provider location fixes into the indoor-location provider chain. start first
 * dispatches the last known fix, if there is one, then subscribes locationCallback for periodic
 * updates; stop unsubscribes it. Each fix is wrapped in an IndoorLocation tagged with this
 * provider's name before dispatch.
 */
package io.pellatro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;

/**
 * Sends fused-provider fixes to the listeners with this tracker as the provider.
 */
public class LocationTracker extends IndoorLocationProvider {

    private Activity activity;
    private boolean started = false;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    public LocationTracker(Activity activity) {
        this.activity = activity;
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.activity);
        this.locationRequest = new LocationRequest();
        // Asks for a fix every 10 s, accepts fixes as often as every 5 s, and requests high
        // accuracy.
        this.locationRequest.setInterval(10000);
        this.locationRequest.setFastestInterval(5000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result dispatches nothing.
                if (locationResult == null) {
                    return;
                }
                IndoorLocation indoorLocation = new IndoorLocation(locationResult.getLastLocation(), null);
                indoorLocation.setProvider(LocationTracker.this.getName());
                LocationTracker.this.dispatchIndoorLocationChange(indoorLocation);
            }
        };
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * The permission lint check is suppressed, so the caller must hold location permission before
     * calling start.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                Location location = null;
                try {
                    // getResult throws when the task failed. The exception is swallowed and
                    // location stays null, so a failed lookup dispatches nothing.
                    location = task.getResult();
                } catch (Throwable t) {}
                if (location != null) {
                    IndoorLocation indoorLocation = new IndoorLocation(location, null);
                    indoorLocation.setProvider(LocationTracker.this.getName());
                    LocationTracker.this.dispatchIndoorLocationChange(indoorLocation);
                }
            }
        });
        // A null Looper makes the client deliver callbacks on the calling thread's Looper.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        // started becomes true as soon as updates are requested, before any fix arrives.
        started = true;
    }

    @Override
    public void stop() {
        // Stops the periodic updates registered in start().
        locationClient.removeLocationUpdates(locationCallback);
        started = false;
    }
}
