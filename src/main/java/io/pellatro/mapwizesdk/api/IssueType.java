/*
 * A type of issue that can be reported on a place, with its name and its texts per language.
 * getTranslation falls back to the first text when no language matches.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * A type of issue that can be reported on a place.
 */
public class IssueType {
    private String name;
    private List<Translation> translations;

    IssueType(String name, String code, List<Translation> translations) {
        this.name = name;
        this.translations = translations;
    }

    public String getName() {
        return name;
    }

    /**
     * First translation matching lang, else the first one. An empty list throws
     * IndexOutOfBoundsException.
     */
    public Translation getTranslation(String lang) {
        for (Translation translation: translations) {
            // The language must match exactly, case included. A translation whose language is null
            // throws NullPointerException here.
            if (translation.getLanguage().equals(lang)) {
                return translation;
            }
        }
        return translations.get(0);
    }
}
