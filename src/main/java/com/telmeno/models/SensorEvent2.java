package com.telmeno.models;

/**
 * An event a sensor sends to its SensorEventListener2.
 */
public class SensorEvent2 {
}
