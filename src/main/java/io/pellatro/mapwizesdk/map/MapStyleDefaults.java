/*
 * Holds constant style values shared by map layers. customLayerId builds custom layer ids by
 * prefixing "custom_", so "abc" becomes "custom_abc".
 */
package io.pellatro.mapwizesdk.map;

public class MapStyleDefaults {

    public static final Float[] unitPair = {1f, -0f};
    public static final Float[] zeroPair = {0f, 0f};
    public static final Float[] textOffset = {10f, -10f};
    public static final Float textSize = 12f;
    public static final Float haloWidth = 1f;
    public static final String[] regularFonts = {"Open Sans Regular"};
    public static final String[] boldFonts = {"Open Sans Bold"};

    static String customLayerId(String layerId) {
        return "custom_" + layerId;
    }

}
