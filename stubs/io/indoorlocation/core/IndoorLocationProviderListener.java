// Stand-in for the IndoorLocation library's provider listener (io.indoorlocation.core), which is
// not served: what a provider tells the ones listening to it.
package io.indoorlocation.core;

public interface IndoorLocationProviderListener {

    default void onProviderStarted() {
    }

    default void onProviderStopped() {
    }

    void onLocationChanged(IndoorLocation indoorLocation);

    void onFatalError(Error error);
}
