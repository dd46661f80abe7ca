/*
 * Callback for sensor events and state changes, with optional no-op hooks for motion batches and
 * locations.
 */
package com.telmeno.models;

/**
 * Receives sensor events and, where it wants them, the samples themselves.
 */
public interface SensorUpdateListener {
    void onSensorEvent(SensorUpdate event);

    void onStateChanged(boolean enabled);

    /**
     * Defaults do nothing, so listeners override only the data they want.
     */
    default void onMemsSamples(MemsSampleBatch batch) {
    }

    default void setLocationAvailable(boolean available) {
    }

    default void onLocationSample(LocationSample sample) {
    }
}
