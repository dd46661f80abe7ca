/*
 * Derives shades of packed ARGB colours for drawing the map's layers.
 */
package io.pellatro.mapwizesdk.utils;

import android.graphics.Color;

/**
 * Colour helpers for the map's own layers.
 */
public final class ColorUtils {

    /**
     * The same colour at 70 % of its brightness, alpha kept: the edge drawn under a line of the
     * colour itself.
     */
    public static int darker(int color) {
        // Each channel is scaled and then truncated by the cast: red 200 becomes 140, and 101
        // becomes 70, since 70.7 is cut down.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.7f), (int) (Color.green(color) * 0.7f), (int) (Color.blue(color) * 0.7f));
    }
}
