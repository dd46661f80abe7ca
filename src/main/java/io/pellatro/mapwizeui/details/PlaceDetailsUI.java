/*
 * Groups the details panel's hook interfaces; the one shown lets code edit a DetailsContent before
 * display.
 */
package io.pellatro.mapwizeui.details;

/**
 * Hooks of the place details panel.
 */
public interface PlaceDetailsUI {

    /**
     * Changes the content before the panel shows it, and returns what is to be shown.
     */
    interface DetailsTransformer {
        /**
         * The type allows returning the same content, edited in place, or a different instance.
         */
        DetailsContent decorate(DetailsContent content);
    }
}
