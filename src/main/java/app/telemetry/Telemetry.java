/*
 * Records telemetry events in a local SQLite store and later uploads them as one batch. start
 * creates the single instance, loading the device id from the database or generating and saving a
 * new random one. track stamps each event with that id and the application name before storing it.
 * sendEvents reads all stored rows, posts them through TelemetryApi and deletes them once the
 * server answers, while flush runs that send and blocks the caller until it ends or five seconds
 * pass. Each of these methods returns at once when caching is disabled in the configuration.
 */
package app.telemetry;

import android.util.Log;

import app.config.PellatroConfiguration;

import io.pellatro.mapwizesdk.api.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class Telemetry {

    private static Telemetry instance;

    private PellatroConfiguration config;
    private TelemetryDatabase database;
    private String deviceId;
    private String applicationName;
    private Boolean testMode = false;

    private Telemetry(PellatroConfiguration config, String applicationName) {
        this.database = TelemetryDatabase.getInstance(config.getContext());
        this.config = config;
        this.deviceId = database.getUniqueId();
        this.applicationName = applicationName;
        if (deviceId == null) {
            deviceId = generateUuid();
        }
    }

    /**
     * Logs an error and returns null when start has not been called yet.
     */
    public static Telemetry getInstance() {
        if (instance == null) {
            Log.e("PellatroTelemetry", "Telemetry not started. Please use Telemetry.start()");
        }
        return instance;
    }

    /**
     * Only the first call's configuration and application name are used, and later calls return
     * the existing instance unchanged.
     */
    public static Telemetry start(PellatroConfiguration config, String applicationName) {
        if (instance == null) {
            instance = new Telemetry(config, applicationName);
        }
        return instance;
    }

    private String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        database.saveUniqueId(uuid);
        return uuid;
    }

    public void track(TelemetryEvent event) {
        if (!config.isCacheEnabled()) {
            return;
        }
        event.setUuid(deviceId);
        event.setApplicationName(applicationName);
        database.saveEvent(event);
    }

    public void flush() {
        if (!config.isCacheEnabled()) {
            return;
        }
        // The latch lets this method wait for the asynchronous HTTP callback and is released on
        // both success and error. await gives up after five seconds, so a slow upload that is
        // already enqueued carries on after flush returns.
        final CountDownLatch latch = new CountDownLatch(1);
        sendEvents(new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                latch.countDown();
            }

            @Override
            public void onError(Throwable t) {
                latch.countDown();
            }
        });

        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void sendEvents(final ResultCallback<Object> callback) {
        if (!config.isCacheEnabled()) {
            return;
        }
        // The list is captured here so that only the rows actually sent are deleted, and events
        // tracked while the request is in flight stay stored. When no rows are stored, the list is
        // empty and an empty JSON array is still posted.
        final List<EventRecord> list = database.getEvents();
        try {
            String jsonEvents = TelemetryApi.toJsonArray(list);
            TelemetryApi.postEvents(config, jsonEvents, testMode, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // This runs for 2xx and for 404 alike, so the sent rows are removed even when
                    // result is false.
                    database.deleteEvents(list);
                    callback.onSuccess(result);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A row that does not parse can never be sent, so it is dropped; the others stay for
            // the next send.
            List<EventRecord> malformed = new ArrayList<>();
            for (EventRecord eventRecord : list) {
                try {
                    eventRecord.toJson();
                } catch (JSONException bad) {
                    malformed.add(eventRecord);
                }
            }
            database.deleteEvents(malformed);
            callback.onError(e);
        }
    }

}
