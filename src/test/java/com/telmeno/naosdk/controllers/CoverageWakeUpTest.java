package com.telmeno.naosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.BeaconCheckLostAlarmReceiver;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.engine.core.SiteData;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telmeno.models")
public class CoverageWakeUpTest {

    /** The app's notifier: the SDK makes it from its class name. */
    public static class Notifier extends NAOWakeUpNotifier {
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

    /** Gives the core its sites and starts the SDK service as a started handle leaves it. */
    static void startSdk(Application app) throws Exception {
        try (InputStream in = CoverageWakeUpTest.class.getResourceAsStream("/" + SiteData.FILE)) {
            Files.copy(in, app.getFilesDir().toPath().resolve(SiteData.FILE), StandardCopyOption.REPLACE_EXISTING);
        }
        NaoServiceManager.startService(app, NaoService.class);
        PrefHelper.put(app, "[logger]logs_app_key", "key");
        Notifier.calls.clear();
    }

    /** Delivers an explicit broadcast PendingIntent to its receiver, as the system does. */
    static void deliver(Context context, PendingIntent operation, Intent fillIn) throws Exception {
        Intent intent = new Intent(shadowOf(operation).getSavedIntent());
        intent.fillIn(fillIn, 0);
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(context, intent);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        startSdk(app);
    }

    @After
    public void tearDown() throws Exception {
        AndroidCoverageJobService.stopCoverage();
        await(() -> !AndroidCoverageJobService.isCoverageServiceRunning());
        NaoServiceManager.stopService();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private int pendingCoverageJobs() {
        int n = 0;
        for (android.app.job.JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getId() == CoverageHelper.COVERAGE_JOB_ID) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void beaconScanEntersSiteAndBeaconLostAlarmExitsItAfterItsWindow() throws Exception {
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        assertEquals(1, scanner().getActiveScans().size());
        PendingIntent scanIntent = scanner().getActiveScans().get(0).pendingIntent();

        ScanResult seen = new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:01"), null, -60,
                SystemClock.elapsedRealtimeNanos());
        deliver(app, scanIntent, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                new ArrayList<>(Arrays.asList(seen))));
        assertEquals(1, pendingCoverageJobs());

        AndroidCoverageJobService job = Robolectric.buildService(AndroidCoverageJobService.class).create().get();
        job.onHandleWork(new Intent("action_check_enter"));
        await(() -> Notifier.calls.contains("enterBeacon"));
        await(() -> !AndroidCoverageJobService.isCoverageServiceRunning());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm check = alarms.getNextScheduledAlarm();
        assertNotNull(check);
        assertEquals(BeaconCheckLostAlarmReceiver.class.getName(),
                shadowOf(check.operation).getSavedIntent().getComponent().getClassName());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        deliver(app, check.operation, new Intent());

        job.onHandleWork(new Intent("action_check_exit"));
        await(() -> Notifier.calls.contains("exitCoverage"));
        assertEquals(Arrays.asList("enterBeacon", "exitBeacon", "exitCoverage"), Notifier.calls);
    }

    @Test
    public void bluetoothTurningOffStopsTheBackgroundScanAndOnRestartsIt() throws Exception {
        NAOServicesConfig.enableOnSiteWakeUp(app, "key", Notifier.class, null);
        AndroidCoverageJobService job = Robolectric.buildService(AndroidCoverageJobService.class).create().get();
        job.onHandleWork(new Intent("action_check_enter"));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner().getActiveScans().isEmpty());
        assertFalse(CoverageHelper.isBackgroundScanning(app));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scanner().getActiveScans().size());
        assertTrue(Notifier.calls.isEmpty());
    }
}
