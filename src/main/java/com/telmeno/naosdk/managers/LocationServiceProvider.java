/*
 * Supplies the location variant of the generic service provider: it creates a LocationServiceImpl
 * around an internal adapter client, registers and unregisters that client and its power mode with
 * the core API, and reports the database versions. The adapter receives core events, turns each
 * LocationFix into an android.location.Location, and posts every event through postToListener to
 * the external NAOLocationListener. Per-instance state counts fixes flagged as limited accuracy
 * and remembers whether the first fix has been logged.
 */
package com.telmeno.naosdk.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import app.engine.services.location.LocationService;
import app.engine.services.location.LocationServiceImpl;

public class LocationServiceProvider extends INAOServiceProvider<NAOLocationListener, INAOLocationClient>
{
	/**
	 * Counts fixes whose accuracy carried the +1000 flag; it is never reset here, so the
	 * limited-accuracy notice fires only on the tenth flagged fix in this provider's lifetime.
	 */
	private int limitedAccuracyCount = 0;
	
	private LoggerNaoLocationListener loggerListener;
	/**
	 * Makes the first-fix log line appear once per provider instance.
	 */
	private boolean firstFixLogged = false;
	
	public LocationServiceProvider(	Context context, 
			Class<?> serviceClass,
            String apiKey,
			NAOLocationListener listener, 
			NAOSensorsListener sensorsListener) {
		super(context, serviceClass, apiKey, listener, sensorsListener);		
	}

	/**
	 * Creates the location service
	 */
	@Override
	public LocationService createService() {
		return new LocationServiceImpl(myClient, myContext);
	}
	
	/**
	 * Creates the INAOLocationClient that will be the adapter for received events
	 */
	@Override
	protected INAOLocationClient createClient() {
		return new LocationClientAdapter();
	}
	
	
	public String getDatabaseVersion() {
		// Returns "Unknown" while the service holds no NaoContext yet.
		if(NaoServiceManager.getService().getNaoContext()!=null)return NaoServiceManager.getService().getNaoContext().naoContextCore.getDatabaseVersions();
		else return "Unknown";
	}
	
	// set the internal power mode of the location service
	@Override
	public void setPowerMode(TPOWERMODE powerMode) {
		// The mode is kept in myPowerMode so the provider remembers the last request, then the
		// core is told to apply it to this client only.
		myPowerMode = powerMode;
		getCoreApi().setLocationClientPowerMode(myPowerMode, myClient);		
	}

	// register the location client to the core library api	
	@Override
	protected boolean registerClient() {		
		// The core's boolean is returned unchanged so the base class can tell whether registration
		// succeeded.
		return getCoreApi().registerLocationClient(myClient, myApiKey, myISensorRequestListener);		
	}

	// unregister the location client to the core library api
	@Override
	public void unregisterClient() {		
		getCoreApi().unregisterLocationClient(myClient);
	}	
	
	// location client adapter
	private class LocationClientAdapter extends INAOLocationClient
	{
		@Override
		public void onEnterSite(final String naositeId) {
			postToListener(new Runnable(){
				public void run() {
					// The listener is checked inside the posted task rather than before posting,
					// so a listener cleared between post and run is simply skipped.
					if(myExternalListener != null) {
						myExternalListener.onEnterSite(naositeId);
					}
				}				
			});
		}

		@Override
		public void onError(final NAOERRORCODE errorCode, final String message) {
			// The error is logged on the calling thread, before the listener call is posted.
			Log.writeToLog(LocationClientAdapter.class.getName(), "onError code=" + errorCode +" msg=" +  message);
			
			postToListener(new Runnable(){
				public void run() {
					if(myExternalListener != null) {
						myExternalListener.onError(errorCode, message);
					}
				}				
			});
		}

		@Override
		public void onExitSite(final String naositeId) {
			postToListener(new Runnable(){
				public void run() {
					if(myExternalListener != null) {
						myExternalListener.onExitSite(naositeId);
					}
				}				
			});
		}


		@SuppressLint("NewApi")
		@Override
		public void onNewLocation(LocationFix location) {
			
			if (!firstFixLogged) {
				firstFixLogged = true;
				Log.writeToLog(LocationClientAdapter.class.getName(), "First location received : " + location.getX() + ", " + location.getY() + ", " + location.getZ());
			}
			
			final Location androidLocation = new Location("NAOSDK");
	        androidLocation.setTime(location.getTime());
	        
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
	        {
	        	// Stamps the time of conversion, not of the fix; the setter needs API 17, hence
	        	// the guard.
	        	androidLocation.setElapsedRealtimeNanos (SystemClock.elapsedRealtimeNanos());
	        }
	        // X is taken as longitude, Y as latitude and Z as altitude.
	        androidLocation.setLongitude(location.getX());
	        androidLocation.setLatitude(location.getY());
	        androidLocation.setAltitude(location.getZ());

			// Vertical accuracy encodes the fix kind rather than a distance: 0 indoors, -500 on
			// the graph, -1000 otherwise, and a fix that is neither indoor nor on the graph also
			// loses its altitude.
			float verticalAccuracy = -1000;
	        if(location.getIsIndoor())
	        {
	        	verticalAccuracy = 0;
	        }
			else if(location.getIsOnGraph())
			{
				verticalAccuracy = -500;
			}
	        else
	        {
	        	androidLocation.removeAltitude();
	        }

	        double accuracy = location.getHrzAccuracy();
	        // A non-positive accuracy leaves the Location without any accuracy. Example: 1012.5 is
	        // flagged, becomes 12.5 m and bumps the counter; 8.0 is set unchanged.
	        if(accuracy >0) {
	            // an accuracy above 1000 flags a device with limited accuracy
	            if(accuracy > 1000) {
	                accuracy = (float) (accuracy - 1000);
	                limitedAccuracyCount +=1;
	                // The logger listener is fetched again on every flagged fix, and the notice
	                // fires only when the counter equals exactly 10, not on later fixes.
	                loggerListener = NaoServiceManager.getService().getNaoContext().getSensorsManager().getLoggerListener();

	                if(loggerListener != null && limitedAccuracyCount==10)
	                {
	                    loggerListener.deviceHasLimitedAccuracy();
	                }
	            }
	            androidLocation.setAccuracy((float)accuracy);
	        }

	        float heading = (float) location.getHeading();

	        // Bearing is folded into [0, 360): -90 becomes 270, -450 becomes 270 and 450 becomes
	        // 90; a heading of 720 or more, below -720, or NaN leaves no bearing set.
	        if (heading >= 0 && heading < 360) {
	            androidLocation.setBearing(heading);
	        }
	        else if (heading < 0 && heading >= -360) {
	            androidLocation.setBearing(360 + heading);
	        }
	        else if (heading < -360 && heading >= -720) {
	            androidLocation.setBearing(720 + heading);
	        }
	        else if (heading < 720 && heading >= 360) {
	            androidLocation.setBearing(heading - 360);
	        }

			Bundle bundle = new Bundle();
			// The extras hold the heading as received, before folding, under the key
			// heading_accuracy.
			bundle.putFloat("heading_accuracy", heading);
			androidLocation.setExtras(bundle);

	        // Android 8.0 (O)
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                androidLocation.setVerticalAccuracyMeters(verticalAccuracy);
            }

			// The bundle is set again after this key is added so the extras also carry
			// vertical_accuracy, which is the only place it appears below API 26.
			bundle.putFloat("vertical_accuracy", verticalAccuracy);
			androidLocation.setExtras(bundle);
	        
	        // androidLocation is final so the posted task can deliver it after this method
	        // returns.
	        postToListener(new Runnable(){
				public void run() {
					if(myExternalListener != null) {
						myExternalListener.onLocationChanged(androidLocation);
					}
				}
			});
		}

		@Override
		public void onStatusChanged(final TNAOFIXSTATUS fix_status ) {			
			postToListener(new Runnable(){
				public void run() {
					if(myExternalListener != null) {
						myExternalListener.onLocationStatusChanged(fix_status);
					}
				}				
			});
		}
	}
}
