/*
 * Builds, in its package-private constructor, one SensorProxyFactory over the application context
 * and one NaoCore that uses it, and keeps both for the life of the object. Power mode and the root
 * URL are delegated to the core, and the logger listener to the sensors manager. rootURL and
 * proxyConfig are static, so they are shared by every instance, and rootURL must be set before
 * construction because the constructor passes it to the core.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;

import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import app.engine.core.NaoCore;

/**
 * The SDK's running state: the core (reached under three names) and the sensors.
 */
public class NaoContext {

    /**
     * Read once by the constructor; later changes do not reach an existing core.
     */
    public static String rootURL;
    public static ProxyConfig proxyConfig;

    public final NaoCore naoContextCore;
    public final NaoCore naoManagers;
    public final NaoCore services;

    private final SensorProxyFactory sensorsManager;

    /**
     * Only code in this package can create one; NaoService does so.
     */
    NaoContext(Context appContext) {
        // The factory is built first because the core takes it as an argument.
        sensorsManager = new SensorProxyFactory(new ContextWrapper(appContext));
        NaoCore core = new NaoCore(appContext, rootURL, sensorsManager);
        naoContextCore = core;
        naoManagers = core;
        services = core;
    }

    public static String getRootURL() {
        return rootURL;
    }

    public static String getSoftwareVersion() {
        return "1.0";
    }

    /**
     * Read from the core on each call, not cached.
     */
    public TPOWERMODE getPowerMode() {
        return naoContextCore.getPowerMode();
    }

    public SensorProxyFactory getSensorsManager() {
        return sensorsManager;
    }

    public void registerLoggerListener(LoggerNaoLocationListener listener) {
        sensorsManager.setLoggerListener(listener);
    }

    /**
     * Replaces the static config, so every NaoContext sees the new proxy.
     */
    public void setProxy(String host, int port, String user, String password) {
        proxyConfig = new ProxyConfig(host, port, user, password);
    }

    /**
     * Only the core's URL changes; the static rootURL that new NaoContexts pass to their core
     * keeps its value.
     */
    public void setRootURL(String url) {
        naoContextCore.setRootURL(url);
    }

    /** Proxy the SDK's network calls go through. */
    public static class ProxyConfig {
        public final String host;
        public final int port;
        public final String user;
        public final String password;

        public ProxyConfig(String host, int port, String user, String password) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
        }
    }
}
