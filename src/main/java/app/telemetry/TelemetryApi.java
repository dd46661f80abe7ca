/*
 * Builds the telemetry upload request and turns a list of stored rows into its JSON body.
 * postEvents keeps only the scheme, host and port of the configured server URL, appends
 * v1/telemetry and the API key as a query parameter, and enqueues the POST on the client from
 * ApiRegistry. The outcome arrives asynchronously through the ResultCallback.
 */
package app.telemetry;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.config.PellatroConfiguration;

import io.pellatro.mapwizesdk.api.ApiException;
import io.pellatro.mapwizesdk.api.ApiRegistry;
import io.pellatro.mapwizesdk.api.ResultCallback;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TelemetryApi {

    static void postEvents(PellatroConfiguration config, String jsonEvents, Boolean test, final ResultCallback<Boolean> callback) {
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        // HttpUrl.get throws on a string it cannot parse, and the configuration's builder path has
        // already rejected such values. Any path on the server URL is not carried over by the
        // rebuild below.
        HttpUrl serverUrl = HttpUrl.get(config.getServerUrl());
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(serverUrl.scheme());
        urlBuilder.host(serverUrl.host());
        urlBuilder.port(serverUrl.port());
        urlBuilder.addPathSegments("v1/telemetry");
        urlBuilder.addQueryParameter("api_key", config.getApiKey());
        if (test) {
            urlBuilder.addQueryParameter("test", "true");
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, jsonEvents);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build()).post(body);

        Request request = requestBuilder.build();
        FirebasePerfOkHttpClient.enqueue(ApiRegistry.getHttpClient(config).newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TelemetryApi.class.getSimpleName(), "can't post eventList :" + e.getMessage());
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 404 is not an error, but reports the events as not accepted.
                if (response.isSuccessful() || response.code() == 404) {
                    response.close();
                    // onSuccess receives true for a 2xx code and false for 404.
                    callback.onSuccess(response.code() != 404);
                } else {
                    // Any other status code is reported as an ApiException carrying the code and
                    // the response body text.
                    callback.onError(new ApiException(response.code(), response.body().string()));
                }
            }
        });
    }

    /**
     * Throws on the first row whose text is not valid JSON, which leaves the whole batch unsent.
     * Telemetry then deletes just the rows that fail to parse.
     */
    static String toJsonArray(List<EventRecord> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (EventRecord eventRecord : list) {
            JSONObject jsonObject = eventRecord.toJson();
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

}
