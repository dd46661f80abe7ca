package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * An object that has translations and items.
 */

public interface PlaceListProvider {
    /**
     * Returns the translation for the given language.
     */
    Translation getTranslation(String alias);
    List<Universe> getItems();
}
