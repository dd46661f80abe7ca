// Stand-in for Play services location (com.google.android.gms:play-services-location): watches
// the geofences added by any client of the process with Android's LocationManager (network and
// GPS) and sends each transition (enter or exit, as asked in the geofence's transition types) to
// the PendingIntent they were added with, the geofences of one PendingIntent making one
// transition at a location in one intent; GeofencingEvent reads it back. When no provider is
// left enabled, each PendingIntent gets error 1000 (geofences not available) and the geofences
// are dropped, as Play services does.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingClient {

    static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private static final List<Watch> watches = new ArrayList<>();
    private static LocationManager locationManager;
    private static Context appContext;

    private static final class Watch {
        final CircularGeofence geofence;
        final PendingIntent intent;
        final int initialTrigger;
        Boolean inside;

        Watch(CircularGeofence geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
        }
    }

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Set<PendingIntent> intents = new LinkedHashSet<>();
                for (Watch watch : watches) {
                    intents.add(watch.intent);
                }
                watches.clear();
                locationManager.removeUpdates(listener);
                for (PendingIntent intent : intents) {
                    send(intent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GEOFENCE_NOT_AVAILABLE));
                }
            }
        }
    };

    GeofencingClient(Context context) {
        synchronized (GeofencingClient.class) {
            // A new application (a new test under Robolectric) starts with no geofences.
            if (appContext != context.getApplicationContext()) {
                if (locationManager != null) {
                    locationManager.removeUpdates(listener);
                }
                watches.clear();
                appContext = context.getApplicationContext();
                locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : request.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        removeGeofences(ids);
        boolean wasIdle = watches.isEmpty();
        for (Geofence geofence : request.getGeofences()) {
            // Play services limits an app to 100 active geofences and drops each one when its
            // expiration passes. This stub has no limit and no expiration: a watch lasts until it
            // is removed, its intent is cancelled or every provider is disabled.
            watches.add(new Watch((CircularGeofence) geofence, pendingIntent, request.getInitialTrigger()));
        }
        try {
            if (wasIdle) {
                for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    if (locationManager.getAllProviders().contains(provider)) {
                        locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                    }
                }
            }
            Location last = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                check(last);
            }
        } catch (SecurityException e) {
            removeGeofences(ids);
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            if (it.next().intent.equals(pendingIntent)) {
                it.remove();
            }
        }
        stopWhenIdle();
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            if (requestIds.contains(it.next().geofence.requestId)) {
                it.remove();
            }
        }
        stopWhenIdle();
        return Tasks.forResult(null);
    }

    private static void stopWhenIdle() {
        if (watches.isEmpty()) {
            locationManager.removeUpdates(listener);
        }
    }

    private static void check(Location location) {
        Map<PendingIntent, Map<Integer, ArrayList<String>>> events = new LinkedHashMap<>();
        for (Watch watch : watches) {
            boolean inside = watch.geofence.contains(location);
            if (watch.inside == null) {
                watch.inside = inside;
                // Only INITIAL_TRIGGER_ENTER is acted on here. Play services also reports an exit
                // at once for INITIAL_TRIGGER_EXIT when the device starts outside, and dwelling
                // for INITIAL_TRIGGER_DWELL.
                if (inside && (watch.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    notify(events, watch, Geofence.GEOFENCE_TRANSITION_ENTER);
                }
            } else if (inside != watch.inside) {
                watch.inside = inside;
                notify(events, watch, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
            }
        }
        stopWhenIdle();
        // The intent carries only the transition and the request IDs. Play services also adds the
        // triggering location.
        events.forEach((intent, transitions) -> transitions.forEach((transition, ids) -> send(intent, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids))));
    }

    private static void notify(Map<PendingIntent, Map<Integer, ArrayList<String>>> events, Watch watch, int transition) {
        // No dwell transition is ever produced, so a geofence that asks only for
        // GEOFENCE_TRANSITION_DWELL never fires. Play services reports dwelling after the
        // loitering delay.
        if ((watch.geofence.transitionTypes & transition) == 0) {
            return;
        }
        events.computeIfAbsent(watch.intent, i -> new LinkedHashMap<>())
                .computeIfAbsent(transition, t -> new ArrayList<>()).add(watch.geofence.requestId);
    }

    private static void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(appContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            watches.removeIf(watch -> watch.intent.equals(intent));
        }
    }
}
