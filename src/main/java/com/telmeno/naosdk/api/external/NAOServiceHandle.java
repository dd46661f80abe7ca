package com.telmeno.naosdk.api.external;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoContextGuard;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.managers.InternalNaoClient;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Provides an API to clients apps to start, stop and configure an NAOservice.
 * Just exposes API-callable methods to client.
 *
 */
public abstract class NAOServiceHandle<Provider extends INAOServiceProvider> {

    /**
     * With a single thread, power mode, start, stop and sync requests run strictly in submission
     * order, so a stop queued after a start runs after it.
     */
    private ExecutorService executor;

    /**
     * Each subclass constructor sets this, and every method here dereferences it, so it must be
     * non-null before any call.
     */
    protected Provider provider;

    public NAOServiceHandle() {
        // All requests are queued and run one after the other.
        executor = InternalNaoClient.newQueue();
    }

    /**
     * Return the current apiKey set to the handle.
     *
     * @return the apiKey
     */
    public String getApiKey() {
        return provider.getApiKey();
    }

    /**
     * Return the current power mode of the handle.
     *
     * @return the power mode
     */
    public TPOWERMODE getPowerMode() {
        // This is read directly, not queued, so it may not yet reflect a setPowerMode that is
        // still pending.
        return provider.getPowerMode();
    }

    /**
     * Set the power mode for the service.
     *
     * @param mode power mode wanted
     */
    public void setPowerMode(final TPOWERMODE mode) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every queued task checks the guard first; when the check fails, the provider
                // reports a generic error and nothing else happens.
                if (NaoContextGuard.canInstantiate()) {
                    provider.setPowerMode(mode);
                } else {
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    /**
     * Start the associated service.
     *
     * @return always true, the service is started asynchronously
     */
    public boolean start() {
        Log.alwaysWarn(getClass().getName(), getClass().getName() + " starting");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoContextGuard.canInstantiate()) {
                    // The API key is stored under this preference key before starting; the
                    // coverage job service reads it when registering its coverage client.
                    PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                    provider.start();
                } else {
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
        // This returns before the queued task runs, so a failure shows up only through the
        // provider's notifyError.
        return true;
    }

    /**
     * Stop the associated service
     */
    public void stop() {
        Log.alwaysWarn(getClass().getName(), getClass().getName() + " stopping.");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoContextGuard.canInstantiate()) {
                    provider.stop();
                } else {
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    /**
     * Synchronize data related to the current service.
     *
     * @param listener NAOSyncListener that will be triggered once finished
     */
    public void synchronizeData(final NAOSyncListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoContextGuard.canInstantiate()) {
                    // The key is written as in start, so a sync without a prior start still
                    // records this handle's key.
                    PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                    provider.synchronizeData(listener);
                } else {
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    /**
     * Synchronize data related to the current service.
     *
     * @param listener NAOSyncListener that will be triggered once finished
     * @param wait     flag passed on to the provider's synchronization
     */
    public void synchronizeData(final NAOSyncListener listener, final Boolean wait) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoContextGuard.canInstantiate()) {
                    PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                    provider.synchronizeData(listener, wait);
                } else {
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    /**
     * Synchronize data related to the current service.
     *
     * @param listener NAOSyncListener that will be triggered once finished
     * @param names    names passed on to the provider's synchronization
     */
    public void synchronizeData(final NAOSyncListener listener, final ArrayList<String> names) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (NaoContextGuard.canInstantiate()) {
                    PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                    provider.synchronizeData(listener, names);
                } else {
                    provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

}
