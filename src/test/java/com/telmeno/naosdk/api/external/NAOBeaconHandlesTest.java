/*
 * Feeds synthetic BLE scan results to the beacon proximity and beacon reporting handles and checks
 * what their listeners receive, with beacons defined by the naocore test resources. Each test
 * grants permissions, starts a handle and waits until the shadow scanner holds a callback. It then
 * delivers scans and drains both the main looper and the BLE_Thread looper before asserting. The
 * shadow clock is advanced to cross the sensor's publish period.
 */
package com.telmeno.naosdk.api.external;

import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.SENSORS;
import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telmeno.naosdk.managers.NaoService;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Beacon proximity and reporting from BLE scan results, against the beacons of test/resources/naocore. */
@RunWith(RobolectricTestRunner.class)
// The BLE sensor's publish period is timed on the shadow clock only where Robolectric instruments it.
@Config(instrumentedPackages = "app.sensors")
public class NAOBeaconHandlesTest {

    /**
     * Copy-on-write, since listeners may be called from the sensor thread while await polls the
     * list on the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private ShadowBluetoothLeScanner scanner;

    private final NAOBeaconProximityListener proximity = new NAOBeaconProximityListener() {
        public void onProximityChange(String beaconName, double distance) {
            // Two decimals keep the expected string stable.
            events.add(beaconName + String.format(" %.2f", distance));
        }

        public void onError(NAOERRORCODE errorCode, String message) {
            events.add("error " + message);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        shadowOf(adapter).setEnabled(true);
        // Points the SDK at the bundled naocore resources, so beacon names come from those files;
        // tearDown resets it to null.
        NAOServicesConfig.setRootURL(NAOBeaconHandlesTest.class.getResource("/naocore").toString());
        // As on a device, a publish period has passed since time 0, so the first scan is published at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        // Stops the shared service and clears the root URL so neither leaks into the next test.
        NaoServiceManager.stopService();
        NAOServicesConfig.setRootURL(null);
    }

    private void startScanning(NAOServiceHandle<?> handle) throws InterruptedException {
        // Granted before start, since a denied permission makes start report an error instead of
        // scanning.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        handle.start();
        // Scan registration happens after start returns, so this waits for the callback to appear.
        await(() -> !scanner.getScanCallbacks().isEmpty());
    }

    private void stopScanning(NAOServiceHandle<?> handle) throws InterruptedException {
        handle.stop();
        // Waits for the callback to be removed so the scanner is idle before tearDown.
        await(() -> scanner.getScanCallbacks().isEmpty());
    }

    private void scan(String address, int rssi) {
        // No scan record and timestamp 0; only the device address and RSSI matter.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), null, rssi, 0);
        // Delivered to every registered callback, as for each matching scan.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A publication the scan started is done on the sensor's thread before the next scan comes.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("BLE_Thread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void nearestKnownBeaconAndItsDistanceComeFromTheScan() throws Exception {
        NAOBeaconProximityHandle handle = new NAOBeaconProximityHandle(app, NaoService.class, "key", proximity, SENSORS);
        startScanning(handle);

        // A known beacon's address; the listener gets hall with the distance the SDK derives from
        // -69, 3.16 to two decimals.
        scan("C0:00:00:00:00:02", -69);
        await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("hall 3.16"), events);
        stopScanning(handle);
    }

    @Test
    public void proximityWithoutBluetoothPermissionReportsError() throws Exception {
        // Only the BLE permissions are denied, and the listener receives the 'BLE is not
        // available' error.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        new NAOBeaconProximityHandle(app, NaoService.class, "key", proximity, SENSORS).start();
        await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error BLE is not available"), events);
    }

    @Test
    public void reportGivesTheMeanSignalOfEachKnownBeaconOfAScanPeriod() throws Exception {
        List<Map<String, Integer>> reports = new CopyOnWriteArrayList<>();
        NAOBeaconReportingHandle handle = new NAOBeaconReportingHandle(app, NaoService.class, "key",
                new NAOBeaconReportingListener() {
                    public void onBeaconReport(HashMap<String, Integer> rssiByBeacon) {
                        reports.add(rssiByBeacon);
                    }

                    public void onError(NAOERRORCODE errorCode, String message) {
                        events.add("error " + message);
                    }
                }, SENSORS);
        startScanning(handle);

        // An address that is not a known beacon; it never appears in a report.
        scan("D0:00:00:00:00:00", -50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // 300 ms later: entrance twice at -70 and -80, hall once at -60.
        scan("C0:00:00:00:00:01", -70);
        scan("C0:00:00:00:00:01", -80);
        scan("C0:00:00:00:00:02", -60);
        // 1100 ms more passes the publish period, so the next scan, again from the unknown device,
        // publishes the period's means.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        scan("D0:00:00:00:00:00", -50);
        await(() -> !reports.isEmpty());

        // Mean per beacon: entrance (-70 + -80) / 2 = -75, hall -60; the unknown device is left
        // out.
        assertEquals(Map.of("entrance", -75, "hall", -60), reports.get(0));
        // Exactly one report: the lone unknown-device scan gave no report.
        assertEquals(1, reports.size());
        stopScanning(handle);
    }
}
