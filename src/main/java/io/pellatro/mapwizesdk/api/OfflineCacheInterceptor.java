package io.pellatro.mapwizesdk.api;

import android.content.Context;

import indoor.maps.core.utils.NetworkUtils;

import i.a0;
import i.c0;
import i.u;

import java.io.IOException;

/**
 * Request interceptor holding a Context, used only for the connectivity check on each call.
 */
class OfflineCacheInterceptor implements u {

    private Context context;

    OfflineCacheInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Force Offline Cache Policy
     */
    @Override
    public c0 a(u.a_2 chain) throws IOException {
        // Copies the incoming request into a builder. It is changed only when the device reports
        // no connection, and the rebuilt request proceeds either way.
        a0.a_2 request = chain.a().a_10();
        if (!NetworkUtils.isConnected(this.context)) {
            request.a(i.d_2.a);
        }
        return chain.a(request.a_6());

    }
}
