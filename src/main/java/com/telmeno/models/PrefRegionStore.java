/*
 * Implements RegionStore over a private SharedPreferences file. Each region's state is stored
 * under "state:" plus its id and its last-seen time under "time:" plus its id, next to flat keys
 * for the inside and outside flags and the counts. Region queries scan all stored entries and
 * filter by prefix.
 */
package com.telmeno.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The beacon regions' states and last-seen times, kept in SharedPreferences.
 */
public class PrefRegionStore implements RegionTriggerController.RegionStore {

    static final String FILE = "naosdk_regions";
    /**
     * These prefixes separate per-region keys from the flat ones, so clearRegions can remove them
     * by prefix.
     */
    private static final String STATE = "state:";
    private static final String TIME = "time:";

    private final SharedPreferences prefs;

    public PrefRegionStore(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @Override
    public void setInside(boolean inside) {
        prefs.edit().putBoolean("inside", inside).apply();
    }

    @Override
    public boolean isInside() {
        return prefs.getBoolean("inside", false);
    }

    @Override
    public void setOutside(boolean outside) {
        prefs.edit().putBoolean("outside", outside).apply();
    }

    @Override
    public HashMap<String, Integer> getRegionStates() {
        HashMap<String, Integer> states = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith(STATE)) {
                // Values under "state:" are written only by setRegionState with putInt, so the
                // cast holds.
                states.put(e.getKey().substring(STATE.length()), (Integer) e.getValue());
            }
        }
        return states;
    }

    @Override
    public void setStoredCount(int count) {
        prefs.edit().putInt("exit_count", count).apply();
    }

    /** Regions in state 1 last seen more than windowMinutes before time. */
    @Override
    public Set<String> getRegionsInWindow(long windowMinutes, long time) {
        Set<String> ids = new HashSet<>();
        for (String id : getRegionsByState(1)) {
            // A region with no stored time uses time itself, giving 0, so it is never included.
            // Example: window 10 (600000 ms), stored 1000000, time 1700000 gives 700000 > 600000,
            // so it is included.
            if (time - prefs.getLong(TIME + id, time) > windowMinutes * 60000L) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public void setRegionState(String regionId, int state) {
        prefs.edit().putInt(STATE + regionId, state).apply();
    }

    @Override
    public void clearRegions() {
        SharedPreferences.Editor editor = prefs.edit();
        // All removals go into one editor and one apply. Flat keys such as "inside" and the counts
        // are kept.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(STATE) || key.startsWith(TIME)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    @Override
    public void setRegionTime(String regionId, long time) {
        prefs.edit().putLong(TIME + regionId, time).apply();
    }

    @Override
    public void setEnterCount(int count) {
        prefs.edit().putInt("enter_count", count).apply();
    }

    @Override
    public Set<String> getRegionsByState(int state) {
        Set<String> ids = new HashSet<>();
        for (Map.Entry<String, Integer> e : getRegionStates().entrySet()) {
            // The Integer is unboxed, so this compares values, not identities.
            if (e.getValue() == state) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** An exit was triggered and no enter since. */
    @Override
    public boolean hasExitState() {
        // Reads the flag written by setOutside.
        return prefs.getBoolean("outside", false);
    }

    @Override
    public int getWindowMinutes() {
        // -1 when never written.
        return prefs.getInt("window_minutes", -1);
    }

    @Override
    public int getExitCount() {
        return prefs.getInt("exit_count", -1);
    }
}
