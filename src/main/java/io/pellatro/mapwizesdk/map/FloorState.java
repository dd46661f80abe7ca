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
 * Tracks the venue's selected universe, floor and language. universes must be non-empty before any
 * getter that falls back to the first universe.
 */
class FloorState {

    private Venue venue;
    private Map<String, List<Floor>> floorsByUniverse;
    private List<Universe> universes;
    private Universe selectedUniverse;
    private Double selectedFloorNumber;
    private Map<String, StyleSheet> styleSheets;
    private Map<String, List<DirectionMode>> directionModesByUniverse;
    List<String> ids;
    private String selectedLanguage;


    FloorState(Venue venue, List<Universe> universes, Map<String, List<Floor>> floorsByUniverse, Map<String, StyleSheet> styleSheets, Map<String, List<DirectionMode>> directionModesByUniverse, List<String> ids) {
        this.venue = venue;
        this.universes = universes;
        this.floorsByUniverse = floorsByUniverse;
        this.styleSheets = styleSheets;
        this.directionModesByUniverse = directionModesByUniverse;
        this.ids = ids;
    }

    /**
     * Null when no style sheet has that id.
     */
    public StyleSheet getLayerStyle(String iconSheetId) {
        return styleSheets.get(iconSheetId);
    }

    /**
     * Empty list when no universe is selected. A universe with no entry in the map yields null.
     */
    List<DirectionMode> getDirectionModes() {
        if (selectedUniverse == null) {
            return new ArrayList<>();
        }
        return directionModesByUniverse.get(selectedUniverse.getId());
    }

    List<Floor> getFloors() {
        // Goes through getUniverse, so this falls back to the first universe.
        return floorsByUniverse.get(getUniverse().getId());
    }

    public List<String> getIds() {
        return ids;
    }

    Venue getVenue() {
        return venue;
    }

    void setUniverses(List<Universe> universes) {
        this.universes = universes;
    }

    List<Universe> getUniverses() {
        return universes;
    }

    public void setDirectionModes(Map<String, List<DirectionMode>> directionModesByUniverse) {
        this.directionModesByUniverse = directionModesByUniverse;
    }

    /**
     * Only languages found in the venue's tags are accepted. Otherwise nothing changes.
     */
    boolean setLanguage(String language) {
        if (PositionListUtils.containsString(language, venue.getSupportedLanguages())) {
            this.selectedLanguage = language;
            return true;
        }
        return false;
    }

    String getLanguage() {
        // Lazily defaults to venue.getDefaultLanguage() and keeps that value.
        if (this.selectedLanguage == null) {
            this.selectedLanguage = venue.getDefaultLanguage();
        }
        return this.selectedLanguage;
    }

    /**
     * Null clears the selection. A universe not in universes (matched by id) is refused, and false is
     * returned.
     */
    boolean selectUniverse(Universe universe) {
        if (universe == null) {
            selectedUniverse = null;
            return true;
        }
        if (PositionListUtils.containsById(universe, universes)) {
            selectedUniverse = universe;
            return true;
        }
        return false;
    }

    Universe getUniverse() {
        if (selectedUniverse == null) {
            selectedUniverse = universes.get(0);
        }
        // Swaps in the list's own element equal to the universe. If none is equal, indexOf gives -1
        // and get throws.
        if (selectedUniverse.getName().length() == 0) {
            selectedUniverse = universes.get(universes.indexOf(selectedUniverse));
        }
        return selectedUniverse;
    }

    void setFloorsByUniverse(Map<String, List<Floor>> floorsByUniverse) {
        this.floorsByUniverse = floorsByUniverse;
    }

    /**
     * Null clears the level and returns true. Otherwise this returns true only when the stored
     * level changes, so an unknown or already selected level gives false.
     */
    boolean selectFloor(Double floorNumber) {
        if (floorNumber == null) {
            this.selectedFloorNumber = floorNumber;
            return true;
        }
        if (PositionListUtils.containsValue(floorNumber, getFloors())) {
            if (this.selectedFloorNumber != null && this.selectedFloorNumber.equals(floorNumber)) {
                return false;
            }
            this.selectedFloorNumber = floorNumber;
            return true;
        }
        return false;
    }

    /**
     * Reads the selectedUniverse field directly, so a universe must be selected, or getUniverse
     * called, first.
     */
    Floor getFloor() {
        if (selectedFloorNumber == null) {
            // If several floors match the default floor, the last one wins.
            Floor selectedFloor = null;
            List<Floor> floorsForUniverse = floorsByUniverse.get(this.selectedUniverse.getId());
            if (floorsForUniverse != null) {
                for (Floor floor : floorsForUniverse) {
                    if (floor.getNumber().equals(venue.getDefaultFloor())) {
                        selectedFloor = floor;
                    }
                }
            }
            if (selectedFloor == null) {
                selectedFloor = PositionListUtils.findFirstNonNegativeFloor(floorsByUniverse.get(this.selectedUniverse.getId()));
            }
            if (selectedFloor != null) {
                this.selectedFloorNumber = selectedFloor.getNumber();
            }
        }

        List<Floor> floorsForUniverse = floorsByUniverse.get(this.selectedUniverse.getId());
        if (floorsForUniverse == null) {
            // Fallback floor 0.0 named "Default", used when the universe has no floors or none
            // matches the floor number.
            return new Floor(0.0 ,"Default");
        }
        for (Floor item : floorsForUniverse) {
            if (item.getNumber().equals(selectedFloorNumber)) {
                return item;
            }
        }
        return new Floor(0.0 ,"Default");
    }
}
