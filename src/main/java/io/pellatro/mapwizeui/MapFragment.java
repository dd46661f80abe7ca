/*
 * Hosts the map view inside a fragment and wires it to the rest of the UI. newInstance passes the
 * map options through the arguments bundle, and onCreateView builds the PellatroView and the
 * buttons. Once the view reports a controller through onFeatureSelected, the fragment registers
 * its floor, venue and click listeners and hands the controller to the host. The public calls
 * selectPlace, showDirection and grantAccess use that controller, so onFeatureSelected must have
 * run before them. A selected place has its details fetched, and a PlaceDetailsFragment then opens
 * in the details container. The map view's lifecycle follows this fragment's own callbacks.
 */
package io.pellatro.mapwizeui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import app.config.PellatroConfiguration;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.api.IssueType;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails2;
import io.pellatro.mapwizesdk.api.ResultCallback;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.map.DirectionOptions;
import io.pellatro.mapwizesdk.map.MapController;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.PellatroView;
import io.pellatro.mapwizesdk.map.UserTrackingMode;

import java.util.List;

/**
 * The map screen: a PellatroView under a top bar with the menu button, a floor controller, a
 * follow-user button and the place details panel. The host activity implements
 * PlaceDetailsFragment.DetailsSettings; it gets the MapController once the map is ready.
 */
public class MapFragment extends Fragment implements PellatroView.FeatureSelectListener, PlaceDetailsFragment.DetailsListener {

    /**
     * Read back from the arguments in onCreate and passed to the PellatroView.
     */
    private MapOptions mapOptions;
    /**
     * Set only by newInstance and not kept in the arguments bundle. In a fragment the system
     * recreates it is null, and onFeatureSelected then leaves the camera alone.
     */
    private MapboxMapOptions mapboxMapOptions;
    /**
     * The host activity, cast in onAttach.
     */
    private PlaceDetailsFragment.DetailsSettings settings;
    private PellatroView pellatroView;
    /**
     * Null until onFeatureSelected runs on the main thread. Every method that uses it directly
     * needs it set.
     */
    private MapController mapController;

    private ConstraintLayout rootLayout;
    private FrameLayout topBar;
    private ImageButton followUserButton;
    private LinearLayout floorController;
    /**
     * A direction event waiting for a venue to be entered. showDirection sets it, and
     * runPendingDirectionEvent clears it after it runs.
     */
    private Runnable pendingDirectionEvent;

    public static MapFragment newInstance(MapOptions mapOptions, UISettings uiSettings) {
        // The same as the three-argument form, without Mapbox options.
        return newInstance(mapOptions, uiSettings, null);
    }

    public static MapFragment newInstance(MapOptions mapOptions, UISettings uiSettings, MapboxMapOptions mapboxMapOptions) {
        MapFragment fragment = new MapFragment();
        Bundle arguments = new Bundle();
        // mapOptions goes into the bundle so that onCreate can read it back. mapboxMapOptions is
        // held only in a field.
        arguments.putParcelable("mapOptions", mapOptions);
        fragment.setArguments(arguments);
        fragment.mapboxMapOptions = mapboxMapOptions;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement DetailsSettings.
        settings = (PlaceDetailsFragment.DetailsSettings) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments exist only for fragments made through newInstance. Any other construction
        // makes this line throw NullPointerException.
        mapOptions = getArguments().getParcelable("mapOptions");
        // MapActivity adds a new map fragment on every create, so one that the system restores
        // leaves, with the details panel that lost its place, before its views are made.
        if (savedInstanceState != null) {
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.pellatro_map_fragment, container, false);
        rootLayout = view.findViewById(R.id.pellatro_map_root);
        topBar = view.findViewById(R.id.pellatro_top_bar);
        followUserButton = view.findViewById(R.id.pellatro_follow_user_button);
        floorController = view.findViewById(R.id.pellatro_floor_controller);

        // The map view is built in code and added to the container, so its lifecycle is driven by
        // the forwarding callbacks below.
        pellatroView = new PellatroView(getContext(), PellatroConfiguration.getInstance(), mapOptions);
        ((FrameLayout) view.findViewById(R.id.pellatro_map_container)).addView(pellatroView);
        // The view's onCreate must come before the calls forwarded from onStart onwards.
        // savedInstanceState lets the view restore its own state.
        pellatroView.onCreate(savedInstanceState);
        // Through this listener, onFeatureSelected hears when the controller is ready.
        pellatroView.setFeatureSelectListener(this);

        view.findViewById(R.id.pellatro_menu_button).setOnClickListener(v -> settings.onMenuButtonClick());
        // Before the controller exists, or while no user location is known, the host is told
        // instead of the mode being switched.
        followUserButton.setOnClickListener(v -> {
            if (mapController == null || mapController.getUserLocationValue() == null) {
                settings.onFollowUserClickWithoutLocation();
            } else {
                mapController.setFollowUserMode(UserTrackingMode.FOLLOW_USER);
            }
        });
        return view;
    }

    /**
     * The controller may come from a network thread: everything here runs on the main thread.
     */
    @Override
    public void onFeatureSelected(MapController controller) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Stored first, so that the listeners below and the public methods can use it.
            mapController = controller;
            // Only a camera given through newInstance moves the map here.
            if (mapboxMapOptions != null && mapboxMapOptions.getCamera() != null) {
                controller.getMapboxMap().setCameraPosition(mapboxMapOptions.getCamera());
            }
            // Every change to the floor list rebuilds the floor buttons.
            controller.addOnFloorsChangeListener(this::showFloors);
            controller.addOnFloorChangeListener(new MapController.OnFloorChangeListener() {
                @Override
                public void onFloorWillChange(Floor floor) {
                }

                @Override
                public void onFloorChange(Floor floor) {
                    // Marks the floor the controller moved to, including changes that did not
                    // start from the floor buttons.
                    markFloor(floor);
                }

                @Override
                public void onFloorChangeError(Floor floor, Throwable throwable) {
                }
            });
            controller.addOnVenueEnterListener(new MapController.OnVenueEnterListener() {
                @Override
                public void onVenueWillEnter(Venue venue) {
                }

                @Override
                public void onVenueEnterError(Venue venue, Throwable throwable) {
                }

                @Override
                public void onVenueEnter(Venue venue) {
                    // A route shown before any venue was entered reports its event now. Because
                    // the field is cleared after running, later venue entries do nothing.
                    runPendingDirectionEvent();
                }
            });
            controller.addOnClickListener(event -> {
                // A click that hits no place does nothing, and a failed details fetch also does
                // nothing.
                if (event.getPlacePreview() != null) {
                    event.getPlacePreview().fetchDetails(new io.pellatro.mapwizesdk.map.ResultCallback<Place>() {
                        @Override
                        public void onSuccess(Place place) {
                            // The camera does not move, and the selection is reported on the
                            // MAP_CLICK channel.
                            selectPlace(place, false, UIEvents.Channel.MAP_CLICK);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }
                    });
                }
            });
            // The host gets the controller last, after every listener is in place.
            settings.onMapLoaded(controller);
        });
    }

    public ConstraintLayout getRootLayout() {
        // Exposed so the host can lay out its own views against the map's root, top bar and follow
        // button.
        return rootLayout;
    }

    public ImageButton getFollowUserButton() {
        return followUserButton;
    }

    public FrameLayout getTopBar() {
        return topBar;
    }

    /**
     * Selects the place and opens its details. centerOnPlace moves the camera to it (its venue was
     * just entered); otherwise the camera stays where it is.
     */
    public void selectPlace(Place place, boolean centerOnPlace) {
        // Public selections are reported as DEEP_LINK. Map clicks call the private overload
        // directly instead.
        selectPlace(place, centerOnPlace, UIEvents.Channel.DEEP_LINK);
    }

    /**
     * Shows the route. The listeners hear of it in the current venue; a route shown before any
     * venue is entered, as from a link at start, is told once its venue is entered.
     */
    public void showDirection(Direction direction, JsonConvertible from, JsonConvertible to, DirectionMode mode) {
        // Uses mapController without a check, so this can only run after onFeatureSelected.
        mapController.startRouteTo(direction, new DirectionOptions.Builder().build());
        // A newer call replaces any event that has not yet run, so only the last route is
        // reported. The lambda reads venue and universe when it runs, not when it is created.
        pendingDirectionEvent = () -> {
            for (UIEvents.Listener listener : UIEvents.Registry.get()) {
                // The mode is optional, and a null mode reports a null id.
                listener.onDirectionStarted(mapController.getVenue(), mapController.getUniverse(), from, to, mode != null ? mode.getId() : null, false);
            }
        };
        if (mapController.getVenue() != null) {
            runPendingDirectionEvent();
        }
    }

    private void runPendingDirectionEvent() {
        // Runs the event at most once for each showDirection call, because the field is cleared
        // right after it runs.
        if (pendingDirectionEvent != null) {
            pendingDirectionEvent.run();
            pendingDirectionEvent = null;
        }
    }

    /**
     * Grants the access key and refreshes the map; the callback may run off the main thread.
     */
    public void grantAccess(String accessKey, ResultCallback<Boolean> callback) {
        mapController.grantAccess(accessKey, callback);
    }

    private void selectPlace(Place place, boolean centerOnPlace, UIEvents.Channel channel) {
        // Selects the place on the map, centres on it if asked, tells the UIEvents listeners, and
        // then fetches the details. The panel opens only when the fetch succeeds.
        mapController.selectPlace(place);
        if (centerOnPlace) {
            mapController.centerOnPlace(place, 300);
        }
        for (UIEvents.Listener listener : UIEvents.Registry.get()) {
            listener.onPlaceSelected(place, mapController.getUniverse(), mapController.getUniverse(), channel, null);
        }
        // The language is read before the request, so the panel uses the language that was current
        // when the place was selected, even if it changes before the reply arrives.
        String language = mapController.getLanguage();
        ApiRegistry.getApi().getPlaceDetails(place.getId(), new ResultCallback<PlaceDetails2>() {
            @Override
            public void onSuccess(PlaceDetails2 details) {
                // The reply may arrive off the main thread, so the fragment transaction is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> showDetails(PlaceDetailsFragment.newInstance(place, details, language, settings, MapFragment.this)));
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
    }

    private void showDetails(PlaceDetailsFragment detailsFragment) {
        // The reply can arrive after the fragment has left its host, and asking for its child
        // manager then would throw, so the panel is skipped.
        if (isAdded()) {
            // replace removes the previous place's panel, so at most one panel is shown.
            getChildFragmentManager().beginTransaction().replace(R.id.pellatro_details_container, detailsFragment).commit();
        }
    }

    private void showFloors(List<Floor> floors) {
        // The old buttons are cleared first, so each call rebuilds the list from scratch.
        floorController.removeAllViews();
        // The host may hide the controller, and an empty or null list hides it too.
        boolean shown = floors != null && !floors.isEmpty() && settings.canShowFloorController(floors);
        floorController.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            return;
        }
        for (Floor floor : floors) {
            TextView floorView = new TextView(floorController.getContext());
            floorView.setText(floor.getName());
            // The tag holds the floor number so that markFloor can compare against it.
            floorView.setTag(floor.getNumber());
            floorView.setPadding(24, 16, 24, 16);
            // A tap only asks the controller to change floor. The highlight follows later, through
            // onFloorChange.
            floorView.setOnClickListener(v -> mapController.setFloor(floor.getNumber()));
            floorController.addView(floorView);
        }
        // Passing null makes markFloor ask the controller for its current floor.
        markFloor(null);
    }

    private void markFloor(Floor current) {
        // With no floor given, falls back to the controller's floor. If that is also null, no
        // button is selected.
        Double number = current != null ? current.getNumber() : mapController.getFloor();
        for (int i = 0; i < floorController.getChildCount(); i++) {
            View floorView = floorController.getChildAt(i);
            // number 2.0 selects only the button whose tag equals 2.0. Double.equals also needs
            // the tag to be a Double.
            floorView.setSelected(number != null && number.equals(floorView.getTag()));
            // 0 clears the background of the buttons that are not selected.
            floorView.setBackgroundResource(floorView.isSelected() ? R.drawable.pellatro_floor_controller_selected_floor : 0);
        }
    }

    @Override
    public void onReport(Place place, List<IssueType> issueTypes) {
    }

    @Override
    public void onInformation() {
        // Looks up the panel that is showing now, so the place reported is the one in that panel.
        PlaceDetailsFragment shown = (PlaceDetailsFragment) getChildFragmentManager().findFragmentById(R.id.pellatro_details_container);
        settings.onInformationClick(shown.getPlace());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each forwarded call comes after super on the way up (start, resume) and before super on
        // the way down (pause, stop, destroy).
        pellatroView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        pellatroView.onResume();
    }

    @Override
    public void onPause() {
        pellatroView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        pellatroView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The map view is destroyed with the fragment's view, which matches its creation in
        // onCreateView.
        pellatroView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        pellatroView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map view add its own state to the same bundle that onCreateView passes back to
        // it.
        pellatroView.onSaveInstanceState(outState);
    }
}
