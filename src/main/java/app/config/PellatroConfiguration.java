/*
 * Holds the settings shared by the map and telemetry code: the Android context, API key, server
 * and style URLs, disk cache size, request timeout and the caching switch. A Builder collects the
 * values and their defaults, and build() hands it to the private constructor. That constructor
 * settles the server URL and rejects one that okhttp cannot parse. One process-wide copy can be
 * registered with setInstance and read with getInstance, and the class writes and reads its fields
 * through a Parcel in one fixed order.
 */
package app.config;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import okhttp3.HttpUrl;

public class PellatroConfiguration implements Parcelable {

    private static PellatroConfiguration instance;

    /**
     * Only the first non-null call takes effect, and later calls are ignored even when they pass a
     * different configuration. Passing null leaves the slot empty, so a later call can still fill
     * it.
     */
    public static void setInstance(PellatroConfiguration instance) {
        if (PellatroConfiguration.instance == null) {
            PellatroConfiguration.instance = instance;
        }
    }

    /**
     * Returns null until setInstance has been called with a non-null value.
     */
    public static PellatroConfiguration getInstance() {
        return instance;
    }

    private Context context;
    private String apiKey;
    private String serverScheme;
    private String serverHost;
    private String serverUrl;
    private String styleUrl;
    private int diskCacheSize;
    private int timeoutMs;
    private boolean cacheEnabled;

    /**
     * When both a scheme and a host are set, they override the builder's serverUrl. The result is
     * then validated, so build() throws rather than producing a configuration that TelemetryApi
     * could not turn into an HttpUrl.
     */
    private PellatroConfiguration(Builder builder) {
        context = builder.context;
        apiKey = builder.apiKey;
        serverUrl = builder.serverUrl;
        if (builder.serverHost != null && builder.serverScheme != null) {
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
            urlBuilder.scheme(builder.serverScheme);
            urlBuilder.host(builder.serverHost);
            serverUrl = urlBuilder.build().toString();
        }
        if (serverUrl == null || HttpUrl.parse(serverUrl) == null) {
            throw new RuntimeException("Invalid server URL in PellatroConfiguration");
        }
        diskCacheSize = builder.diskCacheSize;
        styleUrl = builder.styleUrl;
        timeoutMs = builder.timeoutMs;
        cacheEnabled = builder.cacheEnabled;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public Context getContext() {
        return context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public int getDiskCacheSize() {
        return diskCacheSize;
    }

    /**
     * The constructor fixes the context, API key and style URL. After that, only serverUrl can be
     * changed, and every other field keeps its initial value.
     */
    public static class Builder {

        private Context context;
        private String apiKey;
        private String styleUrl;
        private String serverScheme = null;
        private String serverHost = null;
        /**
         * Used when no scheme and host are given.
         */
        private String serverUrl = "https://api.pellatro.io/";
        /**
         * 50 * 1024 * 1024 = 52,428,800 bytes, that is 50 MiB.
         */
        private int diskCacheSize = 50 * 1024 * 1024;
        /**
         * Thirty seconds, in milliseconds.
         */
        private int timeoutMs = 30000;
        private boolean cacheEnabled = true;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
            // The API key is embedded in the style URL as a query parameter, so the style URL is
            // fixed when the builder is created.
            this.styleUrl = "https://outdoor.pellatro.io/styles/pellatro/style.json?key=" + apiKey;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public PellatroConfiguration build() {
            return new PellatroConfiguration(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Context is not part of the parcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(apiKey);
        out.writeString(this.serverScheme);
        out.writeString(this.serverHost);
        out.writeString(this.serverUrl);
        out.writeInt(diskCacheSize);
        out.writeString(styleUrl);
        out.writeInt(timeoutMs);
        // The boolean travels as a single byte, 1 or 0, and is read back as true for any non-zero
        // byte.
        out.writeByte((byte) (cacheEnabled ? 1 : 0));
    }

    public static final Parcelable.Creator<PellatroConfiguration> CREATOR
            = new Parcelable.Creator<PellatroConfiguration>() {
        public PellatroConfiguration createFromParcel(Parcel in) {
            return new PellatroConfiguration(in);
        }

        public PellatroConfiguration[] newArray(int size) {
            return new PellatroConfiguration[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and any change to one side
     * must be mirrored on the other. This path does not run the URL validation done by the builder
     * constructor, and it leaves context null.
     */
    protected PellatroConfiguration(Parcel in) {
        apiKey = in.readString();
        serverScheme = in.readString();
        serverHost = in.readString();
        serverUrl = in.readString();
        diskCacheSize = in.readInt();
        styleUrl = in.readString();
        timeoutMs = in.readInt();
        cacheEnabled = in.readByte() != 0;
    }
}
