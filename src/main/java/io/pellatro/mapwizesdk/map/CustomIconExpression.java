/*
 * Builds an icon-name expression that uses a feature's "custom_"-prefixed property when it is
 * present and otherwise the plain one.
 */
package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.style.expressions.Expression;

class CustomIconExpression {

    static Expression createIconExpression(String iconName) {
        return Expression.coalesce(
                Expression.get("custom_" + iconName),
                Expression.get(iconName)
        );
    }
}
