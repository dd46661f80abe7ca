/*
 * Drives the BLE sensor through its power modes and records, step by step, whether a scan callback
 * is registered. HIGH mode scans at once; switching to LOW stops scanning until the wake-up alarm
 * fires. TimeDownReceiver then starts a cycle of 10 s scanning and 30 s pause, taken from the uuid
 * map's timeUp and timeDown options. The test finally checks that the receiver does not bring back
 * a stopped SDK service.
 */
package app.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.managers.NaoService;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorProxyFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleDutyCycleTest {

    private Application app;
    private BluetoothAdapter adapter;

    /**
     * Stops the static SDK service so the next test starts without one, even when an assertion
     * failed mid-test.
     */
    @After
    public void tearDown() {
        NaoServiceManager.stopService();
    }

    /** Runs what is due on the sensor's thread, then tells whether a BLE scan is on. */
    private boolean scanning() {
        // The sensor runs its scan start and stop on a looper thread named BLE_Thread, so idling
        // only the main looper would leave those messages pending; threads that have died are
        // skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("BLE_Thread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // Main looper last, for any work the sensor thread posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
        // A scan counts as on while the shadow scanner holds at least one scan callback.
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private boolean after(Duration duration) {
        // Moving the shadow clock makes delayed messages due by then runnable before the loopers
        // are idled.
        ShadowSystemClock.advanceBy(duration);
        return scanning();
    }

    @Test
    public void lowPowerAlternatesScanAndPauseFromTheWakeUpAlarm() {
        app = RuntimeEnvironment.getApplication();
        // BLE needs both permissions and the LE system feature, and the adapter must be enabled,
        // before the sensor can start a scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        NaoServiceManager.startService(app, NaoService.class);
        SensorProxyFactory sensors = NaoServiceManager.getService().getNaoContext().getSensorsManager();
        // The data callback ignores results; only the scan on/off state matters here.
        BleSensor ble = (BleSensor) sensors.create(TSENSORTYPE.BLE, (type, data) -> { });
        UuidMap cycle = new UuidMap();
        // Values in seconds, as the clock steps below show: 10 s scanning followed by 30 s pause.
        cycle.getOptions().put("timeDown", "30");
        cycle.getOptions().put("timeUp", "10");
        // Set on the manager that created the sensor, before the sensor is started.
        sensors.setUuidMap(cycle);
        List<Boolean> seen = new ArrayList<>();

        ble.start();
        ble.setPowerMode(TSENSORPOWERMODE.HIGH);
        // HIGH mode: scanning at once, so true.
        seen.add(scanning());
        ble.setPowerMode(TSENSORPOWERMODE.LOW);
        // LOW mode: the scan stops, so false.
        seen.add(scanning());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // LOW mode has scheduled a wake-up alarm; firing it by hand records its broadcast intent
        // on the shadow application instead of delivering it.
        ShadowAlarmManager.ScheduledAlarm wakeUp = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(wakeUp);
        Intent fired = shadowOf(app).getBroadcastIntents().get(0);
        // The alarm's target is checked before the receiver is invoked directly with the very
        // intent that was fired.
        assertEquals(TimeDownReceiver.class.getName(), fired.getComponent().getClassName());
        new TimeDownReceiver().onReceive(app, fired);
        seen.add(scanning());
        // Trace: on at t=0, off at t=10, still off at t=39, on again at t=40, so the scan lasts 10
        // s and the pause exactly 30 s.
        seen.add(after(Duration.ofSeconds(10)));
        seen.add(after(Duration.ofSeconds(29)));
        seen.add(after(Duration.ofSeconds(1)));
        // Order: HIGH on, LOW off, alarm on, end of the 10 s scan off, 29 s into the pause off,
        // pause over on.
        assertEquals(Arrays.asList(true, false, true, false, false, true), seen);

        // An alarm that fires once the SDK service is gone wakes nothing.
        NaoServiceManager.stopService();
        // Same intent after stopService: the receiver must not restart the service, so getService
        // stays null.
        new TimeDownReceiver().onReceive(app, fired);
        assertNull(NaoServiceManager.getService());
    }
}
