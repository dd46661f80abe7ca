/*
 * A plain container of three lists that the panel fills and a DetailsTransformer may edit in
 * place.
 */
package io.pellatro.mapwizeui.details;

import java.util.ArrayList;
import java.util.List;

/**
 * What the place details panel shows: its rows, its action buttons and its floating buttons. The
 * lists are mutable, so a transformer may sort them, add to them or remove from them.
 */
public class DetailsContent {

    /**
     * Each getter returns this same list object, not a copy, so edits through it change what the
     * panel shows; the lists start empty and, being final, are never replaced.
     */
    private final List<DetailRow> rows = new ArrayList<>();
    private final List<ActionButton> actionButtons = new ArrayList<>();
    private final List<FloatingButton> floatingButtons = new ArrayList<>();

    public List<DetailRow> getRows() {
        return rows;
    }

    public List<ActionButton> getActionButtons() {
        return actionButtons;
    }

    public List<FloatingButton> getFloatingButtons() {
        return floatingButtons;
    }
}
