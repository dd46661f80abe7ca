// Stand-in for com.mapbox.mapboxsdk.style.expressions.Expression of the Mapbox Maps SDK for Android
// (a renderer that is not rebuilt here). An expression is an operator with its arguments, as in the
// style specification. The stand-in also evaluates it against a feature at a zoom
// (evaluate, not an SDK member) so that layer and query filters select features.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Locale;

public class Expression {

    private final String operator;
    private final Expression[] arguments;
    private final Object literal;

    public Expression(String operator, Expression... arguments) {
        this(operator, arguments, null);
    }

    private Expression(String operator, Expression[] arguments, Object literal) {
        this.operator = operator;
        this.arguments = arguments;
        this.literal = literal;
    }

    public static class Stop {
        private final Expression value;
        private final Expression output;

        public Stop(Object value, Object output) {
            this.value = wrap(value);
            this.output = wrap(output);
        }
    }

    public static class Interpolator extends Expression {
        Interpolator(String operator, Expression... arguments) {
            super(operator, arguments);
        }
    }

    private static Expression wrap(Object value) {
        return value instanceof Expression ? (Expression) value : lit(value);
    }

    private static Expression lit(Object value) {
        return new Expression("literal", new Expression[0], value);
    }

    private static Expression[] withStops(Expression[] head, Stop[] stops, Expression tail) {
        Expression[] all = new Expression[head.length + 2 * stops.length + (tail == null ? 0 : 1)];
        System.arraycopy(head, 0, all, 0, head.length);
        for (int i = 0; i < stops.length; i++) {
            all[head.length + 2 * i] = stops[i].value;
            all[head.length + 2 * i + 1] = stops[i].output;
        }
        if (tail != null) {
            all[all.length - 1] = tail;
        }
        return all;
    }

    public static Expression literal(Number number) {
        return lit(number);
    }

    public static Expression literal(String string) {
        return lit(string);
    }

    public static Expression literal(Object[] array) {
        return lit(array);
    }

    /** The colour as its "rgba(r, g, b, a)" string. */
    public static Expression color(int color) {
        return lit(rgba(color));
    }

    public static String rgba(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xff, (color >> 8) & 0xff,
                color & 0xff, String.valueOf(((color >>> 24) & 0xff) / 255f));
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression geometryType() {
        return new Expression("geometry-type");
    }

    public static Expression coalesce(Expression... input) {
        return new Expression("coalesce", input);
    }

    public static Expression toBool(Expression input) {
        return new Expression("to-boolean", input);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", input);
    }

    /** Condition, output pairs followed by the fallback output. */
    public static Expression switchCase(Expression... input) {
        return new Expression("case", input);
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return new Expression("==", compareOne, literal(compareTwo));
    }

    public static Expression eq(Expression compareOne, boolean compareTwo) {
        return new Expression("==", compareOne, lit(compareTwo));
    }

    public static Expression neq(Expression compareOne, boolean compareTwo) {
        return new Expression("!=", compareOne, lit(compareTwo));
    }

    public static Expression gte(Expression compareOne, Expression compareTwo) {
        return new Expression(">=", compareOne, compareTwo);
    }

    public static Expression lt(Expression compareOne, Expression compareTwo) {
        return new Expression("<", compareOne, compareTwo);
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("match", withStops(new Expression[]{input}, stops, defaultOutput));
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("step", withStops(new Expression[]{input, defaultOutput}, stops, null));
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        return new Expression("interpolate", withStops(new Expression[]{interpolation, number}, stops, null));
    }

    /**
     * The value of this expression for the feature at the zoom (stand-in only). Only the operators
     * the code's filters use are known; any other gives null.
     */
    public Object evaluate(Feature feature, double zoom) {
        switch (operator) {
            case "literal":
                return literal;
            case "get":
                return value(feature.getProperty((String) arguments[0].literal));
            case "has":
                return feature.hasProperty((String) arguments[0].literal);
            case "zoom":
                return zoom;
            case "geometry-type":
                return feature.geometry() == null ? null : feature.geometry().type().replace("Multi", "");
            case "coalesce":
                for (Expression e : arguments) {
                    Object v = e.evaluate(feature, zoom);
                    if (v != null) {
                        return v;
                    }
                }
                return null;
            case "to-boolean":
                return truthy(arguments[0].evaluate(feature, zoom));
            case "all":
                for (Expression e : arguments) {
                    if (!truthy(e.evaluate(feature, zoom))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (Expression e : arguments) {
                    if (truthy(e.evaluate(feature, zoom))) {
                        return true;
                    }
                }
                return false;
            case "==":
                return same(arguments[0].evaluate(feature, zoom), arguments[1].evaluate(feature, zoom));
            case "!=":
                return !same(arguments[0].evaluate(feature, zoom), arguments[1].evaluate(feature, zoom));
            case ">=":
                return compare(arguments[0].evaluate(feature, zoom), arguments[1].evaluate(feature, zoom)) >= 0;
            case "<":
                return compare(arguments[0].evaluate(feature, zoom), arguments[1].evaluate(feature, zoom)) < 0;
            default:
                return null;
        }
    }

    private static Object value(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            // An array or object property comes back as its JSON text, so get never yields a list
            // here, while under the style spec get gives the array or object itself.
            return element.toString();
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        return p.isNumber() ? (Object) p.getAsDouble() : p.getAsString();
    }

    private static boolean truthy(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        return v instanceof String ? !((String) v).isEmpty() : v != null;
    }

    private static double number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return 0;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        // Anything but two strings is compared as numbers: a string parses or becomes NaN, a
        // boolean is 1 or 0, and anything else, null included, is 0. Double.compare puts NaN above
        // every number, so "abc" >= 3 holds and "abc" < 3 fails. The style spec does not compare
        // values of different types and raises an evaluation error instead.
        return Double.compare(number(a), number(b));
    }
}
