/*
 * Holds a floor's long and short name in one language, together with the language code used to
 * pick it. It has no setters.
 */
package io.pellatro.mapwizesdk.api;

/**
 * Name of a floor in one language.
 */
public class Title {
    private String language;
    private String title;
    private String shortTitle;

    public Title(String language, String title, String shortTitle) {
        this.language = language;
        this.title = title;
        this.shortTitle = shortTitle;
    }

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }
}
