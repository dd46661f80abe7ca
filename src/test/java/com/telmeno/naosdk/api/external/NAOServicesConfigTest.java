/*
 * Robolectric tests of NAOServicesConfig, whose settings are static and so outlive any one handle
 * or service. Each test builds a NAOBeaconProximityHandle bound to NaoService, because the checked
 * effects (database version, power mode, sensor errors, proxied sync) only show once that service
 * runs. The tests check three things: a root URL and sensor bypass set on a running service take
 * effect, an HTTP root URL is fetched through the configured proxy, and the calls that need the
 * services throw until a handle exists. tearDown clears the service, the root URL and the proxy so
 * that no test sees another's settings.
 */
package com.telmeno.naosdk.api.external;

import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.SENSORS;
import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoService;
import com.telmeno.naosdk.managers.NaoServiceManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NAOServicesConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks may arrive off the test thread while await reads the list, hence a
     * copy-on-write list.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Root URL, proxy and running service are static, so without this reset the next test
        // would start with this one's settings and service.
        NaoServiceManager.stopService();
        NAOServicesConfig.setRootURL(null);
        NaoContext.proxyConfig = null;
    }

    /**
     * Building the handle is what brings up the services: the last test only gets past
     * NAOException once this has been called, and the first reads getService() right after it.
     */
    private NAOBeaconProximityHandle proximityHandle() {
        return new NAOBeaconProximityHandle(app, NaoService.class, "key", new NAOBeaconProximityListener() {
            public void onProximityChange(String beaconName, double distance) {
            }

            public void onError(NAOERRORCODE errorCode, String message) {
                errors.add(message);
            }
        }, SENSORS);
    }

    @Test
    public void rootUrlAndSensorBypassReachTheRunningServices() throws Exception {
        // LOW is the power mode before any handle asks for another.
        assertEquals(TPOWERMODE.LOW, NAOServicesConfig.getPowerMode());
        // A root URL can be set and read back before any service runs.
        NAOServicesConfig.setRootURL("file:/nowhere");
        assertEquals("file:/nowhere", NAOServicesConfig.getRootURL());

        NAOBeaconProximityHandle handle = proximityHandle();
        String root = NAOServicesConfigTest.class.getResource("/naocore").toString();
        // Changing the root while the service runs makes the core load the sites found there;
        // "test-1" is the version held in the /naocore resources.
        NAOServicesConfig.setRootURL(root);
        assertEquals(root, NAOServicesConfig.getRootURL());
        assertEquals("test-1", NaoServiceManager.getService().getNaoContext().naoContextCore.getDatabaseVersions());

        // Permissions and the BLE feature are granted, so the "not available" error can only come
        // from the bypass set next.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        NAOServicesConfig.setSensorBypass("BLE", true);
        handle.start();
        handle.setPowerMode(TPOWERMODE.HIGH);
        // The error and the power-mode change both arrive asynchronously, so the wait covers both
        // before the error text is checked.
        await(() -> !errors.isEmpty() && NAOServicesConfig.getPowerMode() == TPOWERMODE.HIGH);
        assertEquals("BLE is not available", errors.get(0));
    }

    @Test
    public void siteDataOfAnHttpRootUrlComesThroughTheProxyWithItsCredentials() throws Exception {
        // The mock server plays the proxy and answers the one request with the naocore.json
        // resource, so a successful sync proves the data came through it.
        MockWebServer proxy = new MockWebServer();
        proxy.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(
                Paths.get(NAOServicesConfigTest.class.getResource("/naocore/naocore.json").toURI())))));
        proxy.start();
        try {
            // sites.example is never resolved; the request goes to the proxy set on the next line,
            // which sees the absolute URL in its request line.
            NAOServicesConfig.setRootURL("http://sites.example/data");
            NAOServicesConfig.setProxy("localhost", proxy.getPort(), "user", "secret");
            List<String> synced = new CopyOnWriteArrayList<>();
            proximityHandle().synchronizeData(new NAOSyncListener() {
                public void onSynchronizationSuccess() {
                    synced.add("synced");
                }

                public void onSynchronizationFailure(NAOERRORCODE errorCode, String message) {
                    synced.add(message);
                }
            });
            await(() -> !synced.isEmpty());

            assertEquals("synced", synced.get(0));
            RecordedRequest request = proxy.takeRequest();
            // The file fetched is the root URL with /naocore.json appended.
            assertEquals("GET http://sites.example/data/naocore.json HTTP/1.1", request.getRequestLine());
            // The user and password given to setProxy must reach the proxy as a Basic
            // Proxy-Authorization header.
            assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getHeader("Proxy-Authorization"));
            assertEquals("test-1", NaoServiceManager.getService().getNaoContext().naoContextCore.getDatabaseVersions());
        } finally {
            proxy.shutdown();
        }
    }

    @Test
    public void callsNeedingServicesThrowWithoutThemAndUnknownSensorIsRefused() {
        // With no service running, each of these calls throws NAOException, even one with a valid
        // sensor name.
        assertThrows(NAOException.class, NAOServicesConfig::startLoggingMeasurements);
        assertThrows(NAOException.class, NAOServicesConfig::stopLoggingMeasurements);
        assertThrows(NAOException.class, () -> NAOServicesConfig.uploadNAOLogInfo(null));
        assertThrows(NAOException.class, () -> NAOServicesConfig.setSensorBypass("BLE", true));
        proximityHandle();
        // Once the handle exists, the sensor name is checked, and a name other than the known ones
        // is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NAOServicesConfig.setSensorBypass("COMPASS", true));
    }
}
