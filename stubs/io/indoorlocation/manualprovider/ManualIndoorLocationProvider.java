// Stand-in for the IndoorLocation library's manual provider, which is not served: its location
// is set by hand and handed on to its listeners.
package io.indoorlocation.manualprovider;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;

public class ManualIndoorLocationProvider extends IndoorLocationProvider {

    private boolean started = false;

    public void setIndoorLocation(IndoorLocation location) {
        dispatchIndoorLocationChange(location);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        if (!started) {
            started = true;
            dispatchOnProviderStarted();
        }
    }

    @Override
    public void stop() {
        if (started) {
            started = false;
            dispatchOnProviderStopped();
        }
    }
}
