package io.pellatro.mapwizesdk.api;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.config.PellatroConfiguration;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory to create the implementation of {@link PellatroApi}.
 * Once a configuration has been done using {@link PellatroConfiguration} class, you can use this class to access to the api.
 * <br>
 * Instances are cached per configuration, so the same configuration always gives the same instance.
 */

public class ApiRegistry {

    /**
     * Both maps are keyed by the configuration object, so its equals and hashCode decide which
     * callers share a service and a client.
     */
    static private Map<PellatroConfiguration, CachedApiService> apiCache = new HashMap<>();
    static private Map<PellatroConfiguration, OkHttpClient> httpClients = new HashMap<>();

    /**
     * Get the Api instance. To construct the {@link PellatroApi} an instance of {@link PellatroConfiguration}
     * must have been instantiated.
     *
     * @return The single instance of the {@link PellatroApi}.
     */
    static public PellatroApi getApi() {
        // getInstance must already be set, otherwise no configuration is available to key the
        // cache.
        if(PellatroConfiguration.getInstance() == null) {
            throw new IllegalStateException("Please call PellatroConfiguration#start method before accessing to the Api");
        }
        return getApiFor(PellatroConfiguration.getInstance());
    }

    /**
     * Get the Api instance for the given configuration, creating it on first use.
     *
     * @return The instance of the {@link PellatroApi} bound to the configuration.
     */
    static public PellatroApi getApiFor(PellatroConfiguration configuration) {
        if(apiCache.containsKey(configuration)) {
            return apiCache.get(configuration);
        } else {
            CachedApiService api = new CachedApiService(configuration);
            apiCache.put(configuration, api);
            return api;
        }
    }

    /**
     * Builds one client per configuration. It keeps cookies persisted in SharedPreferences, a disk
     * cache in the cache directory sized by getDiskCacheSize, and OfflineCacheInterceptor.
     */
    public static OkHttpClient getHttpClient(PellatroConfiguration configuration){
        if(httpClients.containsKey(configuration)) {
            return httpClients.get(configuration);
        } else {
            PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(configuration.getContext()));

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cookieJar(jar);
            builder.cache(new Cache(configuration.getContext().getCacheDir(), configuration.getDiskCacheSize()));
            builder.addInterceptor(new OfflineCacheInterceptor(configuration.getContext()));

            OkHttpClient httpClient = builder.build();
            httpClients.put(configuration, httpClient);

            return httpClient;
        }
    }


}
