/*
 * Robolectric tests of GattManager, with the GATT shadows playing the remote device. The manager
 * keeps at most one link per address and reports each step through INAOGattListener, which these
 * tests record as strings in order; await blocks until a given number of events has arrived. The
 * tests show the order the manager needs: connect, discover services, then read or write. They
 * also show that a disconnect or an error status closes the BluetoothGatt and forgets the address,
 * so later calls are refused.
 */
package com.telmeno.naosdk.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** GattManager against Robolectric's GATT shadows standing for the device. */
@RunWith(RobolectricTestRunner.class)
public class GattManagerTest {

    private static final String ADDRESS = "C0:00:00:00:00:09";
    private static final UUID SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One slot, so the anonymous listener can hand back the bytes it was given.
     */
    private final byte[][] read = new byte[1][];
    private GattManager manager;
    private BluetoothDevice device;

    private final INAOGattListener listener = new INAOGattListener() {
        public void onConnected(String address) {
            events.add("connected " + address);
        }

        public void onDisconnected(String address) {
            events.add("disconnected " + address);
        }

        public void onServicesDiscovered(String address, HashSet<String> characteristicUuids) {
            // Sorted so the discovered set compares in a fixed order.
            events.add("discovered " + new java.util.TreeSet<>(characteristicUuids));
        }

        public void onReadAttribute(String address, String charUuid, byte[] value) {
            read[0] = value;
            events.add("read " + charUuid);
        }

        public void onWriteAttribute(String address, String charUuid) {
            events.add("written " + charUuid);
        }

        public void onGattError(String address, int status) {
            events.add("error " + status);
        }
    };

    @Before
    public void setUp() {
        manager = new GattManager(RuntimeEnvironment.getApplication(), listener);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /**
     * Polls every 5 ms until count events have arrived, failing after 5 s with the events seen so
     * far.
     */
    private void await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < count) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Connects and lets the device accept the link. */
    private BluetoothGatt connect() throws InterruptedException {
        assertTrue(manager.connect(ADDRESS, false));
        // The shadow device keeps the BluetoothGatt the manager opened; this test only ever opens
        // one.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The link only counts as connected once the shadow reports the connection, which gives
        // the first event.
        shadowOf(gatt).notifyConnection(ADDRESS);
        await(1);
        return gatt;
    }

    @Test
    public void connectDiscoverReadWriteAndDisconnect() throws Exception {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The value the read should return.
        level.setValue(new byte[] {87});
        service.addCharacteristic(level);
        service.addCharacteristic(new BluetoothGattCharacteristic(NAME,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGatt gatt = connect();
        // The service is offered only after connecting, so discoverServices finds it.
        shadowOf(gatt).addDiscoverableService(service);

        assertTrue(manager.discoverServices(ADDRESS));
        await(2);
        // A characteristic the discovery did not find is refused.
        assertFalse(manager.read(ADDRESS, SERVICE.toString(), "00002a01-0000-1000-8000-00805f9b34fb"));
        assertTrue(manager.read(ADDRESS, SERVICE.toString(), LEVEL.toString()));
        await(3);
        assertTrue(manager.write(ADDRESS, SERVICE.toString(), NAME.toString(), "lobby".getBytes()));
        await(4);
        manager.disconnect(ADDRESS);
        await(5);

        // The listener reports characteristic UUIDs in upper case; sorted, NAME comes before
        // LEVEL.
        String level2 = LEVEL.toString().toUpperCase();
        String name2 = NAME.toString().toUpperCase();
        assertEquals(Arrays.asList("connected " + ADDRESS, "discovered " + Arrays.asList(name2, level2),
                "read " + level2, "written " + name2, "disconnected " + ADDRESS), events);
        assertArrayEquals(new byte[] {87}, read[0]);
        assertArrayEquals("lobby".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // Disconnecting closes the BluetoothGatt, and the address is then unknown to the manager.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(manager.discoverServices(ADDRESS));
    }

    @Test
    public void refusesSecondConnectAndUnknownLinksAndDropsLinkOnGattError() throws Exception {
        // An address that was never connected is refused.
        assertFalse(manager.discoverServices(ADDRESS));
        assertFalse(manager.read(ADDRESS, SERVICE.toString(), LEVEL.toString()));
        BluetoothGatt gatt = connect();
        // A second connect to a linked address is refused, leaving the first link in place.
        assertFalse(manager.connect(ADDRESS, false));
        // Before a service discovery, reads and writes are refused.
        assertFalse(manager.read(ADDRESS, SERVICE.toString(), LEVEL.toString()));
        assertFalse(manager.write(ADDRESS, SERVICE.toString(), NAME.toString(), new byte[] {1}));

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // A disconnect with a non-zero status is reported as an error with that status, right
        // after "connected", and the link is closed.
        shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        await(2);
        assertEquals("error 133", events.get(1));
        assertTrue(shadow.isClosed());
        assertFalse(manager.discoverServices(ADDRESS));
    }
}
