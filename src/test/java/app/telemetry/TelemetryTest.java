/*
 * Checks against a local stub server that a tracked event is first stored in the telemetry
 * database, then posted as JSON on flush and removed afterwards. It also checks that a malformed
 * stored row neither stalls a flush nor keeps later events from being sent.
 */
package app.telemetry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.PellatroConfiguration;
import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    @Test
    public void trackedEventsAreStoredThenPostedAndCleared() throws Exception {
        ApiStubServer server = new ApiStubServer();
        // Port taken from the stubserver.port system property.
        server.start(Integer.getInteger("stubserver.port"));
        try {
            Telemetry telemetry = Telemetry.start(PellatroConfiguration.getInstance(), "telemetry-test");
            TelemetryDatabase database = TelemetryDatabase.getInstance(RuntimeEnvironment.getApplication());
            telemetry.track(new VenueViewStartEvent("venue1"));
            // Tracking writes the event to the database; nothing is sent until flush.
            assertFalse(database.getEvents().isEmpty());

            telemetry.flush();

            boolean posted = false;
            for (String event : server.getTelemetryEvents()) {
                JSONObject json = new JSONObject(event);
                // The OR accumulates over all posted events, so only one needs the right name,
                // venue and a non-empty uuid.
                posted |= json.getString("eventName").equals("venue_view_start")
                        && json.getString("venueId").equals("venue1") && !json.getString("uuid").isEmpty();
            }
            assertTrue(posted);
            assertTrue(database.getEvents().isEmpty());

            // A stored row that is not JSON fails the send at once and no longer holds back the
            // events tracked after it.
            database.getWritableDatabase().execSQL("insert into events (event) values ('not json')");
            telemetry.track(new VenueViewStartEvent("venue2"));
            long began = System.currentTimeMillis();
            telemetry.flush();
            // The 4 s bound checks that the bad row fails the send at once instead of waiting on a
            // retry or timeout.
            assertTrue(System.currentTimeMillis() - began < 4000);
            // The test expects the table to be empty and venue2 to reach the server only after
            // this second flush.
            telemetry.flush();
            assertTrue(database.getEvents().isEmpty());
            assertTrue(server.getTelemetryEvents().toString().contains("venue2"));
        } finally {
            // In finally, so the port is released even when an assertion fails.
            server.shutdown();
        }
    }
}
