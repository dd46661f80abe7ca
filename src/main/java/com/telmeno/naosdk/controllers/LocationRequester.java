/*
 * Answers one location request through the listener and prefers a stored fix over waiting for a
 * new one. requestLocation compares the last known fixes of the GPS and network providers. Only
 * when neither has one does it ask the preferred enabled provider for a single update on the main
 * looper. Each outcome reaches onLocationResponse as either a fix with a null message or a null
 * fix with an error text, and toFix turns platform Location objects into LocationFix values.
 */
package com.telmeno.naosdk.controllers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;

/**
 * Asks the OS for one location: the last known one when there is one, else a single update.
 */
public class LocationRequester {

    private final Context context;

    public LocationRequester(Context context) {
        this.context = context;
    }

    public void requestLocation(final IOSLocationRequestListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            // A null system service is reported through the listener, not thrown.
            listener.onLocationResponse(null, "No location service");
            return;
        }
        try {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // A disabled provider is not queried and counts as having no fix.
                Location l = lm.isProviderEnabled(provider) ? lm.getLastKnownLocation(provider) : null;
                // Keeps the newest fix. GPS at time 1000 and network at 2000 gives the network
                // fix; on equal times the strict > keeps GPS, which is looked at first.
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            }
            if (last != null) {
                listener.onLocationResponse(toFix(last), null);
                return;
            }
            // GPS wins over network for the single update; null only when both are disabled.
            String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
            if (provider == null) {
                listener.onLocationResponse(null, "No location provider enabled");
                return;
            }
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationResponse(toFix(location), null);
                }

                @Override
                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                    // A provider switched off while the update is pending is reported as an error
                    // with its name.
                    listener.onLocationResponse(null, "Location provider disabled: " + p);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Any call in the try block that lacks permission ends here with this message.
            listener.onLocationResponse(null, "Location permission not granted");
        }
    }

    private static LocationFix toFix(Location l) {
        // The constructor takes longitude before latitude. A missing altitude or accuracy becomes
        // 0, while a missing bearing becomes NaN.
        return new LocationFix(l.getTime(), l.getLongitude(), l.getLatitude(),
                l.hasAltitude() ? l.getAltitude() : 0, l.hasAccuracy() ? l.getAccuracy() : 0,
                l.hasBearing() ? l.getBearing() : Double.NaN, false, false);
    }
}
