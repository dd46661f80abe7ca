package io.pellatro.mapwizesdk.map;

import c.b.b.u.a.a_2;

class CustomIconExpression {

    /**
     * Combines "custom_" + iconName and iconName, in that order. For example, "pin" gives
     * "custom_pin", then "pin".
     */
    static a_2 createIconExpression(String iconName) {
        return a_2.c(
                a_2.a("custom_" + iconName),
                a_2.a(iconName)
        );
    }
}
