/*
 * Robolectric tests that drive an InternalNaoClient bound to NaoService and check the results
 * through Android shadows: a CSV measurement log in the app's files directory, BLE scan callbacks,
 * and OS location listeners. Each test builds a fresh client in setUp. tearDown stops the service
 * that NaoServiceManager holds, so no service state carries into the next test. The client's
 * effects show up later rather than at once, so every check polls with await until its condition
 * holds instead of asserting right after a call.
 */
package com.telmeno.naosdk.managers;

import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import app.engine.core.NaoCore;

@RunWith(RobolectricTestRunner.class)
public class InternalNaoClientTest {

    /**
     * Every method body is empty, because only the listener's identity matters. The first test
     * checks that this same object ends up in the sensors manager after configureLogging.
     */
    private final LoggerNaoLocationListener logger = new LoggerNaoLocationListener() {
        public void deviceHasLimitedAccuracy() {
        }

        public void NotifyWifiAPsNumberUpdate(int count) {
        }

        public void NotifyBleBeaconsNumberUpdate(int count) {
        }

        public void onNewNativeBleListArray(ArrayList<LoggerBeaconData> list) {
        }

        public void onError(NAOERRORCODE errorCode, String message) {
        }
    };

    private Application app;
    private InternalNaoClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new client is built for every test against the real application, with a Handler on the
        // main looper. The last argument is passed as null.
        client = new InternalNaoClient(app, NaoService.class, logger, new Handler(Looper.getMainLooper()), null);
    }

    @After
    public void tearDown() {
        NaoServiceManager.stopService();
    }

    @Test
    public void measurementLogRecordsReportedLocationsAndBeaconsHeardWhileLogging() throws Exception {
        // Bluetooth permissions, the BLE feature flag and an enabled adapter are all set before
        // the client starts. Without them no scan callback would appear on the shadow scanner, and
        // the first await would time out.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The core is taken before startNaoContext and kept. This lets the closing wait query
        // hasServiceClients after the client has been stopped.
        NaoCore core = NaoServiceManager.getService().getNaoContext().naoContextCore;
        File log = new File(app.getFilesDir(), "survey.csv");

        // The call order decides what reaches the log: start the context, configure logging under
        // "survey-key", begin logging to "survey", then report a location. That location becomes
        // the first line of survey.csv.
        client.startNaoContext();
        client.configureLogging(logger, "survey-key", true, true);
        client.startMeasurementLogging("survey", false);
        client.reportUserLocation(1000, 48.85, 2.35, 1.5, 3);
        // This waits until the location line is on disk and a scan callback is registered, so the
        // fake beacon below has a callback to reach.
        await(() -> log.exists() && log.length() > 0 && !scanner.getScanCallbacks().isEmpty());
        // The result is a beacon at address C0:00:00:00:00:01 with RSSI -70 and no scan record. It
        // is handed straight to the first registered callback instead of coming from a real scan.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:01"), null, -70, 0);
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        await(() -> read(log).contains("BLE"));
        // Logging stops before the second location is reported. The check for exactly two lines
        // below proves the 2000 report never reaches the file.
        client.stopMeasurementLogging();
        client.reportUserLocation(2000, 48.86, 2.36, 0, 3);
        client.stopNaoClient();
        // Stopping the client must both drop the core's clients for the key and unregister the BLE
        // scan.
        await(() -> !core.hasServiceClients("survey-key") && scanner.getScanCallbacks().isEmpty());

        // The first line must hold 1000, LOC, then the other four reported values in argument
        // order. The second line must be a BLE line with the beacon's address and -70, after a
        // leading number that is only matched as digits.
        String[] lines = read(log).split("\n");
        assertEquals(2, lines.length);
        assertEquals("1000,LOC,48.85,2.35,1.5,3", lines[0]);
        assertTrue(lines[1], lines[1].matches("\\d+,BLE,C0:00:00:00:00:01,-70"));
        assertSame(logger, NaoServiceManager.getService().getNaoContext().getSensorsManager().getLoggerListener());
    }

    /**
     * This reads the whole file with the platform default charset. An I/O failure becomes an
     * AssertionError, so callers inside await lambdas need no checked exception.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void setSensorsEnabledStartsAndStopsTheOsLocationSensor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only the fourth flag is true, and the wait shows it alone makes a GPS listener appear.
        // Clearing all four flags must remove that listener again.
        client.setSensorsEnabled(false, false, false, true);
        await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        client.setSensorsEnabled(false, false, false, false);
        await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
