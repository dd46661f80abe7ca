package io.pellatro.mapwizesdk.api;

/**
 * Callback triggered after a request to Pellatro Api made using {@link PellatroApi}.
 * @param <T> Type of the expected response
 */
public interface ResultCallback<T> {

    /**
     * Method triggered when the request succeed
     * @param result The result containing data depending on the type of the request
     */
    void onSuccess(T result);

    /**
     * Called when there was an asynchronous error during the request or when it was impossible during the parsing process
     * @param throwable Exception describing the error. If it is a {@link ApiException}, it contains the error message and code returned by the server if a reply from the server was received
     */
    void onError(Throwable throwable);
}
