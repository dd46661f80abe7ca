// Stand-in for Google Play services' GeofencingEvent (location library, not served here): reads
// a transition from the intent extras "gms_error_code", "gms_transition" and "gms_geofence_ids".
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra("gms_error_code", -1);
        transition = intent.getIntExtra("gms_transition", -1);
        ArrayList<String> ids = intent.getStringArrayListExtra("gms_geofence_ids");
        if (ids != null) {
            for (final String id : ids) {
                geofences.add(() -> id);
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
