/*
 * Static helpers that search floor, string and universe lists for the map code.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.Universe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PositionListUtils {
    // Returns the first floor with a non-negative number, or the first floor if there is none.
    static Floor findFirstNonNegativeFloor(List<Floor> list) {
        if (list == null) {
            return null;
        }
        // The copy is reversed and then read from its end, so the walk visits the original list
        // from its first element onward. Numbers [-2, -1, 0, 1] pass -2 and -1 and return 0, while
        // [-2, -1] runs out and returns -2. An empty list gives null.
        List<Floor> reversed = new ArrayList<Floor>(list);
        Collections.reverse(reversed);
        if (reversed.size() > 0) {
            Floor floor = reversed.get(reversed.size() - 1);
            int i = 2;
            while (floor.getNumber() < 0) {
                if (i > reversed.size()) {
                    return reversed.get(reversed.size() - 1);
                }
                floor = reversed.get(reversed.size() - i);
                i++;
            }
            return floor;
        }
        return null;
    }

    static boolean containsString(String string, List<String> items) {
        boolean retval = false;
        // Scans the whole list without stopping early and is true if any element equals the
        // string.
        for (String str : items) {
            if (string.equals(str)) {
                retval = true;
            }
        }
        return retval;
    }

    static boolean containsValue(Double needle, List<Floor> items) {
        if (needle == null) {
            return false;
        }
        for (Floor item : items) {
            // Values are compared with Double.equals, so 1.0 matches 1.0 but 0.0 does not match
            // -0.0.
            if (needle.equals(item.getNumber())) {
                return true;
            }
        }
        return false;
    }

    static boolean containsById(Universe universe, List<Universe> items) {
        for (Universe needle: items) {
            // Universes match by id only, not by reference.
            if (universe.getId().equals(needle.getId())) {
                return true;
            }
        }
        return false;
    }
}
