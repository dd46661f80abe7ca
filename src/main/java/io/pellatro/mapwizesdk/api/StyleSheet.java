/*
 * Named, identified group of StyleClass entries, created only inside this package and read through
 * getSheetId and getStyleClasses.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * Represent a StyleSheet.
 * The style sheet is composed of a list of @{@link StyleClass}
 */
public class StyleSheet {

    private String sheetId;
    private String name;
    private List<StyleClass> styleClasses;

    StyleSheet(String sheetId, String name, List<StyleClass> styleClasses) {
        this.sheetId = sheetId;
        this.name = name;
        this.styleClasses = styleClasses;
    }

    public String getSheetId() {
        return sheetId;
    }

    @Override
    public String toString() {
        return "StyleSheet{" +
                "id='" + sheetId + '\'' +
                ", name='" + name + '\'' +
                ", styleClasses=" + styleClasses +
                '}';
    }

    /**
     * Returns the list passed to the constructor itself, so changes made through it show up in
     * this sheet and in toString.
     */
    public List<StyleClass> getStyleClasses() {
        return styleClasses;
    }

}
