package com.telmeno.naosdk.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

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
        ISensorObserver first = (type, data) -> { };
        ISensorObserver second = (type, data) -> { };

        assertSame(factory.create(TSENSORTYPE.LOCOS, first), factory.create(TSENSORTYPE.LOCOS, second));
        assertSame(factory.create(TSENSORTYPE.MEMS, first), factory.create(TSENSORTYPE.MEMS, second));
        assertNull(factory.create(TSENSORTYPE.BLE, first));
        assertNull(factory.getBleSensor());
    }

    @Test
    public void wakeLockWhileSensingNeedsBackgroundPermissionButNotOtherwise() {
        factory.requestWakelock(true);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        factory.requestWakelock(false);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        factory.releaseWakelock(true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        PrefHelper.put(app, "[logger]wake_up_notifier", "com.example.Notifier");
        factory.requestWakelock(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
