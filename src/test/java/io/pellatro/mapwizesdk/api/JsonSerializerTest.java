/*
 * Checks that a Place parsed from JSON, written out again with toJSONString() and parsed a second
 * time, keeps its style's marker URL and fill colour and its floor.
 */
package io.pellatro.mapwizesdk.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSerializerTest {

    @Test
    public void aPlaceWrittenAsJsonReadsBackWithItsMarkerUrl() throws Exception {
        Place place = PellatroJsonParser.parsePlace("{\"_id\":\"p1\",\"venueId\":\"v1\",\"name\":\"Cafe\",\"alias\":\"cafe\",\"floor\":1,\"universes\":[],\"translations\":[],\"cache\":{\"30\":\"data:image/png;base64,AAAA\"},"
                + "\"style\":{\"markerUrl\":\"http://127.0.0.1/icons/cafe.png\",\"fillColor\":\"#00ff00\"}}");
        Place back = PellatroJsonParser.parsePlace(place.toJSONString());
        // Place's labels: getPhone() holds the marker URL, getWebsite() the fill colour.
        assertEquals("http://127.0.0.1/icons/cafe.png", back.getPhone());
        assertEquals("#00ff00", back.getWebsite());
        // The JSON floor value 1 comes back through getAccuracy() as 1.0 after the round trip.
        assertEquals(1.0, back.getAccuracy(), 0);
    }
}
