package com.telmeno.naosdk.api.external;

/**
 * One geofence of the geofencing service.
 */
public class NAOGeofenceData {
}
