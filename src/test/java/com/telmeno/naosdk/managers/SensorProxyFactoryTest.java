/*
 * Robolectric tests for SensorProxyFactory, which creates sensors by TSENSORTYPE from a Context
 * and requests and releases a wake lock. They check four things: create returns one shared sensor
 * per type whatever the observer, BLE is skipped without permission, OS location sensors from
 * separate factories start and stop independently, and a refused GPS request leaves no network
 * request behind. They also check when requestWakelock actually acquires a lock. Each factory gets
 * a ContextWrapper, so a test can override getSystemService. tearDown stops all sensors and
 * releases the wake lock through NaoServiceManager.
 */
package com.telmeno.naosdk.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telmeno.naosdk.api.external.NAOGeofencingHandleTest.await;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.ILocationManager;
import android.location.LocationListener;
import android.location.LocationManager;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import app.sensors.LocationSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorProxyFactoryTest {

    private Application app;
    private SensorProxyFactory factory;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        factory = new SensorProxyFactory(new ContextWrapper(app));
    }

    @After
    public void tearDown() {
        factory.stopAllSensors();
        NaoServiceManager.releaseWakeLock();
    }

    @Test
    public void createReusesOneSensorPerTypeAndSkipsBleWithoutPermission() {
        // The two observers are distinct. create must still hand back the same instance for a
        // type, whichever observer asks.
        ISensorObserver first = (type, data) -> { };
        ISensorObserver second = (type, data) -> { };

        assertSame(factory.create(TSENSORTYPE.LOCOS, first), factory.create(TSENSORTYPE.LOCOS, second));
        assertSame(factory.create(TSENSORTYPE.MEMS, first), factory.create(TSENSORTYPE.MEMS, second));
        // No Bluetooth permission was granted, so create returns null and the factory keeps no BLE
        // sensor.
        assertNull(factory.create(TSENSORTYPE.BLE, first));
        assertNull(factory.getBleSensor());
    }

    @Test
    public void eachOsLocationSensorStartsItselfAndAFailedGpsRequestLeavesNoNetworkRequest() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create starts the sensor. Stopping both sensors here puts each in a known stopped state
        // before only the first is restarted.
        LocationSensor first = (LocationSensor) factory.create(TSENSORTYPE.LOCOS, null);
        first.stop(); // returns once its worker runs
        SensorProxyFactory other = new SensorProxyFactory(new ContextWrapper(app));
        LocationSensor second = (LocationSensor) other.create(TSENSORTYPE.LOCOS, null);
        second.stop();
        first.start();
        await(first::isRunning);
        // Restarting the first sensor must leave the second stopped, since the second belongs to
        // another factory.
        assertFalse(second.isRunning());
        other.stopAllSensors();

        // A device whose GPS request is refused, while the network request goes through.
        LocationManager real = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AtomicBoolean gpsAsked = new AtomicBoolean();
        // The proxy answers every call with null. It exists only so a LocationManager subclass can
        // be constructed, and the overrides below forward the calls that matter to the shadowed
        // real manager.
        ILocationManager service = (ILocationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> null);
        LocationManager noGps = new LocationManager(app, service) {
            @Override
            public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
                // GPS requests are recorded and then refused with SecurityException. Requests for
                // any other provider go to the real manager.
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    gpsAsked.set(true);
                    throw new SecurityException("no fine location");
                }
                real.requestLocationUpdates(provider, minTime, minDistance, listener);
            }

            @Override
            public void removeUpdates(LocationListener listener) {
                real.removeUpdates(listener);
            }
        };
        // The refusing manager is returned only for LOCATION_SERVICE, so only the sensor built by
        // this factory sees it.
        SensorProxyFactory device = new SensorProxyFactory(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.LOCATION_SERVICE.equals(name) ? noGps : super.getSystemService(name);
            }
        });
        LocationSensor sensor = (LocationSensor) device.create(TSENSORTYPE.LOCOS, null);
        sensor.start();
        // After GPS is refused, the sensor must not be left registered on the network provider,
        // and it must not report running.
        await(() -> gpsAsked.get() && !shadowOf(real).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(sensor));
        assertFalse(sensor.isRunning());
        device.stopAllSensors();
    }

    @Test
    public void wakeLockWhileSensingNeedsBackgroundPermissionButNotOtherwise() {
        // With background sensing requested and no notifier preference stored, no wake lock is
        // created at all.
        factory.requestWakelock(true);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Without background sensing a lock is acquired and held. releaseWakelock(true) then lets
        // it go.
        factory.requestWakelock(false);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        factory.releaseWakelock(true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Once the wake-up notifier preference is stored, a background request acquires the lock
        // as well.
        PrefHelper.put(app, "[logger]wake_up_notifier", "com.example.Notifier");
        factory.requestWakelock(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
