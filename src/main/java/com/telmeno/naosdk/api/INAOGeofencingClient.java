/*
 * Both callbacks receive the NAOGeofenceData of the geofence crossed. Errors arrive through
 * onError, inherited from INAOServiceClient.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOGeofenceData;

/**
 * Client of the geofencing engine: told when the user's location enters or leaves a geofence.
 */
public abstract class INAOGeofencingClient extends INAOServiceClient {
    public abstract void onEnterGeofence(NAOGeofenceData geofence);

    public abstract void onExitGeofence(NAOGeofenceData geofence);
}
