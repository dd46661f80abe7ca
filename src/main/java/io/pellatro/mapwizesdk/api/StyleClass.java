/*
 * Style entry holding an id, a name, and fill and stroke settings, with no setters. Only code in
 * this package can create one, and the public getters expose the name, fill colour and opacity,
 * and stroke colour and opacity.
 */
package io.pellatro.mapwizesdk.api;

/**
 * Represent a style class.
 */
public class StyleClass {

    /**
     * uniqId and strokeWidth have no getter and can be seen only through toString.
     */
    private String uniqId;
    private String name;
    private float fillOpacity;
    private String fillColor;
    private float strokeOpacity;
    private float strokeWidth;
    private String strokeColor;

    StyleClass(String uniqId, String name, float fillOpacity, String fillColor, float strokeOpacity, float strokeWidth, String strokeColor) {
        this.uniqId = uniqId;
        this.name = name;
        this.fillOpacity = fillOpacity;
        this.fillColor = fillColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    public float getFillOpacity() {
        return fillOpacity;
    }

    public String getName() {
        return name;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    /**
     * Debug text listing every field, with string fields quoted as stored; a null string prints as
     * null.
     */
    @Override
    public String toString() {
        return "StyleClass{" +
                "uniqId='" + uniqId + '\'' +
                ", name='" + name + '\'' +
                ", fillOpacity=" + fillOpacity +
                ", fillColor='" + fillColor + '\'' +
                ", strokeOpacity=" + strokeOpacity +
                ", strokeWidth=" + strokeWidth +
                ", strokeColor='" + strokeColor + '\'' +
                '}';
    }

    public String getFillColor() {
        return fillColor;
    }

    public float getStrokeOpacity() {
        return strokeOpacity;
    }

}
