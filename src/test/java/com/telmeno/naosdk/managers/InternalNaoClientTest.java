package com.telmeno.naosdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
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
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.engine.core.NaoCore;

@RunWith(RobolectricTestRunner.class)
public class InternalNaoClientTest {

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
        client = new InternalNaoClient(app, NaoService.class, logger, new Handler(Looper.getMainLooper()), null);
    }

    @After
    public void tearDown() {
        NaoServiceManager.stopService();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void measurementLogRecordsTheLocationsReportedWhileLogging() throws Exception {
        NaoCore core = NaoServiceManager.getService().getNaoContext().naoContextCore;
        client.startNaoContext();
        client.configureLogging(logger, "survey-key", true, true);
        await(() -> core.isStarted() && core.hasServiceClients("survey-key"));
        client.startMeasurementLogging("survey", false);
        client.reportUserLocation(1000, 48.85, 2.35, 1.5, 3);
        client.stopMeasurementLogging();
        client.reportUserLocation(2000, 48.86, 2.36, 0, 3);
        client.stopNaoClient();
        await(() -> !core.hasServiceClients("survey-key"));

        File log = new File(app.getFilesDir(), "survey.csv");
        assertEquals("1000,48.85,2.35,1.5,3\n", new String(Files.readAllBytes(log.toPath())));
        assertSame(logger, NaoServiceManager.getService().getNaoContext().getSensorsManager().getLoggerListener());
    }

    @Test
    public void setSensorsEnabledStartsAndStopsTheOsLocationSensor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        client.setSensorsEnabled(false, false, false, true);
        await(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        client.setSensorsEnabled(false, false, false, false);
        await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
