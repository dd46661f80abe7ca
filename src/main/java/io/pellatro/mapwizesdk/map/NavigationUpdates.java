/*
 * Logs a fixed warning when a listener keeps the interface's default onNavigationStopped.
 */
package io.pellatro.mapwizesdk.map;

import android.util.Log;

public final class NavigationUpdates {
    public static void warnStopNotImplemented(NavigationUpdateListener navigationUpdateListener) {
        Log.w("OnNavigationUpdate", "Please implement the navigationDidStop on the OnNavigationUpdateListener");
    }
}
