/*
 * Builds the details panel for one place from the details fetched for it. onCreateView seeds a
 * DetailsContent with default rows and buttons and hands it to PlaceDetailsDecorator. Whatever
 * comes back is then added to the floating, action and row containers, in that order. The host's
 * DetailsSettings and the map fragment's DetailsListener arrive through newInstance. callPhone and
 * openWebsite start the system dialler and the browser.
 */
package io.pellatro.mapwizeui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.IssueType;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails2;
import io.pellatro.mapwizesdk.api.PlaceListProvider;
import io.pellatro.mapwizesdk.api.Translation;
import io.pellatro.mapwizesdk.map.MapController;
import io.pellatro.mapwizeui.details.ActionButton;
import io.pellatro.mapwizeui.details.DetailRow;
import io.pellatro.mapwizeui.details.DetailsContent;
import io.pellatro.mapwizeui.details.FloatingButton;

import java.util.List;

/**
 * The panel under the map that shows a selected place: its title, its rows (floor, phone,
 * website), its action buttons (call, website) and floating buttons, after PlaceDetailsDecorator
 * and the host's DetailsSettings have had their say.
 */
public class PlaceDetailsFragment extends Fragment {

    /**
     * What the host activity decides and hears from the map fragment and this panel.
     */
    public interface DetailsSettings {
        /** The map is ready; its controller is handed over. */
        void onMapLoaded(MapController mapController);

        /**
         * Called when the top bar's menu button is tapped.
         */
        void onMenuButtonClick();

        /** The follow-user button was pressed while no user location is known. */
        void onFollowUserClickWithoutLocation();

        boolean canShowInformation(PlaceListProvider place);

        /**
         * MapFragment passes it the place of the panel that is showing.
         */
        void onInformationClick(PlaceListProvider place);

        DetailsContent filterDetails(PlaceListProvider place, DetailsContent content);

        boolean canReport(PlaceListProvider place);

        /**
         * Asked each time the floor list changes. False hides the floor controller.
         */
        boolean canShowFloorController(List<Floor> floors);
    }

    /**
     * Implemented by MapFragment, which passes itself to newInstance.
     */
    public interface DetailsListener {
        void onReport(Place place, List<IssueType> issueTypes);

        /**
         * MapFragment answers by handing the shown panel's place to the host.
         */
        void onInformation();
    }

    /**
     * These fields are set only through newInstance and are not saved in the arguments, so a panel
     * the system recreates has none of them.
     */
    DetailsSettings filters;
    DetailsListener listener;
    private Place place;
    private PlaceDetails2 details;
    private String language;

    static PlaceDetailsFragment newInstance(Place place, PlaceDetails2 details, String language, DetailsSettings filters, DetailsListener listener) {
        PlaceDetailsFragment fragment = new PlaceDetailsFragment();
        fragment.place = place;
        fragment.details = details;
        fragment.language = language;
        fragment.filters = filters;
        fragment.listener = listener;
        return fragment;
    }

    Place getPlace() {
        return place;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pellatro_place_details, container, false);
        // language is the map language captured when the place was selected.
        Translation translation = place.getTranslation(language);
        ((TextView) view.findViewById(R.id.pellatro_details_title)).setText(translation.getTitle());
        ((TextView) view.findViewById(R.id.pellatro_details_subtitle)).setText(translation.getSubtitle());

        DetailsContent content = new DetailsContent();
        // The floor row appears only when the details name a floor.
        if (details.getFloor() != null) {
            content.getRows().add(new DetailRow(getContext(), details.getFloor().getName(), PellatroUiDrawableIds.pellatro_details_ic_floor, false, 1, null));
        }
        // The phone and website rows are always seeded, whatever their values. Only what decorate
        // returns is shown.
        content.getRows().add(new DetailRow(getContext(), details.getPhone(), PellatroUiDrawableIds.pellatro_details_ic_phone, true, 2, null));
        content.getRows().add(new DetailRow(getContext(), details.getWebsite(), PellatroUiDrawableIds.pellatro_details_ic_globe, true, 3, null));
        // The button labels are fixed English text.
        content.getActionButtons().add(new ActionButton(getContext(), "Call", PellatroUiDrawableIds.pellatro_details_ic_phone, false, 1, null));
        content.getActionButtons().add(new ActionButton(getContext(), "Website", PellatroUiDrawableIds.pellatro_details_ic_globe, false, 2, null));
        content.getFloatingButtons().add(new FloatingButton(getContext(), PellatroUiDrawableIds.pellatro_details_ic_phone, 1));
        // The seeded content is replaced by the decorator's result, and only that result is shown.
        content = new PlaceDetailsDecorator(this, details, place).decorate(content);

        LinearLayout floating = view.findViewById(R.id.pellatro_details_floating_buttons);
        for (FloatingButton button : content.getFloatingButtons()) {
            // Each button is itself a view, so it is added directly.
            floating.addView(button);
        }
        LinearLayout actions = view.findViewById(R.id.pellatro_details_actions);
        for (ActionButton button : content.getActionButtons()) {
            actions.addView(button);
        }
        LinearLayout rows = view.findViewById(R.id.pellatro_details_rows);
        for (DetailRow row : content.getRows()) {
            rows.addView(row);
        }
        return view;
    }

    void callPhone(String phone) {
        // ACTION_DIAL opens the dialler with the number filled in but does not place the call, so
        // no call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    void openWebsite(String website) {
        // If no app handles the parsed URI, startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
    }
}
