package io.pellatro.mapwizesdk.api;

import java.util.List;
import java.util.Objects;

/**
 * This class represents a floor in the API
 */
public class Floor {

    private Double number;
    private String name;
    /**
     * Stays null when the two-argument constructor is used. toString and findTranslation treat
     * null as "no translations".
     */
    List<Title> translations = null;

    public Floor(Double number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Get the actual floor number
     * @return the number of the floor
     */
    public Double getNumber() {
        return number;
    }


    /**
     * Both sides must have a non-null number and name, or this throws. The getClass check means a
     * FloorDetails never equals a plain Floor that has the same number and name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Floor floor = (Floor) o;
        return number.equals(floor.number) &&
                name.equals(floor.name);
    }

    @Override
    public int hashCode() {
        // Matches equals: translations are not part of identity.
        return Objects.hash(number, name);
    }

    @Override
    public String toString() {
        if(translations != null){
            return "Floor{" +
                    "number=" + number +
                    ", name='" + name + '\'' +
                    ", translations=" + translations +
                    '}';
        } else {
            return "Floor{" +
                    "number=" + number +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Get the name of the floor
     * @return The name of the floor
     */
    public String getName() {
        return name;
    }

    /**
     * Get the [Title] of the floor for a given language
     * @param language the language of the translation
     * @return The [Title] of the floor, the first one if none matches the language, or null if there are no translations
     */
    public Title findTranslation(String language){
        if(translations == null || translations.isEmpty()){
            return null;
        }
        for(Title title: translations) {
            if (title.getLanguage().equals(language)) {
                return title;
            }
        }
        return translations.get(0);
    }


    public Floor(Double number, String name, List<Title> translations) {
        this.number = number;
        this.name = name;
        this.translations = translations;
    }

    /**
     * Check whether a floor has the given number
     * @param number the floor number
     * @param floor the floor
     * @return true if both are null, or if the floor's number equals the given number
     */
    public static boolean isSameFloor (Double number, Floor floor) {
        // A floor whose number is null never matches, even when the given number is also null. For
        // example, (null, Floor(null, "x")) gives false.
        return (number == null && floor == null)
                || (floor != null
                && floor.getNumber() != null
                && floor.getNumber().equals(number));
    }
    /**
     * Check whether a floor has the given number
     * @param floor the floor
     * @param number the floor number
     * @return true if both are null, or if the floor's number equals the given number
     */
    public static boolean isSameNumber (Floor floor, Double number) {
        // Same rule as isSameFloor with the arguments swapped; both always give the same
        // result.
        return (floor == null && number == null)
                || (floor != null
                && floor.getNumber() != null
                && floor.getNumber().equals(number));
    }
}
