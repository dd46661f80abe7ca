// Stand-in for Play services location (com.google.android.gms:play-services-location): receives
// the locations a FusedLocationProviderClient was asked for.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
