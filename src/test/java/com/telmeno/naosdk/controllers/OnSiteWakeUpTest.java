/*
 * Robolectric tests of on-site wake-up, the path that turns GPS site geofences, BLE background
 * scans and a beacon-lost alarm into calls on the app's NAOWakeUpNotifier. Robolectric neither
 * delivers explicit broadcasts nor runs started services, so the helpers do it by hand: a
 * simulated location raises a geofence broadcast, deliverBroadcasts hands it to its receiver, and
 * runGeofenceTransition carries the transition through GeofenceTransition (below O),
 * AndroidGeofencingService and AndroidGeofencingJobService. Coverage services and jobs are built
 * and started explicitly, and their background threads are awaited. Notifier.calls, the SDK
 * service, the root URL and a possibly faked SDK_INT are static state: setUp starts the SDK and
 * clears the calls, and tearDown stops coverage and the service and puts SDK_INT back.
 */
package com.telmeno.naosdk.controllers;

import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BeaconCheckLostAlarmReceiver;
import com.telmeno.models.CoverageEventListener;
import com.telmeno.models.GeofenceTransition;
import com.telmeno.models.RegisterGeofenceGPSReceiver;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.managers.NaoService;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
// The region store's clock is the shadow clock only where Robolectric instruments the classes
// (the SDK's models and the core, which both keep the regions).
@Config(instrumentedPackages = {"com.telmeno.models", "app.engine.core"})
public class OnSiteWakeUpTest {

    /** The app's notifier: the SDK makes it from its class name. */
    public static class Notifier extends NAOWakeUpNotifier {
        /**
         * Static because the SDK creates the notifier itself, so the test never holds the
         * instance; callbacks come from service threads, hence the copy-on-write list.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onEnterBeaconArea() {
            calls.add("enterBeacon");
        }

        @Override
        public void onExitBeaconArea() {
            calls.add("exitBeacon");
        }

        @Override
        public void onExitCoverage() {
            calls.add("exitCoverage");
        }

        @Override
        public void onEnterGPSArea() {
            calls.add("enterGPS");
        }

        @Override
        public void onExitGPSArea() {
            calls.add("exitGPS");
        }
    }

    private Application app;
    private BluetoothAdapter adapter;
    // Stays null unless runBelowOreo ran; tearDown restores SDK_INT only when it is set.
    private Integer savedSdkInt;

    /** Makes the code see Android 7.1 (API 25) on the SDK 35 runtime; tearDown restores it. */
    private void runBelowOreo() {
        // Kept before the override so tearDown can put the real level back.
        savedSdkInt = Build.VERSION.SDK_INT;
        setSdkInt(Build.VERSION_CODES.N_MR1);
    }

    private static void setSdkInt(int sdkInt) {
        // SDK_INT is a static final field, so only reflection can change it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        // JobIntentService keeps, per service, the enqueuer it chose for the API level it saw.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /** Gives the core its sites and starts the SDK service as a started handle leaves it. */
    static void startSdk(Application app) throws Exception {
        // The root URL must be set before the service starts, so the core loads the /naocore
        // sites.
        NAOServicesConfig.setRootURL(OnSiteWakeUpTest.class.getResource("/naocore").toString());
        NaoServiceManager.startService(app, NaoService.class);
        // The coverage service reads this app key to register its client; the failed-registration
        // test clears it.
        PrefHelper.put(app, "[logger]logs_app_key", "key");
        // Cleared after startup so each test sees only the callbacks its own steps cause.
        Notifier.calls.clear();
    }

    /** Delivers the explicit broadcasts sent so far to their receivers, as the system does. */
    static void deliverBroadcasts(Application app) throws Exception {
        // Idling first runs sends still posted to the main looper, so they are part of the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before the clear, since the receivers may send further broadcasts while the loop
        // runs.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : sent) {
            // Only explicit intents are delivered here, each to a fresh receiver made by its
            // no-argument constructor; implicit ones, like the Bluetooth state broadcasts, reach
            // registered receivers through Robolectric itself.
            if (intent.getComponent() != null) {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor()
                        .newInstance()).onReceive(app, intent);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be enabled, or getBluetoothLeScanner gives no scanner to shadow.
        shadowOf(adapter).setEnabled(true);
        startSdk(app);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // Coverage runs on its own thread, so it is asked to stop and then awaited before the
            // service is stopped under it.
            if (AndroidCoverageJobService.isCoverageServiceRunning()) {
                AndroidCoverageJobService.stopCoverage();
            }
            await(() -> !AndroidCoverageJobService.isCoverageServiceRunning());
            NaoServiceManager.stopService();
            NAOServicesConfig.setRootURL(null);
        } finally {
            if (savedSdkInt != null) {
                setSdkInt(savedSdkInt);
            }
        }
    }

    /** The coverage client told of a change unregisters, after its registration has ended. */
    private static void awaitCoverageClientGone() throws InterruptedException {
        // Waits until the service reports no clients under the empty key.
        await(() -> !NaoServiceManager.getService().getNaoContext().services.hasServiceClients(""));
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private boolean jobPending(int id) {
        // A pending job with this id means the work was scheduled, not run; the tests run it
        // themselves.
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id) != null;
    }

    /** Moves the device; the geofence transition it makes runs through to the geofencing job. */
    private void moveTo(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The simulated fix crosses a site geofence, and the broadcast that raises is what gets
        // run through below.
        runGeofenceTransition();
    }

    /** Runs the geofence transition sent, if any, through to the geofencing job. */
    private void runGeofenceTransition() throws Exception {
        deliverBroadcasts(app);
        // Each call takes the next started-service intent from the queue, so the checks below
        // follow the order the services were started in.
        Intent started = shadowOf(app).getNextStartedService();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below O Play services starts the legacy service, which hands the transition on.
            assertEquals(GeofenceTransition.class.getName(), started.getComponent().getClassName());
            ReflectionHelpers.callInstanceMethod(Robolectric.buildService(GeofenceTransition.class).create().get(),
                    "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
            // The legacy service has started the geofencing service, whose intent is next in the
            // queue.
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(AndroidGeofencingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AndroidGeofencingService.class, started).create().startCommand(0, 1);
        // From O on the service schedules a job, and started stays the intent that reached the
        // service; below O it starts the job service, whose intent replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            assertTrue(jobPending(AndroidGeofencingService.JOB_ID));
        } else {
            started = shadowOf(app).getNextStartedService();
            assertEquals(AndroidGeofencingJobService.class.getName(), started.getComponent().getClassName());
        }
        // The job's work runs on the test thread, so the notifier calls are recorded when this
        // returns.
        Robolectric.buildService(AndroidGeofencingJobService.class).create().get().onHandleWork(started);
    }

    @Test
    public void siteGeofenceEnterAndExitReachTheNotifier() throws Exception {
        // On the default SDK level, background location is needed along with fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        // What enableOnSiteWakeUp does below O.
        new GeofenceSettings(app).enable("key");

        moveTo(48.8501, 2.3501);
        assertEquals(Arrays.asList("enterGPS"), Notifier.calls);
        // The job keeps whether the device is inside, and the exit clears it again.
        assertTrue(AndroidGeofencingJobService.isInsideOSGeofence(app));

        moveTo(48.87, 2.35);
        assertEquals(Arrays.asList("enterGPS", "exitGPS"), Notifier.calls);
        assertFalse(AndroidGeofencingJobService.isInsideOSGeofence(app));
    }

    /** Wakes the exit check's poll, which looks again every 10 s, and waits for it to end. */
    private static void endExitCheckPoll() throws InterruptedException {
        // Every thread whose stack holds a frame of an inner class of AndroidCoverageService is
        // interrupted to cut its 10 s wait short, then joined for up to 10 s.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.stream(thread.getValue()).anyMatch(f -> f.getClassName().startsWith(AndroidCoverageService.class.getName() + "$"))) {
                thread.getKey().interrupt();
                thread.getKey().join(10_000);
            }
        }
    }

    @Test
    public void belowOreoGeofenceEnterAndExitRunTheCoverageServiceWhoseBleScansEnterAndLeaveTheSite() throws Exception {
        runBelowOreo();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);

        moveTo(48.8501, 2.3501);
        assertEquals(Arrays.asList("enterGPS"), Notifier.calls);
        // Entering the site starts the coverage service with this timeout extra.
        Intent coverage = shadowOf(app).getNextStartedService();
        assertEquals(3600000, coverage.getIntExtra("extra_timeout", 0));
        ServiceController<AndroidCoverageService> enter =
                Robolectric.buildService(AndroidCoverageService.class, coverage).create().startCommand(0, 1);
        // The scan is started on the service's own thread, so the test waits for its callback to
        // register.
        await(() -> !scanner().getScanCallbacks().isEmpty());
        // A scan result from a device of the site makes the coverage client report the beacon area
        // entered.
        scanner().getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:01"), null, -60, SystemClock.elapsedRealtimeNanos()));
        await(() -> Notifier.calls.contains("enterBeacon"));
        enter.destroy();
        awaitCoverageClientGone();

        moveTo(48.87, 2.35);
        // exitGPS follows enterBeacon; leaving the geofence then starts the coverage service again
        // to check for the exit.
        assertEquals(Arrays.asList("enterGPS", "enterBeacon", "exitGPS"), Notifier.calls);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("action_check_exit", check.getAction());
        ServiceController<AndroidCoverageService> exit =
                Robolectric.buildService(AndroidCoverageService.class, check).create().startCommand(0, 1);
        await(() -> !scanner().getScanCallbacks().isEmpty());
        // The shadow clock reaches the region store because its packages are instrumented.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        // Past the site's window only a device of no site is heard, as long as the scan runs.
        ScanCallback scan = scanner().getScanCallbacks().iterator().next();
        ScanResult other = new ScanResult(adapter.getRemoteDevice("D0:00:00:00:00:09"), null, -60, SystemClock.elapsedRealtimeNanos());
        // The unrelated device is fed on every poll, so the scan keeps running until the exit
        // check gives up on the site.
        await(() -> {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, other);
            return Notifier.calls.contains("exitCoverage");
        });
        // The poll is ended before destroy, or its thread could still call the notifier after the
        // service is gone.
        endExitCheckPoll();
        exit.destroy();
        awaitCoverageClientGone();
        // Beacon exit comes before coverage exit, and both only after the GPS exit.
        assertEquals(Arrays.asList("enterGPS", "enterBeacon", "exitGPS", "exitBeacon", "exitCoverage"), Notifier.calls);
    }

    @Test
    public void coverageServiceStartedAgainAfterAFailedRegistrationStopsItselfOnEnter() throws Exception {
        // Without an app key the first service registers no client.
        PrefHelper.put(app, "[logger]logs_app_key", (String) null);
        // Built, started and destroyed at once, so the second service starts after a registration
        // that failed.
        Robolectric.buildService(AndroidCoverageService.class, new Intent("action_check_enter")).create().startCommand(0, 1).destroy();
        ServiceController<AndroidCoverageService> again =
                Robolectric.buildService(AndroidCoverageService.class, new Intent("action_check_enter")).create().startCommand(0, 1);
        // The private client is read by reflection so the test can report a beacon entry as the
        // core would.
        INAOCoverageClient client = ReflectionHelpers.getField(again.get(), "coverageClient");
        client.onBeaconCoverageEnter("site");
        // The stop is posted to the main looper, so a second of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
    }

    @Test
    public void belowOreoLeavingTheMetaCirclesHandsAnOsLocationToTheCoreAndExitsTheGpsArea() throws Exception {
        runBelowOreo();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        // The site databases' geofences are registered too, and automatic sync is turned on, so
        // the pdbs manager is also handed locations.
        new GeofenceSettings(app).registerPdbGeofences("key");
        PrefHelper.put(app, "key:auto_pdbs_synchro", true);
        moveTo(48.8501, 2.3501);
        // Started services from the first move are dropped, so only those of the exit remain.
        shadowOf(app).clearStartedServices();

        moveTo(48.87, 2.35);
        assertEquals(Arrays.asList("enterGPS", "exitGPS"), Notifier.calls);
        // No beacon area was entered: the coverage service started on enter is stopped.
        assertEquals(AndroidCoverageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Both managers must log the exit fix, with its coordinates, for the app key.
        for (String manager : new String[]{"geofencing", "pdbs"}) {
            await(() -> ShadowLog.getLogsForTag("NaoCore").stream()
                    .anyMatch(log -> log.msg.equals(manager + " location 48.87,2.35 for key")));
        }
    }

    @Test
    public void afterBootTheSiteGeofencesAreRegisteredAgainAndFindTheDeviceInside() throws Exception {
        runBelowOreo();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        moveTo(48.8501, 2.3501);
        shadowOf(app).clearStartedServices();

        // After a boot the geofences are registered again; the device is still inside, so a new
        // enter transition is raised and enterGPS is reported twice.
        new RegisterGeofenceGPSReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runGeofenceTransition();
        assertEquals(Arrays.asList("enterGPS", "enterGPS"), Notifier.calls);
    }

    @Test
    public void beaconScanEntersSiteAndBeaconLostAlarmExitsItAfterItsWindow() throws Exception {
        // On the default SDK, enabling starts one background scan that reports through a
        // PendingIntent.
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        assertEquals(1, scanner().getActiveScans().size());
        PendingIntent scanIntent = scanner().getActiveScans().get(0).pendingIntent();

        ScanResult seen = new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:01"), null, -60,
                SystemClock.elapsedRealtimeNanos());
        // Sending the scan's PendingIntent with a result list is how the system reports a match;
        // the broadcast it makes is then delivered by hand.
        scanIntent.send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                new ArrayList<>(Arrays.asList(seen))));
        deliverBroadcasts(app);
        // A scan result schedules the coverage job rather than running it.
        assertTrue(jobPending(CoverageHelper.COVERAGE_JOB_ID));

        AndroidCoverageJobService job = Robolectric.buildService(AndroidCoverageJobService.class).create().get();
        // The job's work is run directly with the enter check the scheduled job would perform.
        job.onHandleWork(new Intent("action_check_enter"));
        await(() -> Notifier.calls.contains("enterBeacon"));
        awaitCoverageClientGone();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // After the beacon entry, an alarm is set to check whether the beacons are lost.
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        assertNotNull(check);
        assertEquals(BeaconCheckLostAlarmReceiver.class.getName(),
                shadowOf(check.operation).getSavedIntent().getComponent().getClassName());
        // The clock passes the site's window before the alarm fires, so the receiver finds the
        // beacons lost.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        alarms.fireAlarm(check);
        deliverBroadcasts(app);

        // The exit check the alarm leads to is run directly on the job.
        job.onHandleWork(new Intent("action_check_exit"));
        await(() -> Notifier.calls.contains("exitCoverage"));
        awaitCoverageClientGone();
        assertEquals(Arrays.asList("enterBeacon", "exitBeacon", "exitCoverage"), Notifier.calls);
    }

    @Test
    public void wakeUpRegistrationKeepsScanAndAlarmWhileListenersComeAndGo() {
        CoverageHelper helper = new CoverageHelper(app);
        // A background scan asked for before wake-up is enabled starts nothing.
        helper.startBackgroundScan(null);
        assertTrue(scanner().getActiveScans().isEmpty());

        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        assertTrue(helper.isOnSiteWakeUpEnabled());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Enabling wake-up sets an alarm along with the scan.
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        CoverageEventListener listener = new CoverageEventListener() {
            public void onEnterMonitoringRegion() { }
            public void onExitMonitoringRegion() { }
            public void onEnterCoverage() { }
            public void onExitCoverage() { }
            public void handleScanResult(ScanResult result) { }
            public void setScanFilters(List<String> filters) { }
        };
        helper.register(listener);
        // Registering the same listener twice still leaves one weak reference to it.
        helper.register(listener);
        assertEquals(1, CoverageHelper.getListeners().stream().filter(ref -> ref.get() == listener).count());
        // With false, unregistering the listener leaves the wake-up scan running.
        helper.unregister(listener, false);
        assertTrue(CoverageHelper.getListeners().stream().noneMatch(ref -> ref.get() == listener));
        assertEquals(1, scanner().getActiveScans().size());

        // Disabling removes the scan and cancels the alarm.
        NAOServicesConfig.disableOnSiteWakeUp(app, "key", null);
        assertFalse(helper.isOnSiteWakeUpEnabled());
        assertTrue(scanner().getActiveScans().isEmpty());
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void bluetoothTurningOffStopsTheBackgroundScanAndOnRestartsIt() throws Exception {
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        AndroidCoverageJobService job = Robolectric.buildService(AndroidCoverageJobService.class).create().get();
        job.onHandleWork(new Intent("action_check_enter"));
        await(AndroidCoverageJobService::isCoverageServiceRunning);

        // An implicit broadcast, delivered by Robolectric to the SDK's registered receiver when
        // the looper idles.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner().getActiveScans().isEmpty());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getActiveScans().size());
        // Bluetooth going off and on only stops and restarts the scan; it calls nothing on the
        // notifier.
        assertTrue(Notifier.calls.isEmpty());
    }
}
