/*
 * Callbacks keyed by device address; discovery delivers characteristic UUIDs as a set, so
 * duplicates collapse, and failures carry only an integer status.
 */
package com.telmeno.naosdk.gatt;

import java.util.HashSet;

/**
 * Told of the GATT operations' outcomes.
 */
public interface INAOGattListener {
    void onConnected(String address);

    void onDisconnected(String address);

    void onServicesDiscovered(String address, HashSet<String> characteristicUuids);

    void onReadAttribute(String address, String charUuid, byte[] value);

    void onWriteAttribute(String address, String charUuid);

    void onGattError(String address, int status);
}
