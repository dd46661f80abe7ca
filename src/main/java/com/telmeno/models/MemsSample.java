/*
 * Value holder for one set of motion readings, with a copy constructor that duplicates every
 * array.
 */
package com.telmeno.models;

/**
 * One set of motion sensor values; accelerations in g, headings in degrees, timestamp in
 * wall-clock ms.
 */
public class MemsSample {

    /**
     * Only gyroscope is allocated up front; the other arrays stay null until assigned.
     */
    public float[] gyroscope = new float[3];
    public float[] accelerometer;
    public float[] gravity;
    public float[] acceleration;
    public float[] rotationVector;
    public float[] magneticField;
    public int magneticAccuracy;
    public float rotationHeading;
    public float magneticHeading;
    public long timestamp;

    public MemsSample() {
    }

    /**
     * Deep copy: the new sample shares no array with other.
     */
    public MemsSample(MemsSample other) {
        gyroscope = copy(other.gyroscope);
        accelerometer = copy(other.accelerometer);
        gravity = copy(other.gravity);
        acceleration = copy(other.acceleration);
        rotationVector = copy(other.rotationVector);
        magneticField = copy(other.magneticField);
        magneticAccuracy = other.magneticAccuracy;
        rotationHeading = other.rotationHeading;
        magneticHeading = other.magneticHeading;
        timestamp = other.timestamp;
    }

    private static float[] copy(float[] values) {
        // Null stays null, so missing sensors remain missing in the copy.
        return values == null ? null : values.clone();
    }
}
