/*
 * Robolectric tests for NaoIndoorLocationProvider. The provider is built from a bare Activity with
 * a venue key and an altitude-to-floor map, and its listener collects locations and fatal errors
 * into thread-safe lists. The first test simulates a GPS fix, checks that it comes out as an
 * IndoorLocation with its floor taken from the map, then checks that stop removes the GPS
 * listener. The second denies fine location and checks that the error reaches the listener.
 * tearDown stops the service held by NaoServiceManager.
 */
package io.indoorlocation.polestarlocationprovider;

import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.telmeno.naosdk.managers.NaoServiceManager;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProviderListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NaoIndoorLocationProviderTest {

    private final List<IndoorLocation> locations = new CopyOnWriteArrayList<>();
    private final List<Error> errors = new CopyOnWriteArrayList<>();
    private Application app;
    private ShadowLocationManager locationManager;
    private NaoIndoorLocationProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        provider = new NaoIndoorLocationProvider(activity, "venue-key");
        // Altitude 12.0 maps to floor 2.0. The fix in the first test uses altitude 12.0, so its
        // result must be on floor 2.
        provider.setFloorsByAltitude(Map.of(12.0, 2.0));
        provider.addListener(new IndoorLocationProviderListener() {
            @Override
            public void onLocationChanged(IndoorLocation indoorLocation) {
                locations.add(indoorLocation);
            }

            @Override
            public void onFatalError(Error error) {
                errors.add(error);
            }
        });
    }

    @After
    public void tearDown() {
        NaoServiceManager.stopService();
    }

    @Test
    public void osLocationBecomesIndoorLocationWithFloorFromAltitudeUntilStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider.start();
        // The fix is simulated only after a GPS listener is registered. The shadow delivers it
        // only to listeners that already exist.
        await(() -> !locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Location os = new Location(LocationManager.GPS_PROVIDER);
        os.setLatitude(48.85);
        os.setLongitude(2.35);
        os.setAltitude(12.0);
        os.setAccuracy(4f);
        os.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(os);
        await(() -> !locations.isEmpty());

        IndoorLocation got = locations.get(0);
        // Latitude, longitude and accuracy pass through unchanged, and the provider field carries
        // the provider's own name.
        assertEquals(2.0, got.getFloor(), 0);
        assertEquals(48.85, got.getLatitude(), 1e-9);
        assertEquals(2.35, got.getLongitude(), 1e-9);
        assertEquals(4f, got.getAccuracy(), 0);
        assertEquals(provider.getName(), got.getProvider());

        // isStarted is false as soon as stop returns. The removal of the GPS listener is awaited,
        // not asserted at once.
        provider.stop();
        assertFalse(provider.isStarted());
        await(() -> locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void missingLocationPermissionReachesListenersAsError() throws Exception {
        // With fine location denied, start must report an error naming that permission, register
        // no GPS listener and leave getLastLocation null.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider.start();
        await(() -> !errors.isEmpty());

        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(provider.getLastLocation());
    }
}
