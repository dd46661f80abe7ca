package io.pellatro.mapwizeui;

/**
 * The map fragment's UI settings, built with b_2. The app takes the defaults: every control shows.
 */
public class e2 {

    @Override
    public String toString() {
        return "UISettings{menuButtonHidden=false, followUserButtonHidden=false, floorControllerHidden=false}";
    }

    public static class b_2 {

        public e2 a() {
            return new e2();
        }
    }
}
