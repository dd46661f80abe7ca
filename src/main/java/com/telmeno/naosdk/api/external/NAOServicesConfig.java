package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.os.Build;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.controllers.CoverageHelper;
import com.telmeno.naosdk.controllers.GeofenceSettings;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * Static configuration of the NAO services: on-site wake-up, proxy, root URL,
 * sensor bypass and measurement logging.
 */
public final class NAOServicesConfig {

    /**
     * Basic permissions used by the NAO services.
     */
    public static final String[] BASIC_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Disables the on-site wake-up: clears the stored notifier and unregisters the wake-up monitoring.
     */
    public static void disableOnSiteWakeUp(Context context, String appId,
                                           NAOWakeUpRegistrationListener listener) {
        // Clearing the stored name makes isWakeUpNotifierRegistered return false.
        PrefHelper.put(context, "[logger]wake_up_notifier", null);
        PrefHelper.put(context, "inside_geofence_area", false);
        // Both wake-up mechanisms are torn down whatever the SDK level, while enable uses only one
        // of them.
        new CoverageHelper(context).unregister();
        GeofenceSettings settings = new GeofenceSettings(context);
        settings.setListener(listener);
        settings.disable();
    }

    /**
     * Enables the on-site wake-up with the given notifier class.
     * Below Android O the geofence settings are used, from Android O on the coverage helper.
     */
    public static void enableOnSiteWakeUp(Context context, String appId, Class<? extends NAOWakeUpNotifier> notifierClass,
                                          NAOWakeUpRegistrationListener listener) {
        // Only the class name is stored, not an instance; notifierClass is dereferenced here, so a null
        // class throws before anything is registered.
        PrefHelper.put(context, "[logger]wake_up_notifier", notifierClass.getName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            GeofenceSettings settings = new GeofenceSettings(context);
            settings.setListener(listener);
            settings.enable(appId);
        } else {
            CoverageHelper microLocationHelper = new CoverageHelper(context);
            microLocationHelper.register(appId, listener);
        }
    }

    /**
     * @return true if a wake-up notifier class is stored
     */
    public static boolean isWakeUpNotifierRegistered(Context context) {
        // Only the presence of a stored name is checked; its content is not validated.
        String notifierName = PrefHelper.get(context, "[logger]wake_up_notifier", null);
        if (notifierName != null) {
            return true;
        }
        return false;
    }

    /**
     * @return the NaoContext - throws NAOException if no service is yet started
     * @throws NAOException
     */
    public static NaoContext getNaoContextOrThrow() throws NAOException {
        // Both the service and its context must exist; the logging, sensor bypass and upload calls
        // below go through this check.
        if ((NaoServiceManager.getService() == null) || (NaoServiceManager.getService().getNaoContext() == null)) {
            throw new NAOException("No NaoContext instance: you must first instantiate a service handle.");
        }
        return NaoServiceManager.getService().getNaoContext();
    }

    /**
     * This works regardless if the service is running or not, for convenience.
     */
    public static TPOWERMODE getPowerMode() {
        // With no running context this reports LOW instead of failing.
        if ((NaoServiceManager.getService() == null) || (NaoServiceManager.getService().getNaoContext() == null)) {
            return TPOWERMODE.LOW;
        }
        return NaoServiceManager.getService().getNaoContext().getPowerMode();
    }

    /**
     * Retrieve the RootURL running within NAOServices.
     */
    public static String getRootURL() {
        if ((NaoServiceManager.getService() == null) || (NaoServiceManager.getService().getNaoContext() == null)) {
            // With no running context the static value held by NaoContext is returned.
            return NaoContext.getRootURL();
        }
        return NaoServiceManager.getService().getNaoContext().services.getRootURL();
    }

    public static String getSoftwareVersion() {
        return NaoContext.getSoftwareVersion();
    }

    /**
     * Forcefully change sensor supports.
     * @param bypassedSensor
     * @param bypass
     */
    public static void setSensorBypass(String bypassedSensor, boolean bypass) throws NAOException {
        NaoContext naoContext = NAOServicesConfig.getNaoContextOrThrow();
        // valueOf throws IllegalArgumentException for a name that is no TSENSORTYPE constant, and
        // NullPointerException for null.
        naoContext.services.setSensorBypass(TSENSORTYPE.valueOf(bypassedSensor), bypass);
    }

    /**
     * Set the proxy
     * @param host
     * @param port
     * @param userName
     * @param userPassword
     */
    public static void setProxy(String host, int port, String userName, String userPassword) {
        // The static copy is kept even when no context runs; a running context is also updated at
        // once.
        NaoContext.proxyConfig = new NaoContext.ProxyConfig(host, port, userName, userPassword);
        if ((NaoServiceManager.getService() != null) && (NaoServiceManager.getService().getNaoContext() != null)) {
            NaoServiceManager.getService().getNaoContext().setProxy(host, port, userName, userPassword);
        }
    }

    /**
     * Set the root URL used by the NAO services.
     * @param rootURL
     */
    public static void setRootURL(String rootURL) {
        // As with the proxy, the static value is always stored, and a running context is updated
        // only if present.
        NaoContext.rootURL = rootURL;
        if ((NaoServiceManager.getService() != null) && (NaoServiceManager.getService().getNaoContext() != null)) {
            NaoServiceManager.getService().getNaoContext().setRootURL(rootURL);
        }
    }

    /**
     * Start logging measurements.
     * @throws NAOException
     */
    public static void startLoggingMeasurements() throws NAOException {
        NaoContext naoContext = NAOServicesConfig.getNaoContextOrThrow();
        naoContext.services.getMeasureLogger().startLoggingMeasurements("", true);
    }

    /**
     * Stop measurements logging.
     * @throws NAOException
     */
    public static void stopLoggingMeasurements() throws NAOException {
        NaoContext naoContext = NAOServicesConfig.getNaoContextOrThrow();
        naoContext.services.getMeasureLogger().stopLoggingMeasurements();
    }

    /**
     * Upload the given NAO log info; null is sent as an empty string.
     * @param naoLogInfo
     * @throws NAOException
     */
    public static void uploadNAOLogInfo(String naoLogInfo) throws NAOException {
        // Null is replaced before the context check, so a missing context still throws
        // NAOException.
        if (naoLogInfo == null) {
            naoLogInfo = new String("");
        }
        NaoContext naoContext = NAOServicesConfig.getNaoContextOrThrow();
        naoContext.services.uploadNAOLogInfo(naoLogInfo);
    }

}
