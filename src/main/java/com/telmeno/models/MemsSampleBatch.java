/*
 * Collects MemsSample objects for one publication, with public flags saying which sensors
 * delivered data.
 */
package com.telmeno.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The motion samples of one publication and which sensors gave data.
 */
public class MemsSampleBatch {

    /**
     * Returned as-is by getData, so callers see and can change the live list.
     */
    private final List<MemsSample> samples = new ArrayList<>();
    /**
     * Public and also settable through the setters below; both paths write the same fields.
     */
    public boolean accelerometerAvailable;
    public boolean gravityAvailable;
    public boolean gyroscopeAvailable;
    public boolean rotationVectorAvailable;
    public boolean magneticFieldAvailable;

    public void addSample(MemsSample sample) {
        samples.add(sample);
    }

    public List<MemsSample> getData() {
        return samples;
    }

    public void setAccelerometerAvailable(boolean available) {
        accelerometerAvailable = available;
    }

    public void setGravityAvailable(boolean available) {
        gravityAvailable = available;
    }

    public void setGyroscopeAvailable(boolean available) {
        gyroscopeAvailable = available;
    }

    public void setRotationVectorAvailable(boolean available) {
        rotationVectorAvailable = available;
    }

    public void setMagneticFieldAvailable(boolean available) {
        magneticFieldAvailable = available;
    }
}
