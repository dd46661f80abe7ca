// Stand-in for the IndoorLocation library's selector provider, which is not served: it holds
// child providers, starts and stops them with itself, and hands on the best current location
// among theirs. A location younger than the validity wins over an older one; among locations of
// the same standing the more accurate wins, then the newer.
package io.indoorlocation.selectorprovider;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectorIndoorLocationProvider extends IndoorLocationProvider {

    private final long validityMs;
    private final Map<IndoorLocationProvider, IndoorLocationProviderListener> children = new LinkedHashMap<>();
    private final Map<IndoorLocationProvider, IndoorLocation> latest = new LinkedHashMap<>();
    private boolean started = false;

    public SelectorIndoorLocationProvider(long validityMs) {
        this.validityMs = validityMs;
    }

    public void addIndoorLocationProvider(final IndoorLocationProvider provider) {
        if (children.containsKey(provider)) {
            return;
        }
        IndoorLocationProviderListener listener = new IndoorLocationProviderListener() {
            @Override
            public void onLocationChanged(IndoorLocation location) {
                onChildLocation(provider, location);
            }

            @Override
            public void onFatalError(Error error) {
                dispatchOnProviderError(error);
            }
        };
        children.put(provider, listener);
        provider.addListener(listener);
    }

    /** Takes the provider out of the selection; the caller stops it. */
    public void removeIndoorLocationProvider(IndoorLocationProvider provider) {
        IndoorLocationProviderListener listener = children.remove(provider);
        if (listener != null) {
            provider.removeListener(listener);
        }
        latest.remove(provider);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /** Starts every child; each child ignores a start while it runs. */
    @Override
    public void start() {
        for (IndoorLocationProvider child : new ArrayList<>(children.keySet())) {
            child.start();
        }
        if (!started) {
            started = true;
            dispatchOnProviderStarted();
        }
    }

    @Override
    public void stop() {
        for (IndoorLocationProvider child : new ArrayList<>(children.keySet())) {
            child.stop();
        }
        if (started) {
            started = false;
            dispatchOnProviderStopped();
        }
    }

    private void onChildLocation(IndoorLocationProvider child, IndoorLocation location) {
        if (location == null) {
            return;
        }
        latest.put(child, location);
        long now = System.currentTimeMillis();
        List<IndoorLocation> candidates = new ArrayList<>(latest.values());
        for (IndoorLocation other : candidates) {
            if (other != location && isBetter(other, location, now)) {
                return;
            }
        }
        dispatchIndoorLocationChange(location);
    }

    private boolean isBetter(IndoorLocation a, IndoorLocation b, long now) {
        boolean aValid = now - a.getTime() <= validityMs;
        boolean bValid = now - b.getTime() <= validityMs;
        if (aValid != bValid) {
            return aValid;
        }
        float aAccuracy = a.hasAccuracy() ? a.getAccuracy() : Float.MAX_VALUE;
        float bAccuracy = b.hasAccuracy() ? b.getAccuracy() : Float.MAX_VALUE;
        if (aAccuracy != bAccuracy) {
            return aAccuracy < bAccuracy;
        }
        return a.getTime() > b.getTime();
    }
}
