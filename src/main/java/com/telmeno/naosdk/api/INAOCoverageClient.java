/*
 * Coverage callbacks. An enter names a uuid and an exit carries none. The client also accepts a
 * timeout in milliseconds for enter events.
 */
package com.telmeno.naosdk.api;

/**
 * Told when the device enters or leaves the beacon coverage.
 */
public abstract class INAOCoverageClient extends INAOServiceClient {

    public abstract void onBeaconCoverageEnter(String uuid);

    public abstract void onBeaconCoverageExit();

    public abstract void setEnterEventTimeout(int timeoutMillis);
}
