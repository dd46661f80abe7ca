/*
 * Decides when a group of monitored regions counts as entered or left, based on per-region states
 * kept in a RegionStore. onRegionEnter marks a region entered and timestamps it. expireRegions
 * marks regions whose time fell within the store's window as expired. shouldTriggerEnter and
 * shouldTriggerExit then compare these states with a stored inside/outside flag. Both flip that
 * flag when they fire, so each fires once per transition, and onRegionExit clears everything for
 * the next cycle.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.os.Build;

import com.telmeno.helpers.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

// Region states: 1 marks an entered region, 2 an expired one.
public class RegionTriggerController {
    /**
     * The only state; all flags, counts and per-region data live in the store.
     */
    private final RegionStore store;
    private final String tag = RegionTriggerController.class.getSimpleName();

    /**
     * The persistence layer the controller relies on for region states, timestamps, counts and the
     * inside/outside flags.
     */
    public interface RegionStore {
        void setInside(boolean inside);

        boolean isInside();

        void setOutside(boolean outside);

        HashMap<String, Integer> getRegionStates();

        void setStoredCount(int count);

        Set<String> getRegionsInWindow(long windowMinutes, long time);

        void setRegionState(String regionId, int state);

        void clearRegions();

        void setRegionTime(String regionId, long time);

        void setEnterCount(int count);

        Set<String> getRegionsByState(int state);

        boolean hasExitState();

        int getWindowMinutes();

        int getExitCount();
    }

    public RegionTriggerController(RegionStore store) {
        this.store = store;
    }

    private void setInside(boolean isInside) {
        this.store.setInside(isInside);
    }

    private void setOutside(boolean isOutside) {
        this.store.setOutside(isOutside);
    }

    private boolean isInsideRegion() {
        return this.store.isInside();
    }

    /**
     * Returns the store's exit count, not the value passed to setStoredCount.
     */
    public int getStoredCount() {
        return this.store.getExitCount();
    }

    public void resetRegions() {
        this.store.clearRegions();
    }

    public void setStoredCount(int count) {
        this.store.setStoredCount(count);
    }

    /**
     * A stored window of -1 falls back to 30 minutes. Each region the store returns for that
     * window and the current time is set to state 2. For example, three matching ids give three
     * state writes and a result of true, while none gives false.
     */
    public boolean expireRegions() {
        int windowMinutes = store.getWindowMinutes();
        if (windowMinutes == -1) {
            windowMinutes = 30;
        }
        Set expirableIds = this.store.getRegionsInWindow(windowMinutes, System.currentTimeMillis());
        Iterator it = expirableIds.iterator();
        while (it.hasNext()) {
            this.store.setRegionState((String) it.next(), 2);
        }
        return expirableIds.size() > 0;
    }

    /**
     * The region's state is written before shouldTriggerEnter runs, so the new region is already
     * counted in its state-1 set.
     */
    public boolean onRegionEnter(String regionId, Long time) {
        this.store.setRegionState(regionId, 1);
        this.store.setRegionTime(regionId, time.longValue());
        return shouldTriggerEnter();
    }

    /**
     * Flips the flags to outside and then wipes all per-region data.
     */
    public void onRegionExit() {
        Log.alwaysWarn(this.tag, ">> triggExitRegion");

        setOutside(true);
        setInside(false);
        resetRegions();
    }

    public void setEnterCount(int count) {
        this.store.setEnterCount(count);
    }

    /**
     * Fires only when the flag says outside and exactly one region is in state 1. The first region
     * entered triggers it, but a second region entered while still outside (two in state 1) does
     * not. Firing sets the flag to inside, so later entries return false.
     */
    public boolean shouldTriggerEnter() {
        boolean triggerEnter = !isInsideRegion() && this.store.getRegionsByState(1).size() == 1;
        if (triggerEnter) {

            Log.restricted(this.tag,"shouldTriggEnterMonitoringRegion >> trigg Enter AREA");

            setInside(true);
            setOutside(false);
        }
        return triggerEnter;
    }

    public boolean isRegionBlocked() {
        return this.store.hasExitState();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean shouldTriggerExit() {
        HashMap<String, Integer> regionStates = this.store.getRegionStates();
        // Exit fires only when no region is in state 1, at least one is in state 2, and the store
        // has no exit state. For example, {A=2, B=2} fires, while {A=2, B=1} or an empty map does
        // not.
        boolean triggerExit = (regionStates.containsValue(1) || !regionStates.containsValue(2) || isRegionBlocked()) ? false : true;
        if (triggerExit) {

            Log.restricted(this.tag, "shouldTriggExitMonitoringRegion >> trigg Exit AREA");

            setOutside(true);
            setInside(false);
        }
        return triggerExit;
    }
}
