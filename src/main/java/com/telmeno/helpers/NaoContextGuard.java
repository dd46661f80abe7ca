/*
 * Static checks run before calls into the core. canInstantiate may create the service through
 * NaoServiceManager.ensureService, isReady only inspects it, and isEnabled combines them with the
 * core's hasServiceClients.
 */
package com.telmeno.helpers;

import android.content.Context;

import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * Gate before every call into the core: the SDK service and its NaoContext must exist.
 */
public final class NaoContextGuard {

    private NaoContextGuard() {
    }

    /**
     * Makes sure the service and its NaoContext exist, creating them from the context kept by
     * NaoServiceManager.startService, and tells whether they now do.
     */
    public static boolean canInstantiate() {
        // isReady runs only when ensureService returned true.
        return NaoServiceManager.ensureService() && isReady();
    }

    /** Whether the service and its NaoContext exist; creates nothing. */
    public static boolean isReady() {
        // The NaoContext check runs only once the service exists, so it never dereferences null.
        return NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null;
    }

    /**
     * Whether a service client (location, coverage...) is registered with the core; with
     * create set the service is made first when it can be.
     */
    public static boolean isEnabled(Context context, boolean create) {
        // The result is not kept; the isReady check below decides, so a failed creation simply
        // gives false.
        if (create) {
            canInstantiate();
        }
        // isReady is checked first so the chain down to naoContextCore never meets a missing
        // service or context.
        return isReady() && NaoServiceManager.getService().getNaoContext().naoContextCore.hasServiceClients("");
    }
}
