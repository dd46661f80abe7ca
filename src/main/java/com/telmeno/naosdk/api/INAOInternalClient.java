/*
 * Lets the core ask which sensor types to monitor, and hands BLE advertisements back to the tool
 * as LoggerBeaconData lists.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * The logger tool's client of the core.
 */
public abstract class INAOInternalClient extends INAOServiceClient {

    public abstract ArrayList<TSENSORTYPE> getMonitoredSensors();

    public abstract void onBleListTranslated(ArrayList<LoggerBeaconData> list);
}
