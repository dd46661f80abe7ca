package app.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telmeno.helpers.Log;
import com.telmeno.models.LocationSample;
import com.telmeno.models.SensorControl;
import com.telmeno.models.SensorUpdateListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;

/**
 * The object owns a location listener that receives data from GPS/Network
 * and it is in charge of sending it across the APIs and to the parent object
 */

public class LocationSensor extends SensorControl
     implements LocationListener {

  /** Handler for registering callbacks **/
  protected LocationHandler handler;

  /** system location manager **/
  private LocationManager locationManager;

  /** receiver of location samples and location quality */
  private SensorUpdateListener dataSink;

  /** location sample filled with OS location updates */
  private LocationSample locationSample;

  /** request updates of a location listener */
  boolean updatesRequested = false;

  /** last-known status of the sensor */
  private int lastStatus = 0;

  /** Least time on location updates */
  private long minUpdateTime = 0;

  /**
   * Constructor of the sensor - upon creation start the worker thread and register
   * the new reference - the location service is obtained on the worker thread
   * @param context context used to reach the location service
   * @param observer observer notified of new data
   */
  public LocationSensor(ContextWrapper context, ISensorObserver observer) {

    setObserver(observer);

    // attach the context:
    this.context = context;

    // status:
    this.state = 0;

    workerThread = new Thread(this);
    workerThread.setName("OSLOC_Thread");
    // The location service is obtained in run, on this thread, so the handler's thread owns the
    // listener registration. It starts last, so run sees the context and its state 1 stands.
    workerThread.start();
  }

  /**
   * Checks whether the network or the GPS provider is enabled
   * @param context context used to reach the location service
   */
  public static boolean isAnyProviderEnabled(ContextWrapper context) {
    // Any exception, including a null manager, is logged and reported as no provider enabled.
    LocationManager locMngr = (LocationManager) context.getSystemService(
            Context.LOCATION_SERVICE);
    boolean result = false;
    try {
      result = (locMngr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
              locMngr.isProviderEnabled(LocationManager.GPS_PROVIDER));
    } catch (Exception e) {
      Log.alwaysError("OSLocSensor","Exception in OSLocSensor: checkLocationProviders Enabled  > " + e.getMessage());
    }
    return result;
  }

  /**
   * Upon request of updates continue to carry out data read
   * @return true if the sensor is running
   */
  private boolean requestUpdates() {
    // Request from this channel:
    if (state == 1 && locationManager != null) {
      try {
        // This guard keeps a second request from registering the listener twice. Both providers
        // use minimum distance 0 and minUpdateTime, which is 0 here.
        if (!updatesRequested) {
          Log.restricted(getClass().getName(), "requestLocationUpdates...Network");
          // A request without an explicit looper delivers callbacks on the calling thread's
          // looper. It runs here through the handler, on the worker thread.
          try {
            locationManager.requestLocationUpdates(
                  LocationManager.NETWORK_PROVIDER,
                  minUpdateTime,
                  0,
                  this);
          } catch (IllegalArgumentException noNetworkProvider) {
            Log.alwaysWarn(LocationSensor.class.getName(), "No network provider: " + noNetworkProvider.getMessage());
          }
          Log.restricted(getClass().getName(), "requestLocationUpdates...GPS");
          locationManager.requestLocationUpdates(
              LocationManager.GPS_PROVIDER,
              minUpdateTime,
              0,
              this);
          updatesRequested = true;
        }
        // This is reached with or without a new request. After an exception the state stays 1 and
        // the method returns false.
        state = 2;
        stoppedFlag = 0;

      } catch (SecurityException se) {
        Log.alwaysError(LocationSensor.class.getName(), "SecurityException in startSensor() > " + se.getMessage());
      } catch (IllegalArgumentException ile) {
        Log.alwaysError(LocationSensor.class.getName(), "IllegalArgumentException in startSensor() > " + ile.getMessage());
      } catch (RuntimeException re) {
        Log.alwaysError(LocationSensor.class.getName(), "RuntimeException in startSensor(): " + re.getMessage());
      }
      // A failed GPS request leaves no network request behind.
      if (state != 2) {
        locationManager.removeUpdates(this);
      }
    } else {
      Log.alwaysWarn(LocationSensor.class.getName(), "Cannot start Network Listener because previous status = " + state);
    }

    return (state == 2);
  }

  /**
   * Remove the request for the location manger
   */
  private void removeLocationUpdates() {
    // A single removeUpdates covers both providers because both were requested with this listener.
    if (state == 2 && locationManager != null) {
      locationManager.removeUpdates(this); // location manager is freed
      updatesRequested = false;
      state = 1;
      stoppedFlag = 1;
    }
  }

  /**
   * Start the operation
   * @return true if the request was passed to the worker thread
   */
  @Override
  public boolean startSensor() {
    // Returns false until run has created the handler. True only means the request was queued, not
    // that the sensor is running.
    boolean ret = (handler != null);

    // Request updates:
    if (ret) {
      handler.sendEmptyMessage(1); // request
    }

    return ret;
  }

  /**
   * Store the provider status and pass the location quality on to the sink when it changes
   * @param status provider status
   */
  public void setStatus(int status) {
    // Only changes are passed on. lastStatus starts at 0, OUT_OF_SERVICE, so an initial
    // out-of-service report sends nothing.
    if (status != lastStatus) {
      // Every status other than AVAILABLE, including TEMPORARILY_UNAVAILABLE, is reported as
      // unavailable.
      if (status != LocationProvider.AVAILABLE) {

        // with changes to NAOLocationVP, we chain location quality metrics:
        if (dataSink != null)
          dataSink.setLocationAvailable(false);
      } else {

        // with changes to NAOLocationVP, we chain location quality metrics:
        if (dataSink != null)
          dataSink.setLocationAvailable(true);
      }

      lastStatus = status;
    }
  }

  public boolean hasEnabledProvider() {

    // Before run sets locationManager, the call throws, is logged, and returns false.
    boolean result = false;
    try {
      result = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
          locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

    } catch(Exception e) {
      Log.alwaysError(LocationSensor.class.getName(),
          "Exception in OSLocSensor: checkLocationProviders Enabled  > " + e.getMessage());
    }
	 return result;
  }

  /**
   * Complete stopSensor operation
   */
  @Override
  public void stopSensor() {
    if (handler != null) {
      handler.sendEmptyMessage(2); // stopSensor the location listener
    }
  }

  /** Clean up for the sensor **/
  @Override
  protected void finalize() {
  }

  // SensorControl methods:
  @Override
  public boolean isActive() {

    return (hasEnabledProvider());
  }

  @Override
  public boolean isRunning() {

    return (state == 2);
  }

  /** Handler for callback cal to the worker thread **/
  protected static class LocationHandler extends Handler {

    /** reference variable within the handler to the owning sensor **/
    protected WeakReference<LocationSensor> owner;

    /**
     * Location manager handler
     * @param sensor sensor served by this handler
     */
    public LocationHandler(final LocationSensor sensor) {
      // A weak reference keeps the handler from holding the sensor alive. Messages that arrive
      // after the sensor is collected are ignored.
      owner = new WeakReference<LocationSensor>(sensor);
    }

    /** Handler invoked when a message is passed to the worker thread **/
    @Override
    public void handleMessage(Message pMsg) {

      LocationSensor o = owner.get();

      if (pMsg != null && o != null) {
        switch (pMsg.what) {
          case 1: // request:
            o.requestUpdates();
            break;
          case 2: // stopSensor:
            o.removeLocationUpdates();
            break;
          default:
            Log.alwaysError(LocationHandler.class.getName(), "Unexpected message!");
        }
      }
    }
  }

  /** Called with each new OS location **/
  @Override
  public void onLocationChanged(Location location) {
    // A fix without accuracy leaves the reported status unchanged.
    if (location.hasAccuracy()) {
      setStatus (LocationProvider.AVAILABLE);
    }

    // Update sample:
    locationSample.update(System.currentTimeMillis(), location);

    // Status log:
    Log.restricted(LocationSensor.class.getName(), "OS location update; accuracy : " + location.getAccuracy()
        + " meters");

    // Output:
    if (dataSink != null)
      dataSink.onLocationSample(locationSample);


    if (observer != null)
      observer.notifyOfNewData(TSENSORTYPE.LOCOS, locationSample.getData());
  }

  @Override
  public void onProviderDisabled(String provider) {

    Log.alwaysWarn(LocationSensor.class.toString(),
        "[" + provider + "] Provider is disabled");
  }

  @Override
  public void onProviderEnabled(String provider) {

    Log.alwaysWarn(LocationSensor.class.toString(), "[" + provider + "] Provider is enabled");
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

    setStatus(status);
  }
  @Override
  public void pause() {

  }
  @Override
  public void resume(){

  }

  @Override
  public void reset() {
    // The state is saved first, so the sensor is only restarted if it was running before the stop.
    int previousState = state;
    changeState(1, 0);
    if(previousState == 2){
      changeState(0, 0);
    }
  }

  /**
   * Run handler for the worker thread
   */
  @Override
  public void run() {
    Looper.prepare();
    looper = Looper.myLooper();
    if (context != null) {
      locationManager = (LocationManager) context.getSystemService(
          Context.LOCATION_SERVICE);
    }

    // Without a location service the state stays 0, so requestUpdates refuses to start.
    if (locationManager == null) {
      Log.alwaysError(LocationSensor.class.getName(), "Error : Cannot initialize OS Location Service");

    } else {
      state = 1;
        hasEnabledProvider();
    }

    // initiate the hander:
    handler = new LocationHandler(this);

    // initiate location sample:
    locationSample = new LocationSample();

    // The handler and the sample are created before this, so messages and location callbacks only
    // run once they exist.
    stoppedFlag = 1;
    Looper.loop();
  }

  @Override
  public void setPowerMode(TSENSORPOWERMODE tsensorpowermode) {

  }

  @Override
  public void start() {
    Log.alwaysWarn(LocationSensor.class.getName(), "Starting OSLoc sensors from native .....");
    changeState(0, 0);
  }

  @Override
  public void stop() {
    Log.alwaysWarn(LocationSensor.class.getName(), "Stoping OSLoc sensors from native .....");
    changeState(1, 0);
  }

}
