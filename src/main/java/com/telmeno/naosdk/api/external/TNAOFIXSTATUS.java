/*
 * Four states, delivered through onStatusChanged and onLocationStatusChanged.
 */
package com.telmeno.naosdk.api.external;

/**
 * Status of the location fixes.
 */
public enum TNAOFIXSTATUS {
    NAO_FIX_UNAVAILABLE, NAO_FIX_AVAILABLE, NAO_TEMPORARY_UNAVAILABLE, NAO_OUT_OF_SERVICE
}
