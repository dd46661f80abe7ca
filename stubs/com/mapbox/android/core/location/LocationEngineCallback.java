// Stand-in for com.mapbox.android.core.location.LocationEngineCallback of Mapbox's Android core
// library (outside code, not rebuilt here): receives what a location engine finds.
package com.mapbox.android.core.location;

public interface LocationEngineCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
