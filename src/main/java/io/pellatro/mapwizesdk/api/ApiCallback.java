package io.pellatro.mapwizesdk.api;

/**
 * Receives the result of an asynchronous API request, either the parsed object or an error.
 */
public interface ApiCallback<T> {

    /**
     * The success callback.
     *
     * @param object The object
     */
    void onSuccess(T object);

    /**
     * The failure callback.
     *
     * @param throwable A throwable object
     */
    void onError(Throwable throwable);
}
