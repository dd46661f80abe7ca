/*
 * Four callbacks carry the engine's output: each LocationFix, each change of TNAOFIXSTATUS, and
 * site enter and exit by site id. Errors come through onError.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

/**
 * Receives the location engine's output.
 */
public abstract class INAOLocationClient extends INAOServiceClient {

    public abstract void onNewLocation(LocationFix location);

    public abstract void onStatusChanged(TNAOFIXSTATUS status);

    public abstract void onEnterSite(String siteId);

    public abstract void onExitSite(String siteId);
}
