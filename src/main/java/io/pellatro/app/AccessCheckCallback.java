/*
 * Adapts the access-key check result for MapActivity. Whatever value the check returned, success
 * refreshes the map's venues with false (if a map is loaded) and then reports true to the wrapped
 * callback. Errors pass straight through.
 */
package io.pellatro.app;

import io.pellatro.mapwizesdk.api.ResultCallback;

class AccessCheckCallback implements ResultCallback<Boolean> {

    final MapActivity mapActivity;
    final ResultCallback callback;

    AccessCheckCallback(MapActivity mapActivity, ResultCallback callback) {
        this.mapActivity = mapActivity;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean aBoolean) {
        if (mapActivity.pellatroMap != null) {
            mapActivity.pellatroMap.refreshVenues(false, () -> callback.onSuccess(true));
        } else {
            callback.onSuccess(true);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        callback.onError(throwable);
    }
}
