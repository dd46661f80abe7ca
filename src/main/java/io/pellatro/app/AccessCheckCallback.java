package io.pellatro.app;

import io.pellatro.mapwizesdk.api.l0;

/**
 * Success always reports true, ignoring the received value, and with a map present it waits for
 * the map call; failures pass through.
 */
class AccessCheckCallback implements l0<Boolean> {

    final MapActivity mapActivity;
    final l0 callback;

    AccessCheckCallback(MapActivity mapActivity, l0 callback) {
        this.mapActivity = mapActivity;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean aBoolean) {
        if (mapActivity.pellatroMap != null) {
            mapActivity.pellatroMap.a(false, () -> callback.onSuccess(true));
        } else {
            callback.onSuccess(true);
        }
    }

    @Override
    public void a(Throwable throwable) {
        callback.a(throwable);
    }
}
