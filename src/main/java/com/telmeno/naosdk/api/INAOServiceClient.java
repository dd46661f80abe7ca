/*
 * Root of the client classes. The provider's notifyError calls onError with a code and a message.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

/**
 * What every client of the core has: errors come back to it.
 */
public abstract class INAOServiceClient {
    public abstract void onError(NAOERRORCODE errorCode, String message);
}
