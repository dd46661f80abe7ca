/*
 * Bridges a logging client to the shared location core kept by NaoServiceManager. The constructor
 * starts the service and builds a CoverageMonitor, and each public command is queued on a private
 * single-thread executor instead of running on the caller's thread. Every queued task first asks
 * NaoContextGuard.canInstantiate(); if that refuses, the task only reports GENERIC_ERROR through
 * onError. Because the queue has one worker and no bound, commands run one at a time in call
 * order, so configureLogging issued before startMeasurementLogging also takes effect first. Core
 * callbacks for translated BLE lists and errors are relayed straight to the
 * LoggerNaoLocationListener.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.helpers.NaoContextGuard;
import com.telmeno.naosdk.api.IMeasureLogger;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerBeaconData;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InternalNaoClient  extends INAOInternalClient {

	/**
	 * Each instance owns its own queue, so call order is kept only among commands of the same
	 * client; tasks from two clients can interleave.
	 */
	private ExecutorService executor = newQueue();

	/** One thread running the tasks in submission order; the idle thread ends after 30 s. */
	public static ExecutorService newQueue() {
		ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// A core thread is otherwise exempt from the keep-alive time, so this call is what makes
		// the 30 s timeout apply; the next execute then starts a new thread.
		queue.allowCoreThreadTimeOut(true);
		return queue;
	}
	/**
	 * Must be non-null, since onError and onBleListTranslated call it directly with no check.
	 */
	private LoggerNaoLocationListener listener;
	private Handler handler;
	private CoverageMonitor sensorsNotifier;
	private ContextWrapper contextWrapper;

	private boolean bleMonitored= true;
	private boolean wifiMonitored =false  ;
	
	public InternalNaoClient(final Context context, final Class<?> serviceClass, LoggerNaoLocationListener listener, Handler handler, NAOSensorsListener sensorsListener){
		this.handler=handler;
		this.listener = listener;
		// The same wrapper is given to the CoverageMonitor, so both work on one context.
		this.contextWrapper = new ContextWrapper(context);
		// The service is started here, before any task runs; queued tasks later reach it through
		// NaoServiceManager.getService().
		NaoServiceManager.startService(context, serviceClass);
		// The handler is only passed on to the monitor; this class's own callbacks never post to
		// it.
		sensorsNotifier = new CoverageMonitor(this.handler,sensorsListener, this.contextWrapper);
		
	}	
	
	/**
	 * Runs only inside the configureLogging task, after the guard has passed, so it executes on
	 * the worker thread.
	 */
	private void registerClient(String key){
		NaoServiceManager.getService().getNaoContext().naoContextCore.registerInternalClient(this, key, sensorsNotifier);
	}
	
	private void unregisterClient(){
		NaoServiceManager.getService().getNaoContext().naoContextCore.unregisterInternalClient(this);
	}
	
	public void startNaoContext()
	{
		executor.execute(new Runnable(){
			public void run() {
				if(NaoContextGuard.canInstantiate())
				{
					// The core is started only when hasServiceClients("") returns false, so a core
					// that already reports service clients is not started again.
					if(!NaoServiceManager.getService().getNaoContext().naoContextCore.hasServiceClients(""))
			    		NaoServiceManager.getService().getNaoContext().naoContextCore.start();
				}
				else
					onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");				
			}
		});
		
	}

	public void reportUserLocation(final long time,final double x,final double y,final double z, final int sourceType) {
		executor.execute(new Runnable(){
			public void run() {
				if(NaoContextGuard.canInstantiate()){
			    	IMeasureLogger measureLogger = NaoServiceManager.getService().getNaoContext().naoContextCore.getMeasureLogger();
					LocationFix loc=new LocationFix(time,y,x,z,0,0,true, true);
			    	measureLogger.onNewUserLoc(loc,sourceType);
				}
			    	else
						onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");				
			}
		});
	}

	public void configureLogging(final LoggerNaoLocationListener listenerArg, final String clientID, final boolean setLogger, final boolean registerClient)
	{
		executor.execute(new Runnable(){
			public void run() {
				if(NaoContextGuard.canInstantiate())
				{					
					
					// Both steps are optional and independent; when both flags are true, the
					// client is registered before the logger listener is attached.
					if(registerClient) {
						registerClient(clientID);
					}
					
					if(setLogger){
						NaoServiceManager.getService().getNaoContext().registerLoggerListener(listenerArg);
					}			
				}
				else
					onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");				
			}
		});
		
	}

	public void startMeasurementLogging(final String logName, final boolean memsRecording)
	{
		executor.execute(new Runnable(){
			public void run() {
				if(NaoContextGuard.canInstantiate()){
			    	IMeasureLogger measureLogger = NaoServiceManager.getService().getNaoContext().naoContextCore.getMeasureLogger();
			    	// The MEMS flag is set before logging starts so the new log is opened with it.
			    	measureLogger.setMemsRecording(memsRecording);
			    	measureLogger.startLoggingMeasurements(logName, false);
				}
			    	else
						onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");						
			}
		});
	}
	
	public void setSensorsEnabled(boolean wifi, boolean ble, boolean mems, boolean osloc){
		executor.execute(new Runnable() {
			public void run() {
				if(NaoContextGuard.canInstantiate()) {
					NaoServiceManager.getService().getNaoContext().getSensorsManager().setSensorsEnabled(wifi, ble, mems, osloc);
				}
				else
					onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
			}
		});
	}

	public void stopMeasurementLogging(){		
		executor.execute(new Runnable(){
			public void run() {
				if(NaoContextGuard.canInstantiate()){
					NaoServiceManager.getService().getNaoContext().naoContextCore.getMeasureLogger().stopLoggingMeasurements();			    		
			    	
				}
			    else
					onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");				
			}
		});
	}

	public void stopNaoClient()
	{
		executor.execute(new Runnable(){
			public void run() {
				if(NaoContextGuard.canInstantiate()){
					// Only unregisters this client from the core; the service started in the
					// constructor is left running.
					unregisterClient();					
				}
				else
					onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");				
			}
		});
	}

    @Override
    public ArrayList<TSENSORTYPE> getMonitoredSensors()
	{
		// With bleMonitored true and wifiMonitored false, and neither changed in this class, the
		// list holds only BLE.
		ArrayList<TSENSORTYPE> ret = new ArrayList<>();
		if(bleMonitored)
			ret.add(TSENSORTYPE.BLE);
		if(wifiMonitored)
			ret.add(TSENSORTYPE.WIFI);
		return ret;
	}
	
	@Override
	public void onBleListTranslated(ArrayList<LoggerBeaconData> l) {
		listener.onNewNativeBleListArray(l);
	}	

	@Override
	public void onError(NAOERRORCODE errorCode, String message) {
		// Runs on whatever thread calls it, for queued tasks the worker thread, and never goes
		// through the handler.
		listener.onError(errorCode, message);
		
	}
}
