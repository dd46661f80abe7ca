package io.pellatro.mapwizeui;

import io.pellatro.mapwizesdk.api.PlaceListProvider;
import io.pellatro.mapwizeui.details.DetailsContent;

import java.util.List;

/**
 * Each check ignores its arguments: content passes through unchanged, nothing is restricted, and
 * every place list is allowed.
 */
public final class DetailsFilters {

    public static DetailsContent filterDetails(PlaceDetailsFragment.DetailsSettings settings, PlaceListProvider placeListProvider, DetailsContent content) {
        return content;
    }

    public static boolean isRestricted(PlaceDetailsFragment.DetailsSettings settings, PlaceListProvider placeListProvider) {
        return false;
    }

    public static boolean isAllowed(PlaceDetailsFragment.DetailsSettings settings, List places) {
        return true;
    }

}
