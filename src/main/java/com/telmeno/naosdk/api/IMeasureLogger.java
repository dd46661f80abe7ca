/*
 * Logger contract for survey measurements, user locations and MEMS recording.
 */
package com.telmeno.naosdk.api;

/**
 * Records measurements for surveys.
 */
public interface IMeasureLogger {
    void onNewUserLoc(LocationFix location, int sourceType);

    void setMemsRecording(boolean recording);

    void startLoggingMeasurements(String logName, boolean append);

    void stopLoggingMeasurements();
}
