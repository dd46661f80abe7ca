/*
 * INAOServiceProvider calls setPowerMode and then start on its engine, and calls stop when it
 * stops.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.TPOWERMODE;

/**
 * The engine behind a service provider.
 */
public interface INAOService {
    void start();

    void stop();

    void setPowerMode(TPOWERMODE powerMode);
}
