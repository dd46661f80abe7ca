/*
 * Supplies the empty error handler that CompletionCallback's default onError calls, so any error
 * passed to it is dropped.
 */
package io.pellatro.mapwizesdk.map;

public final class NoOpCallbacks {

    public static void ignoreError(MapController.CompletionCallback completionCallback, Throwable t) {}
}
