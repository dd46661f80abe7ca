// Stand-in for the IndoorLocation library's provider base class (io.indoorlocation.core), which
// is not served: keeps its listeners and the last location, and hands every event on to them.
// Subclasses start and stop the source of locations.
package io.indoorlocation.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class IndoorLocationProvider {

    private final List<IndoorLocationProviderListener> listeners = new CopyOnWriteArrayList<>();
    private IndoorLocation lastLocation;

    public void addListener(IndoorLocationProviderListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IndoorLocationProviderListener listener) {
        listeners.remove(listener);
    }

    /** The name each location of this provider carries as its provider. */
    public String getName() {
        return getClass().getName();
    }

    public IndoorLocation getLastLocation() {
        return lastLocation;
    }

    public abstract boolean isStarted();

    public abstract void start();

    public abstract void stop();

    public void dispatchIndoorLocationChange(IndoorLocation location) {
        lastLocation = location;
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    public void dispatchOnProviderStarted() {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderStarted();
        }
    }

    public void dispatchOnProviderStopped() {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderStopped();
        }
    }

    public void dispatchOnProviderError(Error error) {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onFatalError(error);
        }
    }
}
