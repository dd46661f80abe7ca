package io.pellatro.mapwizesdk.map;

/**
 * Callbacks for a navigation's lifecycle: start, position changes, stop, finish and errors.
 */
public interface NavigationUpdateListener {
    void onNavigationError(Throwable error);
    void onNavigationStopped();
    boolean onPositionChanged(Point3D position);
    void onNavigationStarted();
    void onNavigationFinished();
}
