/*
 * Owns the device sensors (WiFi, BLE, MEMS, OS location, magnetometer) and keeps at most one of
 * each. The native core obtains them through create, and the logger starts or stops them through
 * setSensorsEnabled. Both paths build a missing sensor on demand and otherwise reuse the existing
 * instance, and create also swaps in the observer it is given. Count events from the WiFi and BLE
 * sensors come back through onSensorEvent and go to the logger listener under a lock. Wakelock
 * requests from the core are filtered by API level, OS geofence state and background permission
 * before NaoServiceManager acquires or releases the lock.
 */
package com.telmeno.naosdk.managers;

import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleBeaconsCountUpdate;
import com.telmeno.models.SensorUpdate;
import com.telmeno.models.SensorUpdateListener;
import com.telmeno.models.WifiApsCountUpdate;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.naosdk.controllers.CoverageHelper;

import app.sensors.BleSensor;
import app.sensors.BleSensorBase;
import app.sensors.LocationSensor;
import app.sensors.MagnetoSensor;
import app.sensors.MemsSensor;
import app.sensors.WifiSensor;

import java.util.ArrayList;

public class SensorProxyFactory  extends ISensorProxyFactory implements SensorUpdateListener{

	/**
	 * These stay null until create or initSensors first builds them, so every user checks them for
	 * null.
	 */
	protected WifiSensor wifiSensor;
	protected BleSensorBase bleSensor;
	protected MemsSensor memsSensor;
	protected LocationSensor locosSensor;
	protected MagnetoSensor magnetoSensor;

    private ContextWrapper context;
	/**
	 * Guards onSensorEvent so that sensor threads notify the logger listener one at a time.
	 */
	private Object lock = new Object();

	private LoggerNaoLocationListener loggerListener;
	
	/**
	 * Only stores the context; no sensor exists until create or setSensorsEnabled runs.
	 */
	public SensorProxyFactory(ContextWrapper context){
		super();
		this.context = context;
	}

	private boolean hasBluetoothPermissions(ContextWrapper contextWrapper)
	{
		// Verify that all required bluetooth permissions have been granted.
		int bluetoothPermission = contextWrapper.getApplicationContext().checkCallingOrSelfPermission(BLUETOOTH);
		int adminBluetoothpPermission = contextWrapper.getApplicationContext().checkCallingOrSelfPermission(BLUETOOTH_ADMIN);
			
		// Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; if either is missing, no BLE sensor
		// is built.
		return (bluetoothPermission == PackageManager.PERMISSION_GRANTED && adminBluetoothpPermission == PackageManager.PERMISSION_GRANTED);
	}
	
	private boolean initBleSensor(ContextWrapper contextWrapper, final ISensorObserver observer)
	{		
		if( hasBluetoothPermissions(contextWrapper) )
		{
			// BLE scanning needs API 18 (JELLY_BEAN_MR2); older devices get no BLE sensor and
			// false.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				Log.alwaysWarn(SensorProxyFactory.class.getName(), "Device on version >= 4.3  -> Create BleSensor43");
				bleSensor = new BleSensor(contextWrapper, observer);
				
				// True only when the platform reports BLE support; every other path logs its
				// reason and returns false.
				if(bleSensor.isBleSupported())
				{
					return true;					
				}
				else
				{
					Log.alwaysWarn(SensorProxyFactory.class.getName(), "BlueTooth LE not suported for this device: " +Build.MODEL );
				}				
			}
			else
			{
				Log.alwaysWarn(SensorProxyFactory.class.getName(), "BlueTooth not started for this android version : " +android.os.Build.VERSION.SDK_INT );
			}
		}
		else
		{
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "BLUETOOTH permission not granted to the given package ..." );
		}
		return false;
	}
	
	private void initSensors()
	{
		// Sensors built here have no observer yet; a later create call attaches the native
		// observer to the same instance.
		if(wifiSensor == null){
			wifiSensor = new WifiSensor(context, null, false);			
			wifiSensor.setEventListener(this);			
		}
		if(bleSensor == null){
			// The event listener is attached only when BLE initialisation succeeded, so count
			// events come only from a supported BLE sensor.
			if(initBleSensor(context, null)){
				bleSensor.setEventListener(this);
			}
		}
		
		if(memsSensor == null){
			memsSensor = new MemsSensor(context,  null);
		}
		
		if(locosSensor == null){
			locosSensor = new LocationSensor(context, null);
		}
		
		// Built after memsSensor because the magnetometer is constructed on top of the MEMS
		// sensor.
		if(magnetoSensor == null){
			magnetoSensor = new MagnetoSensor(context, memsSensor);
		}
	}
	
	public BleSensorBase getBleSensor(){
		return bleSensor;
	}
	
	public void stopAllSensors()
	{
		// Each non-null sensor is quit, and the references are left in the fields.
		if(wifiSensor != null)
		{
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "quit wifi sensor  .....");
			wifiSensor.quit();
		}
		
		if(bleSensor != null)
		{
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "quit ble sensor  .....");
			bleSensor.quit();
		}
		
		if(locosSensor != null)
		{
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "quit osloc sensor  .....");
			locosSensor.quit();
		}
		
		if(memsSensor != null)
		{
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "quit mems sensor  .....");
			memsSensor.quit();
		}
		
		
		if(magnetoSensor != null)
		{
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "quit mems magneto sensor  .....");
			magnetoSensor.quit();
		}
	}
	
	@Override
	public void onSensorEvent(SensorUpdate event) {	
		synchronized (lock){
			
			// catch the detected number of wifis
			if (event.getClass() == WifiApsCountUpdate.class){
				int count = ((WifiApsCountUpdate)event).getApCount(); 
				if(loggerListener != null)
 					loggerListener.NotifyWifiAPsNumberUpdate(count);
			}else if (event.getClass() == BleBeaconsCountUpdate.class){
				// catch the detected number of ble beacons
				int count = ((BleBeaconsCountUpdate)event).getBeaconCount();
				if(loggerListener != null)
 					loggerListener.NotifyBleBeaconsNumberUpdate(count);
			}
		}
	}
	
	public void setLoggerListener(LoggerNaoLocationListener listener) {	
		this.loggerListener = listener;
	}

	public LoggerNaoLocationListener getLoggerListener() {
		return loggerListener;
	}

	@Override
	public void onStateChanged(boolean enabled) {
		
	}

	/**
	 * setState(0, 1) starts a sensor and setState(1, 1) stops it. A
	 * sensor that is still null is skipped.
	 */
	public void setSensorsEnabled(boolean wifi, boolean ble, boolean mems, boolean locos){
		// ensure that sensors are created
		initSensors();
				
		if(wifiSensor != null && wifi)
		{
			wifiSensor.setState(0, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Starting wifi sensors from logger .....");
		}
		else if(wifiSensor != null && !wifi)
		{
			wifiSensor.setState(1, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Stoping wifi sensors from logger .....");
		}
				
		if(bleSensor != null && ble)
		{
			bleSensor.setState(0, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Starting ble sensors from logger .....");
		}
		else if(bleSensor != null && !ble)
		{
			bleSensor.setState(1, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Stoping ble sensors from logger .....");
		}
				
		if(locosSensor != null && locos)
		{
			locosSensor.setState(0, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Starting locos sensors from logger .....");
		}
		else if(locosSensor != null && !locos)
		{
			locosSensor.setState(1, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Stoping locos sensors from logger .....");
		}
		
		if(memsSensor != null && mems)
		{
			memsSensor.setState(0, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Starting mems sensors from logger .....");
		}
		else if(memsSensor != null && !mems)
		{
			memsSensor.setState(1, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Stoping mems sensors from logger .....");
		}
		
		// The magnetometer follows the mems flag, so mems=false stops both the MEMS and the
		// magnetometer sensor.
		if(magnetoSensor != null && mems)
		{
			magnetoSensor.setState(0, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Starting mems magneto sensors from logger .....");
		}
		else if(magnetoSensor != null && !mems)
		{
			magnetoSensor.setState(1, 1);
			Log.alwaysWarn(SensorProxyFactory.class.getName(), "Stoping mems magneto sensors from logger .....");
		}
	}
	
	@Override
	public void bleResetEnabled(boolean enabled) {
		// Does nothing while no BLE sensor exists.
		if(bleSensor!= null)bleSensor.setResetEnabled(enabled);	
	}
	
	@Override
	public ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver observer) {	
		Log.restricted(SensorProxyFactory.class.getName(),"Create ISensorProxy from native : " +sensorType);
		
		// Each case returns the cached sensor or builds it on first use; null comes back for an
		// unknown type or when BLE cannot be initialised, so the caller must handle null.
		switch(sensorType)
		{
			case WIFI:
				if(wifiSensor == null){
					wifiSensor = new WifiSensor(context, observer, false);
				}
				else{
					wifiSensor.setObserver(observer);
				}
				// The event listener is set on every call, so a sensor first built by initSensors
				// keeps reporting WiFi counts.
				wifiSensor.setEventListener(this);
				return wifiSensor;
				
			case BLE:
				if(bleSensor == null)
				{
					if(initBleSensor(context, observer)){
						bleSensor.setEventListener(this);
						return bleSensor;
					}
					else break;
				}
				else{
					bleSensor.setObserver(observer);
				}
				
				bleSensor.setEventListener(this);				
				return bleSensor;
				
			case MEMS:
				if(memsSensor == null){
					memsSensor = new MemsSensor(context, observer);
				}
				else{
					memsSensor.setObserver(observer);
				}
				return memsSensor;
				
			case LOCOS:
				if(locosSensor == null){
					locosSensor = new LocationSensor(context, observer);
				}
				else{
					locosSensor.setObserver(observer);
				}
				return locosSensor;
				
			case MEMS_MAGNETO:
				if(magnetoSensor == null)
				{
					// Built on whatever memsSensor holds at this moment, so requesting MEMS first
					// gives the magnetometer a real MEMS sensor.
					magnetoSensor = new MagnetoSensor(context, memsSensor);				
				}
				else	
					magnetoSensor.setObserver(observer);
				return magnetoSensor;
				
			default:
				Log.alwaysWarn(SensorProxyFactory.class.getName(), "sensorType problem ...");
				break;
		}
		
		return null;
	}
	
	@Override
	public void releaseWakelock(boolean sensoring) {
		// && binds tighter than ||, so the lock is released unless the core is sensing on a device
		// below API 26 inside an OS geofence; on API 26 and up it is always released.
		if(!sensoring ||
				Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !AndroidGeofencingService.isInsideOSGeofence(context)
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			NaoServiceManager.releaseWakeLock();		
	}

	@Override
	public void requestWakelock(boolean sensoring) {
		// Acquired when not sensing, when below API 26 and inside an OS geofence, or on API 26 and
		// up when CoverageHelper allows background work; sensing below 26 outside a geofence, or
		// on 26+ without background permission, takes no lock.
		if(!sensoring ||
				Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AndroidGeofencingService.isInsideOSGeofence(context)
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CoverageHelper.isBackgroundAllowed(context))
			NaoServiceManager.acquireWakeLock(context.getApplicationContext());		
	}
	
	
	@Override
	public void setBLEDevicesScanFilter(ArrayList<String> addressList) {
		// The filter is dropped while no BLE sensor exists; it is not stored for a sensor built
		// later.
		if (bleSensor != null) {
			Log.alwaysWarn("SCANFILTER", "size: "+addressList.size() );
			bleSensor.setScanFilter( addressList );
		}
		
	}

	@Override
	public void setUuidMap(UuidMap uuidMap) {
		// Same rule as the scan filter: the map is ignored while bleSensor is null.
		if (bleSensor != null) {
			bleSensor.setUuidMap( uuidMap );
		}
	}
}
