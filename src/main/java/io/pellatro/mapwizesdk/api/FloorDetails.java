/*
 * Holds a floor's number and name plus its own translation list, kept in a separate field from the
 * parent's translations, which stay null here. Equality and hashing come from Floor, so
 * translations never affect equals() or hashCode().
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

public class FloorDetails extends Floor {

    List<Title> floorTranslations;

    public FloorDetails(Double number, String name, List<Title> floorTranslations) {
        super(number, name);
        this.floorTranslations = floorTranslations;
    }

    /**
     * Unlike the parent version this has no null or empty check, so it needs a non-empty
     * floorTranslations list to return anything.
     */
    @Override
    public Title findTranslation(String language) {
        for(Title title : floorTranslations){
            if(title.getLanguage().equals(language)){
                return title;
            }
        }
        return floorTranslations.get(0);
    }

    @Override
    public String toString() {
        return "FloorDetails{" +
                "number=" + getNumber() +
                ", name='" + getName() + '\'' +
                ", translations=" + floorTranslations +
                '}';
    }

    public List<Title> getTranslations() {
        return floorTranslations;
    }
}
