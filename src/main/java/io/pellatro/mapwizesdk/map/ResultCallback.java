package io.pellatro.mapwizesdk.map;

/**
 * T is the value type passed to onSuccess. Failures come as a Throwable through onError.
 */
@SuppressWarnings("unused")
public interface ResultCallback<T> {

    /**
     * Called on success.
     *
     * @param result The returned data
     */
    void onSuccess(T result);

    /**
     * Called on failure.
     *
     * @param t Exception object
     */
    void onError(Throwable t);
}
