package io.pellatro.mapwizesdk.api;

import java.util.List;

public class Localization {
    private String name;
    private List<Translation> translations;

    Localization(String name, String code, List<Translation> translations) {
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
            if (translation.getLanguage().equals(lang)) {
                return translation;
            }
        }
        return translations.get(0);
    }
}
