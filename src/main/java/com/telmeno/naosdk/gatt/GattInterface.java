/*
 * Declares GATT operations that subclasses implement for a device named by its address string,
 * with services and characteristics named by UUID strings and written values passed as raw bytes.
 */
package com.telmeno.naosdk.gatt;

/**
 * GATT operations on a BLE device, by its address.
 */
public abstract class GattInterface {

    public abstract void clearGatt();

    public abstract boolean connect(String address, boolean autoconnect);

    public abstract void disconnect(String address);

    public abstract boolean discoverServices(String address);

    public abstract boolean read(String address, String serviceUuid, String charUuid);

    public abstract boolean write(String address, String serviceUuid, String charUuid, byte[] value);
}
