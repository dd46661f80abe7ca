/*
 * INAOServiceProvider posts success, or failure with GENERIC_ERROR, on the main thread.
 */
package com.telmeno.naosdk.api.external;

/**
 * Told how a data synchronization ended.
 */
public interface NAOSyncListener {
    void onSynchronizationSuccess();

    void onSynchronizationFailure(NAOERRORCODE errorCode, String message);
}
