/*
 * Callbacks for coverage and monitoring-region changes and raw scan results. Default methods fan a
 * single enter or exit into both callbacks.
 */
package com.telmeno.models;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Told when the device enters or leaves the beacon coverage and its monitoring region.
 */
public interface CoverageEventListener {
    void onEnterMonitoringRegion();

    void onExitMonitoringRegion();

    void onEnterCoverage();

    void onExitCoverage();

    void handleScanResult(ScanResult result);

    void setScanFilters(List<String> filters);

    /**
     * Coverage is always reported before the monitoring region, both on entry and on exit.
     */
    default void enterCoverageRegion() {
        onEnterCoverage();
        onEnterMonitoringRegion();
    }

    default void onEnter() {
        enterCoverageRegion();
    }

    default void exitCoverageRegion() {
        onExitCoverage();
        onExitMonitoringRegion();
    }

    default void onExit() {
        exitCoverageRegion();
    }
}
