/*
 * Merges several indoor location sources into one stream through a SelectorIndoorLocationProvider
 * and decides which venue-specific sources run. The Android LocationTracker feeds both the
 * selector and a private listener that stores its latest fix and recomputes the nearest venue.
 * Selecting a venue starts a socket source, a NaoIndoorLocationProvider, or both, as its metadata
 * enables, and adds them to the selector. The selector's output comes back to this class, its
 * listener, and is dispatched wrapped to this provider's own listeners. relayLocation pushes
 * outside locations into the selector through a ManualIndoorLocationProvider.
 */
package io.pellatro.app;

import android.app.Activity;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;
import io.indoorlocation.manualprovider.ManualIndoorLocationProvider;
import io.indoorlocation.polestarlocationprovider.NaoIndoorLocationProvider;
import io.indoorlocation.selectorprovider.SelectorIndoorLocationProvider;
import io.indoorlocation.socketprovider.SocketIndoorLocationProvider;

import io.pellatro.mapwizesdk.api.Venue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as a provider for the app and as the listener of its own selector.
 */
public class VenueLocationTracker extends IndoorLocationProvider implements IndoorLocationProviderListener {


    /**
     * Non-null only while the current venue's metadata enables it.
     */
    private NaoIndoorLocationProvider telmenoProvider;
    /**
     * Non-null only while the current venue's metadata enables a socket with a URL.
     */
    private SocketIndoorLocationProvider socketConnection;
    private Activity activity;
    private SelectorIndoorLocationProvider locationSelector;
    private LocationTracker androidLocationSource;
    private ManualIndoorLocationProvider locationRelay;
    /**
     * Set only by the Android source's listener, so the venue choice rests on that source alone;
     * relayed or venue-source locations never change it.
     */
    private IndoorLocation lastLocation;

    private List<Venue> venues;
    private double maxDistance = 1000d;
    private Venue currentVenue;
    private boolean started = false;


    public VenueLocationTracker(Activity activity) {
        this.activity = activity;
        // The Android source and the relay are always in the selector; only the venue sources come
        // and go.
        androidLocationSource = new LocationTracker(activity);
        locationSelector = new SelectorIndoorLocationProvider(60000);
        locationSelector.addIndoorLocationProvider(androidLocationSource);
        locationRelay = new ManualIndoorLocationProvider();
        locationSelector.addIndoorLocationProvider(locationRelay);
        // locationListener is a field initializer, so it already holds its object here even though
        // it is declared below; Java runs instance initializers before the constructor body.
        androidLocationSource.addListener(locationListener);
        locationSelector.addListener(this);
    }

    private IndoorLocationProviderListener locationListener = new IndoorLocationProviderListener() {
        @Override
        public void onProviderStarted() {

        }

        @Override
        public void onProviderStopped() {

        }

        @Override
        public void onLocationChanged(IndoorLocation location) {
            // Stored first so that updateVenueFromLocation, and a later start, both work from this
            // fix.
            lastLocation = location;
            updateVenueFromLocation();
        }

        @Override
        public void onFatalError(Error error) {

        }
    };

    private void stopSources() {
        stopSocket();
        stopTelmeno();
    }

    /**
     * Removed from the selector, then stopped, then set to null, so a later venue starts a fresh
     * provider.
     */
    private void stopTelmeno() {
        if (telmenoProvider != null) {
            locationSelector.removeIndoorLocationProvider(telmenoProvider);
            telmenoProvider.stop();
            telmenoProvider = null;
        }
    }

    private void stopSocket() {
        if (socketConnection != null) {
            locationSelector.removeIndoorLocationProvider(socketConnection);
            socketConnection.stop();
            socketConnection = null;
        }
    }

    @Override
    public void onProviderStarted() {
        dispatchOnProviderStarted();
    }

    @Override
    public void onProviderStopped() {
        dispatchOnProviderStopped();
    }

    @Override
    public void onFatalError(Error error) {
        dispatchOnProviderError(error);
    }

    /**
     * Output of the selector, that is, of whichever source it picked.
     */
    @Override
    public void onLocationChanged(IndoorLocation indoorLocation) {
        // Locations without a provider name are dropped and not dispatched.
        if (indoorLocation != null && indoorLocation.getProvider() != null) {
            dispatchIndoorLocationChange(new PellatroLocation(indoorLocation));
        }
    }

    /**
     * Goes through the selector like any source, but it does not touch lastLocation, so it never
     * changes the venue.
     */
    public void relayLocation(IndoorLocation indoorLocation) {
        locationRelay.setIndoorLocation(indoorLocation);
    }

    @Override
    public void start() {
        // A second start while started does nothing.
        if (!started) {
            locationSelector.start();
            started = true;
            // Re-evaluates the venue from a fix seen earlier, for example after stop cleared
            // currentVenue.
            if (lastLocation != null) {
                updateVenueFromLocation();
            }
        }
    }

    @Override
    public void stop() {
        // Venue sources stop before the selector, and currentVenue is cleared so the next start
        // selects the venue again and restarts its sources; lastLocation is kept.
        stopSources();
        locationSelector.stop();
        currentVenue = null;
        started = false;
    }

    public void updateVenueFromLocation() {
        // Sources change only when the nearest venue changes. If no venue lies within maxDistance,
        // all sources are stopped and no venue is current, so coming back selects it again.
        if (lastLocation == null) {
            return;
        }
        Venue nearestVenue = findNearestVenue(lastLocation);
        if (nearestVenue != null) {
            // With current A and nearest B, the A sources stop and B is selected. With current A
            // and nearest A, nothing changes. With no current venue, the nearest is selected with
            // nothing to stop. Venues are matched by getId().
            if (currentVenue != null && !currentVenue.getId().equals(nearestVenue.getId())) {
                stopSources();
            }
            if ((currentVenue != null && !currentVenue.getId().equals(nearestVenue.getId())) || currentVenue == null) {
                selectVenue(nearestVenue);
            }
        } else {
            stopSources();
            currentVenue = null;
        }
    }

    /**
     * Unlike stop(), this leaves started, currentVenue and the venue sources untouched.
     */
    public void pause() {
        locationSelector.stop();
    }

    /**
     * Restarts only the selector and does not look at started.
     */
    public void resume() {
        locationSelector.start();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * No venue is reselected here; the new list is used on the next location update or start.
     */
    public void setVenues(List<Venue> venues) {
        this.venues = venues;
    }

    /**
     * The new connection is put into the selector and then started.
     */
    private void startSocket(String url) {
        if (socketConnection != null) {
            locationSelector.removeIndoorLocationProvider(socketConnection);
        }
        socketConnection = new SocketIndoorLocationProvider(activity, url);
        locationSelector.addIndoorLocationProvider(socketConnection);
        socketConnection.start();
    }

    private void startTelmeno(String apiKey, Map<Double, Double> floors) {
        if (telmenoProvider != null) {
            locationSelector.removeIndoorLocationProvider(telmenoProvider);
        }
        telmenoProvider = new NaoIndoorLocationProvider(activity, apiKey);
        locationSelector.addIndoorLocationProvider(telmenoProvider);
        // Floors are set before start.
        telmenoProvider.setFloorsByAltitude(floors);
        telmenoProvider.start();
    }

    /**
     * Returns null for a null or empty list, or when the nearest venue is maxDistance (1000 m) or
     * more away. Strict < keeps the earlier venue on ties.
     */
    private Venue findNearestVenue(IndoorLocation indoorLocation) {
        // Example: with venues 300 m and 1200 m away, 300 < 1000 returns the first; with both at
        // 1200 m, the result is null.
        if (venues == null || venues.size() == 0) {
            return null;
        }
        LatLng currentPosition = new LatLng(indoorLocation);
        // Seeded with the first venue, which the loop then compares with itself without effect.
        Venue bestVenue = venues.get(0);
        double bestDistance = distanceMeters(currentPosition, bestVenue);

        for (Venue venue: venues) {
            double venueDistance = distanceMeters(currentPosition, venue);
            if (venueDistance < bestDistance) {
                bestDistance = venueDistance;
                bestVenue = venue;
            }
        }

        if (bestDistance < maxDistance) {
            return bestVenue;
        }
        return null;
    }

    // Haversine distance in meters
    private double distanceMeters(LatLng latLng, Venue venue) {
        LatLng position = venue.getPosition();
        // Mean Earth radius in meters. Angles are turned from degrees to radians, and one degree
        // of latitude apart gives 6371000 * π/180 ≈ 111195 m.
        int radius = 6371000;

        double lat1 = latLng.getLatitude() * Math.PI / 180;
        double lat2 = position.getLatitude() * Math.PI / 180;
        double lat3 = (position.getLatitude() - latLng.getLatitude()) * Math.PI / 180;
        double lng3 = (position.getLongitude() - latLng.getLongitude()) * Math.PI / 180;

        double a = Math.sin(lat3 / 2) * Math.sin(lat3 / 2) +
                Math.cos(lat1) * Math.cos(lat2) *
                        Math.sin(lng3 / 2) * Math.sin(lng3 / 2);
        // The atan2 form keeps c between 0 and π.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return radius * c;
    }

    private void selectVenue(Venue venue) {
        // Identity comparison. currentVenue is set before the metadata check, so a venue without
        // metadata still counts as selected.
        if (venue == currentVenue) {
            return;
        }

        currentVenue = venue;

        JSONObject metadata = venue.getMetadata();
        if (metadata == null) {
            return;
        }

        // Socket
        JSONObject socketMetadata = metadata.optJSONObject("socket");
        if (socketMetadata != null) {
            // A missing enabled flag counts as false, so the block alone starts nothing.
            if (socketMetadata.optBoolean("enabled", false)) {
                // optString returns "" for a missing key, so a missing URL starts no socket.
                String socketUrl = socketMetadata.optString("socketUrl");
                if (socketUrl.length() > 0) {
                    startSocket(socketUrl);
                }
            }
        }

        // TelmenoProvider
        JSONObject telmenoMetadata = metadata.optJSONObject("telmeno");
        if (telmenoMetadata != null) {
            // Needs enabled true and a non-empty apiKey; the altitudes array is optional, and
            // without it the provider starts with an empty map. Both the socket and this provider
            // may start for one venue.
            if (telmenoMetadata.optBoolean("enabled", false)) {
                String apikey = telmenoMetadata.optString("apiKey");
                if (apikey.length() > 0) {
                    JSONArray floorsArray = telmenoMetadata.optJSONArray("altitudes");
                    Map<Double, Double> floors = new HashMap<>();
                    if (floorsArray != null) {
                        for (int i = 0; i < floorsArray.length(); i++) {
                            // Non-object entries are skipped. optDouble yields NaN for a missing
                            // key. A repeated altitude overwrites the earlier floor.
                            JSONObject floor = floorsArray.optJSONObject(i);
                            if (floor != null) {
                                // Example: [{"altitude": 10, "floor": 2}] gives the map
                                // {10.0=2.0}.
                                floors.put(floor.optDouble("altitude"), floor.optDouble("floor"));
                            }
                        }
                    }
                    startTelmeno(apikey, floors);
                }
            }
        }
    }

}
