package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.StyleSheet;
import io.pellatro.mapwizesdk.api.Floor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tracks the venue's selected floor, level and id. floors must be non-empty before any getter that
 * falls back to the first floor.
 */
class FloorState {

    private Venue venue;
    private Map<String, List<Floor>> typesByFloor;
    private List<Universe> floors;
    private Universe selectedFloor;
    private Double selectedLevel;
    private Map<String, StyleSheet> styleSheets;
    private Map<String, List<DirectionMode>> routesByFloor;
    List<String> languages;
    private String selectedId;


    FloorState(Venue venue, List<Universe> floors, Map<String, List<Floor>> typesByFloor, Map<String, StyleSheet> styleSheets, Map<String, List<DirectionMode>> routesByFloor, List<String> languages) {
        this.venue = venue;
        this.floors = floors;
        this.typesByFloor = typesByFloor;
        this.styleSheets = styleSheets;
        this.routesByFloor = routesByFloor;
        this.languages = languages;
    }

    /**
     * Null when no style sheet has that id.
     */
    public StyleSheet getLayerStyle(String iconSheetId) {
        return styleSheets.get(iconSheetId);
    }

    /**
     * Empty list when no floor is selected. A floor with no entry in the map yields null.
     */
    List<DirectionMode> getDirectionModes() {
        if (selectedFloor == null) {
            return new ArrayList<>();
        }
        return routesByFloor.get(selectedFloor.getId());
    }

    List<Floor> getFloors() {
        // Goes through getUniverse, so this falls back to the first floor.
        return typesByFloor.get(getUniverse().getId());
    }

    public List<String> getIds() {
        return languages;
    }

    Venue getVenue() {
        return venue;
    }

    void setUniverses(List<Universe> floors) {
        this.floors = floors;
    }

    List<Universe> getUniverses() {
        return floors;
    }

    public void setDirectionModes(Map<String, List<DirectionMode>> routesByFloor) {
        this.routesByFloor = routesByFloor;
    }

    /**
     * Only ids found in the venue's tags are accepted. Otherwise nothing changes.
     */
    boolean setLanguage(String id) {
        if (PositionListUtils.containsString(id, venue.getTags())) {
            this.selectedId = id;
            return true;
        }
        return false;
    }

    String getLanguage() {
        // Lazily defaults to venue.getAddress() and keeps that value.
        if (this.selectedId == null) {
            this.selectedId = venue.getAddress();
        }
        return this.selectedId;
    }

    /**
     * Null clears the selection. A floor not in floors (matched by id) is refused, and false is
     * returned.
     */
    boolean selectUniverse(Universe floor) {
        if (floor == null) {
            selectedFloor = null;
            return true;
        }
        if (PositionListUtils.containsById(floor, floors)) {
            selectedFloor = floor;
            return true;
        }
        return false;
    }

    Universe getUniverse() {
        if (selectedFloor == null) {
            selectedFloor = floors.get(0);
        }
        // Swaps in the list's own element equal to the floor. If none is equal, indexOf gives -1
        // and get throws.
        if (selectedFloor.getName().length() == 0) {
            selectedFloor = floors.get(floors.indexOf(selectedFloor));
        }
        return selectedFloor;
    }

    void setFloorsByUniverse(Map<String, List<Floor>> typesByFloor) {
        this.typesByFloor = typesByFloor;
    }

    /**
     * Null clears the level and returns true. Otherwise this returns true only when the stored
     * level changes, so an unknown or already selected level gives false.
     */
    boolean selectFloor(Double selectedLevel) {
        if (selectedLevel == null) {
            this.selectedLevel = selectedLevel;
            return true;
        }
        if (PositionListUtils.containsValue(selectedLevel, getFloors())) {
            if (this.selectedLevel != null && this.selectedLevel.equals(selectedLevel)) {
                return false;
            }
            this.selectedLevel = selectedLevel;
            return true;
        }
        return false;
    }

    /**
     * Reads the selectedFloor field directly, so a floor must be selected, or getUniverse
     * called, first.
     */
    Floor getFloor() {
        if (selectedLevel == null) {
            // This local shadows the field and holds a level item, not a Universe. If several
            // items match the default floor, the last one wins.
            Floor selectedFloor = null;
            List<Floor> floorsForSelectedFloor = typesByFloor.get(this.selectedFloor.getId());
            if (floorsForSelectedFloor != null) {
                for (Floor floor : floorsForSelectedFloor) {
                    if (floor.getNumber().equals(venue.getDefaultFloor())) {
                        selectedFloor = floor;
                    }
                }
            }
            if (selectedFloor == null) {
                selectedFloor = PositionListUtils.findFirstNonNegativeFloor(typesByFloor.get(this.selectedFloor.getId()));
            }
            if (selectedFloor != null) {
                this.selectedLevel = selectedFloor.getNumber();
            }
        }

        List<Floor> itemsForSelectedFloor = typesByFloor.get(this.selectedFloor.getId());
        if (itemsForSelectedFloor == null) {
            // Fallback item at level 0.0 named "Default", used when the floor has no items or none
            // matches the level.
            return new Floor(0.0 ,"Default");
        }
        for (Floor item : itemsForSelectedFloor) {
            if (item.getNumber().equals(selectedLevel)) {
                return item;
            }
        }
        return new Floor(0.0 ,"Default");
    }
}
