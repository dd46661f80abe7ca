/*
 * OkHttp interceptor that rewrites each outgoing request to be served from the HTTP cache only
 * whenever the Android context reports no network connection. With a connection, the request
 * passes through unchanged.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;

import indoor.maps.core.utils.NetworkUtils;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

class OfflineCacheInterceptor implements Interceptor {

    private Context context;

    OfflineCacheInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Force Offline Cache Policy
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        if (!NetworkUtils.isConnected(this.context)) {
            // With FORCE_CACHE, OkHttp answers from the cache or, when nothing is cached, with a
            // 504, and never touches the network.
            request.cacheControl(CacheControl.FORCE_CACHE);
        }
        return chain.proceed(request.build());

    }
}
