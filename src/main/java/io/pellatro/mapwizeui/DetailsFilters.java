package io.pellatro.mapwizeui;

import io.pellatro.mapwizesdk.api.PlaceListProvider;
import io.pellatro.mapwizeui.details.DetailsContent;

import java.util.List;

/**
 * Each check ignores its arguments: content passes through unchanged, no place may be reported,
 * and the floor controller may always show.
 */
public final class DetailsFilters {

    public static DetailsContent filterDetails(PlaceDetailsFragment.DetailsSettings settings, PlaceListProvider placeListProvider, DetailsContent content) {
        return content;
    }

    public static boolean canReport(PlaceDetailsFragment.DetailsSettings settings, PlaceListProvider placeListProvider) {
        return false;
    }

    public static boolean canShowFloorController(PlaceDetailsFragment.DetailsSettings settings, List floors) {
        return true;
    }

}
