// Stand-in for the IndoorLocation library's socket provider, which is not served: it opens an
// okhttp WebSocket to the given url and hands on each location the server sends as a JSON text
// message {"latitude", "longitude", "floor" (may be null or missing), "accuracy" (metres,
// optional), "time" (ms since the epoch, optional: the time of receipt)}. Events reach the
// listeners on the main thread.
package io.indoorlocation.socketprovider;

import android.content.Context;
import android.os.Handler;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIndoorLocationProvider extends IndoorLocationProvider {

    private final String url;
    private final Handler mainHandler;
    private OkHttpClient client;
    private WebSocket webSocket;
    private boolean started = false;

    public SocketIndoorLocationProvider(Context context, String url) {
        this.url = url;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        if (started) {
            return;
        }
        started = true;
        client = new OkHttpClient();
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
        dispatchOnProviderStopped();
    }

    private IndoorLocation parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        Double floor = json.isNull("floor") ? null : json.getDouble("floor");
        IndoorLocation location = new IndoorLocation(getName(), json.getDouble("latitude"),
                json.getDouble("longitude"), floor, json.optLong("time", System.currentTimeMillis()));
        if (json.has("accuracy") && !json.isNull("accuracy")) {
            location.setAccuracy((float) json.getDouble("accuracy"));
        }
        return location;
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(final WebSocket socket, Response response) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (socket == webSocket) {
                        dispatchOnProviderStarted();
                    }
                }
            });
        }

        @Override
        public void onMessage(final WebSocket socket, String text) {
            final IndoorLocation location;
            try {
                location = parse(text);
            } catch (JSONException e) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (socket == webSocket) {
                        dispatchIndoorLocationChange(location);
                    }
                }
            });
        }

        @Override
        public void onFailure(final WebSocket socket, final Throwable t, Response response) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (socket == webSocket) {
                        webSocket = null;
                        started = false;
                        client.dispatcher().executorService().shutdown();
                        dispatchOnProviderError(new Error("socket " + url + " failed", t));
                    }
                }
            });
        }
    }
}
