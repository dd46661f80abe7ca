/*
 * Only one code exists, so every reported error uses GENERIC_ERROR.
 */
package com.telmeno.naosdk.api.external;

/**
 * Error codes handed to the listeners' onError.
 */
public enum NAOERRORCODE {
    GENERIC_ERROR
}
