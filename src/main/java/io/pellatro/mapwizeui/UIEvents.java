/*
 * Defines the UI's usage-event contract: a channel enum telling how a selection was made, a static
 * registry of listeners, and the listener interface that receives place, place-list and direction
 * events. Callers register a listener through Registry.register, which keeps at most one listener
 * per exact class. Only code in this package can read the registry through get() to call each
 * listener in turn.
 */
package io.pellatro.mapwizeui;

import io.pellatro.mapwizesdk.api.JsonConvertible;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceList;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The UI's usage events: the map fragment tells the registered listeners which place or place
 * list was selected, through which channel, and which direction was shown.
 */
public final class UIEvents {

    /**
     * How a selection was made. The value is what analytics records.
     */
    public enum Channel {
        MAP_CLICK(0),
        DEEP_LINK(1);

        /**
         * Fixed per constant: MAP_CLICK is 0 and DEEP_LINK is 1, so reordering the constants does
         * not change the recorded numbers as it would with ordinal().
         */
        public final int value;

        Channel(int value) {
            this.value = value;
        }
    }

    /**
     * Holds the registered listeners, each event going to every one. A listener replaces the one
     * of its own class registered before it, so a recreated screen's listener takes its place.
     */
    public static final class Registry {

        /**
         * A copy-on-write list, so iterating it while dispatching sees a stable snapshot even if
         * register runs at the same time; each register copies the array, which suits rare writes.
         */
        private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public static void register(Listener eventListener) {
            // Matches on the exact runtime class, not instanceof: a second instance of class A
            // drops the first, while an instance of a subclass of A stays alongside it.
            listeners.removeIf(listener -> listener.getClass() == eventListener.getClass());
            listeners.add(eventListener);
        }

        /**
         * Returns the live list itself, not a copy, so callers see later registrations; iterating
         * it is unaffected by concurrent register calls because of the copy-on-write list.
         */
        static List<Listener> get() {
            return listeners;
        }
    }

    public interface Listener {
        void onPlaceSelected(Place place, Universe universeFrom, Universe universeTo, Channel channel, String searchQuery);

        void onPlaceListSelected(PlaceList placeList, Universe universeFrom, Universe universeTo, Channel channel, String searchQuery);

        void onDirectionStarted(Venue venue, Universe universe, JsonConvertible from, JsonConvertible to, String modeId, boolean isNavigation);
    }
}
