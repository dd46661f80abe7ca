/*
 * Robolectric tests that start an NAOLocationHandle with NaoService and watch what reaches its
 * NAOLocationListener. Errors and site enter/exit events are appended to thread-safe lists while
 * the test thread polls them with await. One test checks that the HIGH power mode schedules an
 * alarm for TimeDownReceiver. One feeds simulated GPS fixes against site data from the /naocore
 * classpath resource. One starts with an empty API key. tearDown stops the shared service and
 * clears the root URL, so no test inherits either.
 */
package com.telmeno.naosdk.managers;

import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.SENSORS;
import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.controllers.AndroidCoverageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sensors.TimeDownReceiver;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceProviderTest {

    /**
     * CopyOnWriteArrayList lets the listener append while await reads the lists from the test
     * thread.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<String> sites = new CopyOnWriteArrayList<>();

    private final NAOLocationListener listener = new NAOLocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onLocationStatusChanged(TNAOFIXSTATUS status) {
        }

        public void onEnterSite(String name) {
            sites.add("enter " + name);
        }

        public void onExitSite(String name) {
            sites.add("exit " + name);
        }

        public void onError(NAOERRORCODE errorCode, String message) {
            errors.add(message);
        }
    };

    @After
    public void tearDown() {
        NaoServiceManager.stopService();
        // This undoes the root URL that osFixesEnterAndLeaveTheDataFilesSites points at the test
        // resources.
        NAOServicesConfig.setRootURL(null);
    }

    @Test
    public void powerModeHighReachesTheBleScannerDutyCycle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NAOLocationHandle handle = new NAOLocationHandle(app, NaoService.class, "key", listener, SENSORS);

        handle.start();
        // Once the BLE sensor exists, no alarm may be scheduled yet, because the power mode has
        // not been set.
        await(() -> NaoServiceManager.getService().getNaoContext().getSensorsManager().getBleSensor() != null);
        assertNull(alarms.getNextScheduledAlarm());

        handle.setPowerMode(TPOWERMODE.HIGH);
        // Each poll records the next scheduled alarm. List.add always returns true, so only the
        // null check on the latest entry decides when the wait ends.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new CopyOnWriteArrayList<>();
        await(() -> scheduled.add(alarms.getNextScheduledAlarm()) && scheduled.get(scheduled.size() - 1) != null);
        // The alarm's PendingIntent must target TimeDownReceiver. This shows the HIGH power mode
        // got through to the scanner's timing.
        assertEquals(TimeDownReceiver.class.getName(),
                shadowOf(scheduled.get(scheduled.size() - 1).operation).getSavedIntent().getComponent().getClassName());
        assertEquals(TPOWERMODE.HIGH, NaoServiceManager.getService().getNaoContext().getPowerMode());
        assertTrue(errors.isEmpty());
    }

    /**
     * This feeds one GPS fix and waits until the total number of recorded site events reaches
     * siteEvents. The total is counted from the start of the test, because sites is never cleared.
     */
    private void moveTo(ShadowLocationManager locations, double latitude, double longitude, int siteEvents)
            throws InterruptedException {
        Location os = new Location(LocationManager.GPS_PROVIDER);
        os.setLatitude(latitude);
        os.setLongitude(longitude);
        locations.simulateLocation(os);
        await(() -> sites.size() >= siteEvents);
    }

    @Test
    public void osFixesEnterAndLeaveTheDataFilesSites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Site data comes from the /naocore directory on the test classpath. The URL is reset in
        // tearDown.
        NAOServicesConfig.setRootURL(LocationServiceProviderTest.class.getResource("/naocore").toString());
        NAOLocationHandle handle = new NAOLocationHandle(app, NaoService.class, "key", listener, SENSORS);
        handle.start();
        await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // The counts are cumulative. 48.85 enters Main building (1). 48.84 leaves it and enters
        // Warehouse (3). 48.86 leaves Warehouse (4).
        moveTo(locations, 48.85, 2.35, 1);
        assertTrue(AndroidCoverageService.hasTriggeredEnter());
        moveTo(locations, 48.84, 2.35, 3);
        moveTo(locations, 48.86, 2.35, 4);
        assertEquals(Arrays.asList("enter Main building", "exit Main building", "enter Warehouse", "exit Warehouse"), sites);
        // Once no site is active, hasTriggeredEnter must read false again.
        assertFalse(AndroidCoverageService.hasTriggeredEnter());

        moveTo(locations, 48.85, 2.35, 5);
        assertTrue(AndroidCoverageService.hasTriggeredEnter());
        // Stopping must clear the enter state. After a restart, a fix at the same point must
        // report entering Main building again as the sixth event, rather than treating it as
        // already entered.
        handle.stop();
        await(() -> !AndroidCoverageService.hasTriggeredEnter());
        handle.start();
        await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        moveTo(locations, 48.85, 2.35, 6);
        assertEquals("enter Main building", sites.get(5));
    }

    @Test
    public void startWithoutApiKeyReportsErrorToListener() throws Exception {
        // The API key is empty. start must report this through onError with a message that
        // mentions the API key.
        NAOLocationHandle handle = new NAOLocationHandle(RuntimeEnvironment.getApplication(), NaoService.class, "",
                listener, SENSORS);

        handle.start();
        await(() -> !errors.isEmpty());
        assertTrue(errors.get(0), errors.get(0).contains("API key"));
    }
}
