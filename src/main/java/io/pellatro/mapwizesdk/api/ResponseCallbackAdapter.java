/*
 * Bridges an OkHttp call to a ResultCallback. Transport failures, non-2xx replies and JSON parse
 * failures each end in onError, and a successful body becomes the result through the given
 * ResponseParser.
 */
package io.pellatro.mapwizesdk.api;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;

class ResponseCallbackAdapter<T> implements Callback {

    private final ResultCallback<T> callback;
    private final ResponseParser<T> parser;

    ResponseCallbackAdapter(ResultCallback<T> callback, ResponseParser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        if (!response.isSuccessful()) {
            // The HTTP status and the error body text travel in ApiException; for example, a 404
            // reply reaches onError carrying code 404.
            callback.onError(new ApiException(response.code(), response.body().string()));
        } else {
            try {
                T result = parser.parse(response.body().string());
                callback.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(new ParseError());
            }
        }
    }

}
