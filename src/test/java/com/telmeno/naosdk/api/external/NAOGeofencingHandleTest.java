/*
 * Drives the geofencing, analytics and synchronization handles with simulated GPS locations and
 * the naocore test resources, recording every listener callback as a string in one list. The
 * static SENSORS listener and await helper are shared with the beacon tests. Each test points the
 * SDK root URL at the resources, then starts a handle with fine location granted and waits for its
 * GPS listener. It then moves the device and waits for the expected event count before asserting
 * the order.
 */
package com.telmeno.naosdk.api.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telmeno.naosdk.managers.NaoService;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The geofencing, analytics and sync calls, fed by OS locations against test/resources/naocore. */
@RunWith(RobolectricTestRunner.class)
public class NAOGeofencingHandleTest {

    /**
     * Ignores every sensor request; public so the beacon tests can pass it too.
     */
    public static final NAOSensorsListener SENSORS = new NAOSensorsListener() {
        public void requiresCompassCalibration() {
        }

        public void requiresBLEOn() {
        }

        public void requiresWifiOn() {
        }

        public void requiresLocationOn() {
        }
    };

    /**
     * Written by listener callbacks and polled by await, hence copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private ShadowLocationManager locations;

    private final NAOGeofencingListener geofencing = new NAOGeofencingListener() {
        public void onEnterGeofence(NAOGeofenceData geofence) {
            events.add("enter " + geofence.getName());
        }

        public void onExitGeofence(NAOGeofenceData geofence) {
            events.add("exit " + geofence.getName());
        }

        public void onError(NAOERRORCODE errorCode, String message) {
            events.add("error " + message);
        }
    };

    private final NAOSyncListener sync = new NAOSyncListener() {
        public void onSynchronizationSuccess() {
            events.add("synced");
        }

        public void onSynchronizationFailure(NAOERRORCODE errorCode, String message) {
            events.add("failed " + message);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        NAOServicesConfig.setRootURL(NAOGeofencingHandleTest.class.getResource("/naocore").toString());
    }

    @After
    public void tearDown() {
        NaoServiceManager.stopService();
        NAOServicesConfig.setRootURL(null);
    }

    /**
     * Polls every 10 ms for up to 10 s of wall-clock time, idling the main looper each round so
     * posted callbacks run; on timeout the test fails with 'timed out'.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * eventCount is the total size the list must reach, not the number of new events; passing the
     * current size returns right after the location is delivered.
     */
    private void moveTo(double latitude, double longitude, long time, int eventCount) throws InterruptedException {
        Location os = new Location(LocationManager.GPS_PROVIDER);
        os.setLatitude(latitude);
        os.setLongitude(longitude);
        // Fixed 5 m accuracy and a caller-chosen time keep each fix distinct.
        os.setAccuracy(5f);
        os.setTime(time);
        locations.simulateLocation(os);
        await(() -> events.size() >= eventCount);
    }

    private void startWithLocations(NAOServiceHandle<?> handle) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        handle.start();
        // Waits until a GPS listener exists, so simulated locations are not lost.
        await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private void stop(NAOServiceHandle<?> handle) throws InterruptedException {
        handle.stop();
        await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void locationsEnterAndLeaveTheDataFilesGeofences() throws Exception {
        NAOGeofencingHandle handle = new NAOGeofencingHandle(app, NaoService.class, "key", geofencing, SENSORS);
        startWithLocations(handle);
        // Index 2 is past the two geofences and gives null.
        assertEquals("lobby", handle.getGeofenceData(0).getName());
        // Delta 0 requires a radius of exactly 20.
        assertEquals(20, handle.getGeofenceData(1).getRadius(), 0);
        assertNull(handle.getGeofenceData(2));

        // The first fix enters lobby, bringing the list to 1; the second, 0.001 degree further in
        // each axis, leaves lobby and enters cafeteria, bringing it to 3.
        moveTo(48.85, 2.35, 1000, 1);
        moveTo(48.851, 2.351, 2000, 3);
        assertEquals(Arrays.asList("enter lobby", "exit lobby", "enter cafeteria"), events);

        stop(handle);
    }

    @Test
    public void geofencingWithoutLocationPermissionReportsError() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new NAOGeofencingHandle(app, NaoService.class, "key", geofencing, SENSORS).start();
        await(() -> !events.isEmpty());
        // The error message must name the missing permission; the message is also the assertion's
        // failure text.
        assertTrue(events.get(0), events.get(0).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void analyticsReportsEachSiteVisitOnLeaving() throws Exception {
        NAOAnalyticsHandle handle = new NAOAnalyticsHandle(app, NaoService.class, "key", new NAOAnalyticsListener() {
            public void onSiteVisit(String siteName, long enterTime, long exitTime) {
                // Writes 'visited' only when enterTime is positive and exitTime is not earlier
                // than it.
                events.add(siteName + (enterTime > 0 && exitTime >= enterTime ? " visited" : " bad times"));
            }

            public void onError(NAOERRORCODE errorCode, String message) {
                events.add("error " + message);
            }
        }, SENSORS);
        startWithLocations(handle);

        // Entering and moving within the site give no callback, so these wait for 0 events; the
        // third fix, 0.01 degree further north, leaves the site and reports one visit.
        moveTo(48.85, 2.35, 1000, 0);
        moveTo(48.8505, 2.3505, 2000, 0);
        moveTo(48.86, 2.35, 3000, 1);
        assertEquals(Arrays.asList("Main building visited"), events);
        stop(handle);
    }

    @Test
    public void synchronizeDataReadsTheSiteDataInEachForm() throws Exception {
        NAOGeofencingHandle handle = new NAOGeofencingHandle(app, NaoService.class, "key", geofencing, SENSORS);
        // Four sync forms: default, a boolean flag, a list naming a known site, and a list naming
        // a site the data lacks.
        handle.synchronizeData(sync);
        handle.synchronizeData(sync, false);
        handle.synchronizeData(sync, new ArrayList<>(Arrays.asList("Main building")));
        handle.synchronizeData(sync, new ArrayList<>(Arrays.asList("Annex")));
        // All four answers are awaited; only counts and membership are checked, not their order.
        await(() -> events.size() == 4);
        assertEquals(3, events.stream().filter("synced"::equals).count());
        assertTrue(events.toString(), events.contains("failed unknown site: Annex"));
        // After syncing, the context core reports the resources' database version.
        assertEquals("test-1", NaoServiceManager.getService().getNaoContext().naoContextCore.getDatabaseVersions());
    }

    @Test
    public void synchronizeDataWithoutRootUrlFails() throws Exception {
        // Cleared before the handle is built, so sync fails with 'no root URL set' and no geofence
        // data is loaded.
        NAOServicesConfig.setRootURL(null);
        NAOGeofencingHandle handle = new NAOGeofencingHandle(app, NaoService.class, "key", geofencing, SENSORS);
        handle.synchronizeData(sync, true);
        await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("failed no root URL set"), events);
        assertNull(handle.getGeofenceData(0));
    }
}
