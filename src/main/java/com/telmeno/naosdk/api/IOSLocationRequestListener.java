/*
 * Single callback: a location on success, otherwise a null fix together with a message.
 */
package com.telmeno.naosdk.api;

/**
 * Receives one OS location, or null and an error message.
 */
public interface IOSLocationRequestListener {
    void onLocationResponse(LocationFix fix, String errorMessage);
}
