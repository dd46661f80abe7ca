/*
 * Holds no configurable state: the Builder makes a plain instance, and toString reports every
 * control as shown.
 */
package io.pellatro.mapwizeui;

/**
 * The map fragment's UI settings, built with its Builder. The app takes the defaults: every
 * control shows.
 */
public class UISettings {

    @Override
    public String toString() {
        // A constant string, since the class has no fields to build it from.
        return "UISettings{menuButtonHidden=false, followUserButtonHidden=false, floorControllerHidden=false}";
    }

    public static class Builder {

        public UISettings build() {
            return new UISettings();
        }
    }
}
