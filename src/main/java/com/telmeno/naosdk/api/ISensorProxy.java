/*
 * Each sensor is started, stopped and given a HIGH or LOW mode.
 */
package com.telmeno.naosdk.api;

/**
 * A sensor as the positioning engine drives it.
 */
public interface ISensorProxy {
    void start();

    void stop();

    void setPowerMode(TSENSORPOWERMODE powerMode);
}
