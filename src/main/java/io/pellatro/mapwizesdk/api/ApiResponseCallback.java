/*
 * Bridges OkHttp's asynchronous callback to an ApiCallback. Transport failures and non-2xx
 * statuses become errors, and a successful body is turned into T by the ResponseParser, with JSON
 * errors reported as ParseError. useCache only matters when the server answered 304, where it
 * chooses between parsing the cached body and reporting success with null.
 */
package io.pellatro.mapwizesdk.api;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;

public class ApiResponseCallback<T> implements Callback {


    private final ApiCallback<T> callback;
    private final ResponseParser<T> parser;
    private final boolean useCache;

    ApiResponseCallback(ApiCallback<T> callback, ResponseParser<T> parser, boolean useCache) {
        this.callback = callback;
        this.parser = parser;
        this.useCache = useCache;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // isSuccessful covers codes 200 to 299. Any other code, such as 404, is passed on with the
        // body text inside an ApiException.
        if (!response.isSuccessful()) {
            callback.onError(new ApiException(response.code(), response.body().string()));
            return;
        }

        // networkResponse is null when the cache answered alone, so a 304 here means the server
        // confirmed the cached copy.
        if (response.networkResponse() != null && response.networkResponse().code() == 304) {
            // Not modified on the network: the body is only parsed when the cache is used
            if (useCache) {
                try {
                    T venue = parser.parse(response.body().string());
                    callback.onSuccess(venue);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new ParseError());
                }
            } else {
                // The body is left unread here, so the response is closed, and callers get null
                // for a resource that has not changed.
                response.close();
                callback.onSuccess(null);
            }
            return;
        }

        try {
            T venue = parser.parse(response.body().string());
            callback.onSuccess(venue);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError(new ParseError());
        }
    }

}
