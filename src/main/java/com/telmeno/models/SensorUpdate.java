package com.telmeno.models;

/**
 * An event a sensor sends to its SensorUpdateListener.
 */
public class SensorUpdate {
}
