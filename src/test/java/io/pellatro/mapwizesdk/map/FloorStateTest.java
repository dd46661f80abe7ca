/*
 * Builds a FloorState from a parsed venue whose default floor is 0, two universes, and floor lists
 * keyed by universe id. It then checks where the state starts, which floor a universe without
 * floor 0 falls back to, and that floors and languages the venue lacks are refused. The select and
 * set methods return true only when the state actually changes, as the repeated selectFloor(1.0)
 * shows. setUp rebuilds everything before each test.
 */
package io.pellatro.mapwizesdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.PellatroJsonParser;
import io.pellatro.mapwizesdk.api.StyleSheet;
import io.pellatro.mapwizesdk.api.Universe;

@RunWith(RobolectricTestRunner.class)
public class FloorStateTest {

    private FloorState state;
    private Universe main;
    private Universe basement;

    @Before
    public void setUp() throws Exception {
        // Each universe is parsed with just an id and a name; the ids u1 and u2 are the keys of
        // the floor map below.
        main = PellatroJsonParser.parseUniverse(new JSONObject("{\"_id\":\"u1\",\"name\":\"Main\"}"));
        basement = PellatroJsonParser.parseUniverse(new JSONObject("{\"_id\":\"u2\",\"name\":\"Basement\"}"));
        Map<String, List<Floor>> floors = new HashMap<>();
        floors.put("u1", Arrays.asList(new Floor(0.0, "Ground"), new Floor(1.0, "First")));
        // u2 has no floor 0. Its only floor numbered above 0 is Roof (3.0), which the test below
        // expects in place of the first-listed B2.
        floors.put("u2", Arrays.asList(new Floor(-2.0, "B2"), new Floor(-1.0, "B1"), new Floor(3.0, "Roof")));
        // The venue supports en and fr and has default floor 0. The style-sheet and direction-mode
        // maps are empty, and the last argument is null.
        state = new FloorState(PellatroJsonParser.parseVenue(new JSONObject("{\"_id\":\"v\",\"name\":\"V\",\"alias\":\"v\","
                + "\"defaultLanguage\":\"en\",\"supportedLanguages\":[\"en\",\"fr\"],\"defaultFloor\":0}")),
                Arrays.asList(main, basement), floors, new HashMap<String, StyleSheet>(), new HashMap<String, List<DirectionMode>>(), null);
    }

    @Test
    public void startsOnTheFirstUniverseAtTheVenuesDefaultFloor() {
        assertEquals("u1", state.getUniverse().getId());
        assertEquals(Double.valueOf(0.0), state.getFloor().getNumber());
        assertEquals("en", state.getLanguage());
    }

    @Test
    public void aUniverseWithoutTheDefaultFloorStartsOnItsFirstFloorAboveGround() {
        assertTrue(state.selectUniverse(basement));
        assertEquals("Roof", state.getFloor().getName());
    }

    @Test
    public void floorsAndLanguagesOutsideTheVenueAreRefused() {
        // Floor 5.0 is in neither of u1's floors, so it returns false and the state stays on
        // Ground.
        assertFalse(state.selectFloor(5.0));
        assertTrue(state.selectFloor(1.0));
        // Selecting the floor already current returns false.
        assertFalse(state.selectFloor(1.0));
        assertEquals("First", state.getFloor().getName());
        // de is not among the venue's supported languages, so the language stays en.
        assertFalse(state.setLanguage("de"));
        assertTrue(state.setLanguage("fr"));
        assertEquals("fr", state.getLanguage());
    }
}
