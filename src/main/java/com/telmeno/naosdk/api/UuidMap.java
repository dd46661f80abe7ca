/*
 * getOptions returns the live map, so callers read and write options in place. The map starts
 * empty.
 */
package com.telmeno.naosdk.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Beacon settings; its options hold the BLE duty cycle ("timeDown", "timeUp", in seconds).
 */
public class UuidMap {

    private final Map<String, String> options = new HashMap<>();

    public Map<String, String> getOptions() {
        return options;
    }
}
