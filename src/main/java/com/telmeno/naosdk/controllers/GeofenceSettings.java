/*
 * enable registers one enter/exit geofence per site plus the sites meta-circle, and records
 * ENABLED and whether any geofence was added. registerPdbGeofences adds only the pdbs meta-circle.
 * Every registration uses the same transition PendingIntent, so the single removeGeofences call in
 * disable removes both kinds, after which all three flags are cleared. Per-geofence timeouts are
 * read from preference keys starting with TIMEOUT.
 */
package com.telmeno.naosdk.controllers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.GeofenceTransition;
import com.telmeno.models.GeofenceTransitionReceiver;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the OS geofences of the on-site wake-up ("sites_metacircle", "pdbs_metacircle"
 * and the sites' own), kept in the SDK's preferences; the circles of the sites the core knows are
 * registered with Play services, whose transitions go to GeofenceTransitionReceiver (from O) or
 * to the GeofenceTransition service. A meta-circle bounds the sites; leaving it,
 * AndroidGeofencingJobService hands one OS location to the core.
 */
public class GeofenceSettings {

    static final String ENABLED = "geofencing_enabled";
    static final String SITE_GEOFENCES = "geofencing_sites";
    static final String PDB_GEOFENCE = "geofencing_pdbs";
    /**
     * Joined with a geofence id: for id "lobby" the key is "geofence_timeout:lobby".
     */
    static final String TIMEOUT = "geofence_timeout:";

    private final Context context;
    /**
     * Optional. enable and disable report to it when set; null silences them.
     */
    private NAOWakeUpRegistrationListener listener;

    public GeofenceSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setListener(NAOWakeUpRegistrationListener listener) {
        this.listener = listener;
    }

    public void enable(String appId) {
        PrefHelper.put(context, ENABLED, true);
        List<Geofence> geofences = new ArrayList<>();
        List<NAOGeofenceData> sites = sites();
        for (NAOGeofenceData site : sites) {
            // The site name is the request id. Play services replaces a geofence added with an id
            // already in use, so two sites with the same name leave a single geofence.
            geofences.add(new Geofence.Builder().setRequestId(site.getName())
                    .setCircularRegion(site.getLatitude(), site.getLongitude(), (float) site.getRadius())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
        }
        // The meta-circle is added only when at least one site exists, which also keeps metaCircle
        // off an empty list.
        if (!geofences.isEmpty()) {
            geofences.add(metaCircle("sites_metacircle", sites));
            addGeofences(geofences);
        }
        // An empty site list stores false here while ENABLED stays true.
        PrefHelper.put(context, SITE_GEOFENCES, !geofences.isEmpty());
        // Told true even when no geofence was added.
        if (listener != null) {
            listener.onStatusChanged(true, "geofencing enabled");
        }
    }

    /** The sites the core knows; it is made when no handle has made it yet. */
    private List<NAOGeofenceData> sites() {
        NaoServiceManager.startService(context, null);
        return NaoServiceManager.getService().getNaoContext().naoContextCore.getData().sites;
    }

    private void addGeofences(List<Geofence> geofences) {
        // With INITIAL_TRIGGER_ENTER, a device already inside a circle gets an enter right after
        // registration.
        LocationServices.getGeofencingClient(context).addGeofences(new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofences).build(), transitionIntent());
    }

    /** Exit only (an enter would read as a site's): the circle around all the sites' circles. */
    private static Geofence metaCircle(String id, List<NAOGeofenceData> sites) {
        // The centre is the plain mean of the site coordinates, each term divided by the count as
        // it is added. Sites at latitudes 48.0 and 48.2 on the same longitude give 48.1.
        double latitude = 0;
        double longitude = 0;
        for (NAOGeofenceData site : sites) {
            latitude += site.getLatitude() / sites.size();
            longitude += site.getLongitude() / sites.size();
        }
        float radius = 0;
        float[] distance = new float[1];
        // The radius reaches the farthest edge: the maximum of centre-to-site distance plus site
        // radius. In the example each site is about 11.1 km away, so site radii of 50 and 100 m
        // give about 11 220 m.
        for (NAOGeofenceData site : sites) {
            Location.distanceBetween(latitude, longitude, site.getLatitude(), site.getLongitude(), distance);
            radius = Math.max(radius, distance[0] + (float) site.getRadius());
        }
        return new Geofence.Builder().setRequestId(id).setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
    }

    /**
     * Play services fills in the transition, so the intent is mutable. Below O it starts the
     * legacy GeofenceTransition service; from O a background app starts no service, so it goes
     * to GeofenceTransitionReceiver.
     */
    private PendingIntent transitionIntent() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Same request code and target every time, so the removeGeofences call in disable matches
        // the intent used at registration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return PendingIntent.getService(context, 0, GeofenceTransition.getGeofenceTransitionForwardIntent(context,
                    new Intent(context, AndroidGeofencingJobService.class), AndroidGeofencingService.JOB_ID), flags);
        }
        return PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceTransitionReceiver.class), flags);
    }

    public void disable() {
        // Geofences are removed first, then the flags are cleared. Everything registered under
        // this PendingIntent goes, the meta-circles included.
        LocationServices.getGeofencingClient(context).removeGeofences(transitionIntent());
        PrefHelper.put(context, ENABLED, false);
        PrefHelper.put(context, SITE_GEOFENCES, false);
        PrefHelper.put(context, PDB_GEOFENCE, false);
        if (listener != null) {
            listener.onStatusChanged(false, "geofencing disabled");
        }
    }

    /** The stay-inside timeout (ms) stored for the geofence, -1 when none. */
    public int getGeofenceTimeout(String geofenceId) {
        String value = PrefHelper.get(context, TIMEOUT + geofenceId, null);
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    public boolean isGeofencingEnabled() {
        return PrefHelper.get(context, ENABLED, false);
    }

    public boolean hasSiteGeofences() {
        return PrefHelper.get(context, SITE_GEOFENCES, false);
    }

    public boolean hasPdbGeofence() {
        return PrefHelper.get(context, PDB_GEOFENCE, false);
    }

    public void registerPdbGeofences(String appKey) {
        // A null key does nothing. Otherwise PDB_GEOFENCE is set to true even when there are no
        // sites and no geofence is added.
        if (appKey != null) {
            PrefHelper.put(context, PDB_GEOFENCE, true);
            List<NAOGeofenceData> sites = sites();
            if (!sites.isEmpty()) {
                addGeofences(Collections.singletonList(metaCircle("pdbs_metacircle", sites)));
            }
        }
    }
}
