/*
 * Proximity service client told the name and distance of a new nearest beacon.
 */
package com.telmeno.naosdk.api;

/**
 * Client of the beacon proximity engine: told when another known beacon becomes the nearest.
 */
public abstract class INAOBeaconProximityClient extends INAOServiceClient {
    public abstract void onProximityChange(String beaconName, double distance);
}
