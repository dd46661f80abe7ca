/*
 * An immutable on/off switch whose state is fixed at construction.
 */
package io.pellatro.mapwizesdk.api;

public class Flag {
    private boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
