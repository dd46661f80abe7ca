/*
 * Holds the one NaoContext built in its package-private constructor, so each NaoService made by
 * NaoServiceManager brings a new core and sensors.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;

/**
 * The SDK's service: owns the NaoContext.
 */
public class NaoService {

    private final NaoContext naoContext;

    NaoService(Context appContext) {
        naoContext = new NaoContext(appContext);
    }

    public NaoContext getNaoContext() {
        return naoContext;
    }
}
