/*
 * Connects one external listener to the shared core. The constructor makes sure the engine's
 * Android service runs, then builds the coverage monitor and the client. start() starts the core
 * when needed, registers the client under the API key, and starts the engine made by the
 * subclass's createService. The client's events reach the external listener only through
 * notifyListener, which posts to a main-looper handler and reads the listener when the post runs.
 * stop() stops the engine and unregisters the client. Synchronization reads site data through the
 * core and reports to a NAOSyncListener on the main thread.
 */
package com.telmeno.naosdk.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.CoverageMonitor;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

import app.engine.core.NaoCore;

/**
 * Base of the service providers: registers its client with the core, runs its engine service
 * and posts the client's events to the external listener on the main thread.
 *
 * @param <L> the external listener
 * @param <C> the client the core reports to
 */
public abstract class INAOServiceProvider<L, C extends INAOServiceClient> {

    protected C myClient;
    protected Context myContext;
    protected String myApiKey;
    /**
     * Volatile, so a mode set on one thread is seen by start() on another. It is LOW until
     * setPowerMode is called.
     */
    protected volatile TPOWERMODE myPowerMode = TPOWERMODE.LOW;
    /**
     * Volatile, and read when a posted event runs, so a listener replaced or set to null before
     * then decides who receives the event, if anyone.
     */
    protected volatile L myExternalListener;
    protected CoverageMonitor myISensorRequestListener;

    /**
     * Bound to the main looper, so posted calls run on the UI thread whatever thread posts them.
     * The same handler is given to the CoverageMonitor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first start() and reused afterwards, so a later start restarts the same
     * engine instead of building another.
     */
    private INAOService service;

    protected INAOServiceProvider(Context context, Class<?> serviceClass, String apiKey, L listener,
                                  NAOSensorsListener sensorsListener) {
        myContext = context;
        myApiKey = apiKey;
        myExternalListener = listener;
        // Must run before getCoreApi is used, because getCoreApi reads the core through
        // NaoServiceManager.getService(). It receives the application context.
        NaoServiceManager.startService(context.getApplicationContext(), serviceClass);
        myISensorRequestListener = new CoverageMonitor(mainHandler, sensorsListener, new ContextWrapper(context));
        // createClient runs inside this constructor, before any subclass constructor body or field
        // initializer. An override therefore cannot rely on fields the subclass sets itself.
        myClient = createClient();
    }

    protected abstract C createClient();

    /** Registers the client with the core under the API key; false when the core refuses it. */
    protected boolean registerClient() {
        return getCoreApi().registerServiceClient(myClient, myApiKey);
    }

    public void unregisterClient() {
        getCoreApi().unregisterServiceClient(myClient);
    }

    public abstract INAOService createService();

    protected NaoCore getCoreApi() {
        return NaoServiceManager.getService().getNaoContext().naoContextCore;
    }

    protected void postToListener(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** A call on the external listener. */
    protected interface ListenerCall<L> {
        void on(L listener);
    }

    /** Runs the call on the main thread with the external listener set then, if any. */
    protected void notifyListener(final ListenerCall<L> call) {
        postToListener(() -> {
            L listener = myExternalListener;
            if (listener != null) {
                call.on(listener);
            }
        });
    }

    public String getApiKey() {
        return myApiKey;
    }

    public TPOWERMODE getPowerMode() {
        return myPowerMode;
    }

    public void setPowerMode(TPOWERMODE powerMode) {
        myPowerMode = powerMode;
        // The mode is stored and then forwarded to the core for this client. The engine object
        // receives the stored mode in start().
        getCoreApi().setServicePowerMode(powerMode, myClient);
    }

    public Context getApplicationContext() {
        return myContext.getApplicationContext();
    }

    public void start() {
        NaoCore core = getCoreApi();
        // The core is started only when hasServiceClients returns false, and this check comes
        // before this client registers.
        if (!core.hasServiceClients("")) {
            core.start();
        }
        // When the core refuses the key, the error goes to the client's onError, and no engine is
        // created or started.
        if (!registerClient()) {
            notifyError(NAOERRORCODE.GENERIC_ERROR, "client not registered: invalid API key");
            return;
        }
        if (service == null) {
            service = createService();
        }
        // The power mode is pushed before start, so the engine starts in the provider's current
        // mode.
        service.setPowerMode(myPowerMode);
        service.start();
    }

    public void stop() {
        // If start() never created an engine, stop() only unregisters the client.
        if (service != null) {
            service.stop();
        }
        unregisterClient();
    }

    /**
     * Logs every time, then calls the client's onError directly on the calling thread, without
     * posting.
     */
    public void notifyError(NAOERRORCODE errorCode, String message) {
        Log.alwaysError(getClass().getName(), errorCode + " " + message);
        myClient.onError(errorCode, message);
    }

    /** No positioning server exists: the core reads its site data again from the root URL. */
    public void synchronizeData(final NAOSyncListener listener) {
        synchronize(getCoreApi(), listener, null);
    }

    /** With wait false the reading runs beside the handle's queue instead of holding it. */
    public void synchronizeData(final NAOSyncListener listener, Boolean wait) {
        // Only an explicit FALSE runs on a new thread. null or TRUE runs synchronously on the
        // caller's thread. The core is fetched before the thread starts.
        if (Boolean.FALSE.equals(wait)) {
            final NaoCore core = getCoreApi();
            new Thread(() -> synchronize(core, listener, null)).start();
        } else {
            synchronizeData(listener);
        }
    }

    /** Succeeds only when each of the named sites is in the data read. */
    public void synchronizeData(NAOSyncListener listener, ArrayList<String> names) {
        synchronize(getCoreApi(), listener, names);
    }

    /**
     * With a null listener the synchronization still runs but reports nothing. IOException and
     * JSONException are reported as GENERIC_ERROR with the exception's message. Other exceptions
     * propagate to the caller or thread.
     */
    private void synchronize(NaoCore core, final NAOSyncListener listener, ArrayList<String> names) {
        try {
            core.synchronize(names);
            if (listener != null) {
                postToListener(listener::onSynchronizationSuccess);
            }
        } catch (IOException | JSONException e) {
            final String message = e.getMessage();
            if (listener != null) {
                postToListener(() -> listener.onSynchronizationFailure(NAOERRORCODE.GENERIC_ERROR, message));
            }
        }
    }
}
