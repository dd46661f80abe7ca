package io.pellatro.mapwizeui;

/**
 * Which controls the map fragment shows. Built with b_2; every control shows by default.
 */
public class e2 {

    final boolean menuButtonHidden;
    final boolean followUserButtonHidden;
    final boolean floorControllerHidden;

    private e2(b_2 builder) {
        this.menuButtonHidden = builder.menuButtonHidden;
        this.followUserButtonHidden = builder.followUserButtonHidden;
        this.floorControllerHidden = builder.floorControllerHidden;
    }

    @Override
    public String toString() {
        return "UISettings{menuButtonHidden=" + menuButtonHidden + ", followUserButtonHidden=" + followUserButtonHidden + ", floorControllerHidden=" + floorControllerHidden + "}";
    }

    public static class b_2 {
        private boolean menuButtonHidden = false;
        private boolean followUserButtonHidden = false;
        private boolean floorControllerHidden = false;

        public e2 a() {
            return new e2(this);
        }
    }
}
