package io.pellatro.mapwizesdk.map;

/**
 * Callbacks for a navigation's lifecycle: before start, start, position changes, stop and errors.
 */
public interface NavigationUpdateListener {
    void onNavigationError(Throwable error);
    default void onNavigationStopped() {
        NavigationUpdates.warnStopNotImplemented(this);
    }
    boolean onPositionChanged(Point3D position);
    void onNavigationStarted();
    void onNavigationWillStart();
}
