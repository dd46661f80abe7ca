package app.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.telmeno.helpers.Log;
import com.telmeno.models.MemsSample;
import com.telmeno.models.MemsSampleBatch;
import com.telmeno.models.SensorControl;
import com.telmeno.models.SensorUpdateListener;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.util.List;

/**
 * Android sensors data collection
 */
public class MemsSensor extends SensorControl 
     implements SensorEventListener {


  private MemsSample currentSample;

  private SensorManager sensorManager;

  private long lastTimestamp;

  private SensorUpdateListener dataSink;

  /** samples collected since the last publication */
  private MemsSampleBatch sampleBuffer;

  private boolean gyroscopeEnabled = false;
  private long lastBatchTime;

  private float[] rotationMatrix;
  private float[] inclinationMatrix;
  private float[] rawValues;
  private float[] adjustedValues;
  private float[] orientationAngles;
  private int displayRotation;

  /** event timestamp of the first event, base for the time conversion */
  private long baseTimestamp;

  /** wall-clock time of the first event */
  private long baseWallClock;

  private boolean firstEvent;

  /** list of sensors the device supports */
  private List<Sensor> sensorList;

  /**
   * MEMS-sensors constructor
   * @param context context used to reach the system services
   * @param observer observer notified of new data
   */
  public MemsSensor(ContextWrapper context, ISensorObserver observer) {
    setObserver(observer);

    // The worker thread only runs a looper and never reads the context, so it can start before the
    // context is stored. The flag is set first, so a start that beats the thread keeps its 0.
    stoppedFlag = 1;
    workerThread = new Thread(this);
    workerThread.setName("MS_Thread");
    workerThread.start();

    // -1 marks a sensor built without a context; startSensor accepts only state 1.
    this.state = (context == null) ? -1 : 1;

    if (context != null) {
      this.context = context;
    }
  }


  /**
   * Completely stop the sensor from listening
   */
  private synchronized void unregisterListeners() {
    if (sensorManager != null) {

      sensorManager.unregisterListener(this);
    }
  }

  /**
   * Update data based on the particular sensor type
   * @param event sensor event to process
   */
  private synchronized void processEvent(final SensorEvent event) {
	// Events that arrive before registerSensors has created the sample and the batch are dropped.
	if(currentSample == null || sampleBuffer == null){
		 return ;
	}
	    // Events whose timestamps are at most 1 ns apart are merged into one sample. A later
	    // timestamp first stores a copy of the sample built so far. The first event has
	    // lastTimestamp 0, so no empty sample is stored.
	    if (event.timestamp - lastTimestamp > 1) {
      if (lastTimestamp > 0) {
        // new event timestamp: store a copy of the current sample
        // and clear its gyroscope values
        MemsSample previousSample = new MemsSample(currentSample);
        sampleBuffer.addSample(previousSample);

        // Only the gyroscope is cleared, so a sample without a gyroscope event carries zero rates
        // rather than the previous ones. All other fields carry over from the previous event.
        currentSample.gyroscope[0] = 0;
        currentSample.gyroscope[1] = 0;
        currentSample.gyroscope[2] = 0;
      }
      lastTimestamp = event.timestamp;
    }


    // update timestamp: event nanoseconds converted to wall-clock milliseconds
    final long millis = (event.timestamp - baseTimestamp) / 1000000L + baseWallClock;
    // For example, baseTimestamp 5,000,000,000 ns and an event at 5,250,000,000 ns give
    // baseWallClock + 250 ms.
    currentSample.timestamp = millis;

    int sensorType ;
	boolean scaledecompute = false;
	// Values are only stored while running (state 2); outside it only the grouping and the
	// timestamp are updated.
	if(super.state == 2){
		scaledecompute = true;
	}

    if (scaledecompute ) {

      // apply compensation for capturing data:
      displayRotation = ((WindowManager) context.getSystemService(
          Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
      adjustedValues = event.values.clone();


      // rawValues keeps the last gravity (or accelerometer) values before the axis remapping: the
      // magnetic heading below needs them beside the magnetic field.
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_GRAVITY) {
        rawValues = event.values.clone();
      }

      // The x and y axes are remapped to the current screen rotation, and z is left unchanged. For
      // example, under ROTATION_90 the event (x, y) becomes (-y, x).
      if (displayRotation == Surface.ROTATION_270) {
          adjustedValues[0] = event.values[1];
          adjustedValues[1] = -event.values[0];
      }else if (displayRotation == Surface.ROTATION_90) {
          adjustedValues[0] = -event.values[1];
          adjustedValues[1] = event.values[0];
      }else if (displayRotation == Surface.ROTATION_180) {
          adjustedValues[0] = -event.values[0];
          adjustedValues[1] = -event.values[1];
      }

      int sensorType1 = event.sensor.getType();

      if (sensorType1 == Sensor.TYPE_ACCELEROMETER || sensorType1 == Sensor.TYPE_LINEAR_ACCELERATION
              || sensorType1 == Sensor.TYPE_GRAVITY) {
          // For example, 9.80665 m/s² on an axis becomes -1.0.
          for (int i = 0; i < 3; ++i) { // convert acceleration to g-force and invert sign
              adjustedValues[i] = -adjustedValues[i] / SensorManager.GRAVITY_EARTH;
          }
      }

      sensorType = event.sensor.getType();
      switch (sensorType) {
        // The accelerometer also fills gravity and acceleration, so these fields are set when
        // there is no gravity or linear acceleration sensor. Later events from those sensors
        // overwrite them.
        case Sensor.TYPE_ACCELEROMETER:
          currentSample.accelerometer = adjustedValues.clone();
          sampleBuffer.setAccelerometerAvailable(true); // accelerometer data available now
          currentSample.gravity = adjustedValues.clone();
          sampleBuffer.setGravityAvailable(true); // gravity data available now
          currentSample.acceleration = adjustedValues.clone();
          break;
        case Sensor.TYPE_GRAVITY:
          currentSample.gravity = adjustedValues.clone();
          sampleBuffer.setGravityAvailable(true); // gravity data available now
          currentSample.acceleration = adjustedValues.clone();
          break;
        case Sensor.TYPE_LINEAR_ACCELERATION:
          currentSample.acceleration = adjustedValues.clone();
          break;
        case Sensor.TYPE_GYROSCOPE:
          currentSample.gyroscope = adjustedValues.clone();
          sampleBuffer.setGyroscopeAvailable(true); // gyroscope data available now
          break;
        case Sensor.TYPE_ROTATION_VECTOR:
          currentSample.rotationVector = adjustedValues.clone();
          sampleBuffer.setRotationVectorAvailable(true); // rotation vector data available now
          // The matrix is built from the unrotated event values. The screen rotation is added
          // afterwards as displayRotation × 90 degrees, for example ROTATION_90 (1) gives +90. The
          // result is not wrapped, so it ranges from -180 to 450.
          SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
          SensorManager.getOrientation(rotationMatrix, orientationAngles);
          currentSample.rotationHeading = (float) Math.toDegrees(orientationAngles[0]) + (displayRotation * 90);
          break;
        case Sensor.TYPE_MAGNETIC_FIELD:
          currentSample.magneticField = adjustedValues.clone();
          sampleBuffer.setMagneticFieldAvailable(true); // magnetic field data available now
          currentSample.magneticAccuracy = event.accuracy;
          SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, rawValues, event.values);
          SensorManager.getOrientation(rotationMatrix, orientationAngles);
          currentSample.magneticHeading = (float) Math.toDegrees(orientationAngles[0]) + (displayRotation * 90);
          break;
      }
    }

  }


  /**
   * Pass the collected samples on to the sink and the observer, then start a new batch
   */
  private void publishSample() {

    // Outside state 2 nothing is published and the batch keeps growing.
    if (super.state == 2) {

      if (dataSink != null && sampleBuffer != null) {
        // Chain sink
        dataSink.onMemsSamples(sampleBuffer);
      }
      if (observer != null) {
        // Chain observers
        observer.notifyOfNewData(TSENSORTYPE.MEMS, sampleBuffer.getData());
      }

      // A new batch is created after each publication, so the batch just passed on is never
      // refilled.
      sampleBuffer = new MemsSampleBatch();
    }

  }


  /**
   * Register the accelerometer, gravity, linear acceleration and rotation vector sensors,
   * and the gyroscope when it is enabled
   *
   * @return true
   */
  private boolean registerSensors() {

    // reset samples:
    currentSample = new MemsSample();
    sampleBuffer = new MemsSampleBatch();
    adjustedValues = new float[3];
    rawValues = new float[3];
    orientationAngles = new float[3];
    rotationMatrix = new float[9];
    inclinationMatrix = new float[9];

    // Resetting these makes the first event after a restart rebase the time and skip storing a
    // sample.
    lastTimestamp = 0;
    lastBatchTime = 0;
    firstEvent = true;

    // get sensor manager:
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    // Retrieve a list of supported sensors
    boolean doRegister = false;
    // Every listed sensor of a matching type is registered, including several of the same type.
    sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for (Sensor sensor: sensorList) {
      doRegister = false;
      switch (sensor.getType()) {
        case Sensor.TYPE_ROTATION_VECTOR:
        case Sensor.TYPE_ACCELEROMETER:
        case Sensor.TYPE_GRAVITY:
        case Sensor.TYPE_LINEAR_ACCELERATION: {
          doRegister = true;
          break;
        }
        case Sensor.TYPE_GYROSCOPE:
          // gyroscopeEnabled is only ever set here, never cleared, so it stays on for later
          // restarts.
          if(gyroscopeMode == 1){
            gyroscopeEnabled = true;
          }
          doRegister = gyroscopeEnabled;
          break;
        default:
          //Do nothing
          break;
      }

      if (doRegister) {
        sensorManager.registerListener(this, // listener
            sensor, // sensor associated with this listener
            SensorManager.SENSOR_DELAY_GAME); // data collection rate (delay)
      }
    }

    // Always true; a sensor type the device lacks is simply not registered.
    return true;
  }


  /**
   * This method allows activation of a given sensor
   * @param aSensor sensor to listen to
   */
  public void registerSensor(final Sensor aSensor) {

    // The magnetometer may be switched before this sensor has started and set sensorManager.
    if (sensorManager == null) {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    sensorManager.registerListener(
        this,
        aSensor,
        SensorManager.SENSOR_DELAY_GAME);
  }


  @Override
  public boolean startSensor() {
    boolean succ = false;
    if (state != 1) {
      Log.alwaysWarn(MemsSensor.class.getName(), "Cannot start MEMS sensor: previous state = " + state);
    } else if (registerSensors()) {
      // Only this path sets state 2, which processEvent and publishSample need before they store
      // or emit data.
      state = 2;
      this.stoppedFlag = 0;
      succ = true;
    } else {
      state = -1;
      Log.alwaysWarn(MemsSensor.class.getName(), "Cannot start MEMS sensor: not available = " + state);
    }

    return succ;
  }


  /**
   * This method allows deactivation of a given sensor
   * @param aSensor sensor to stop listening to
   */
  public void unregisterSensor(final Sensor aSensor) {

    if (sensorManager == null) {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    this.sensorManager.unregisterListener(this, aSensor);
  }


  public boolean isAvailable() {

    return (context.getSystemService(Context.SENSOR_SERVICE) != null);
  }


  @Override
  public void stopSensor() {


    if (state != 2 ) {
      Log.restricted(MemsSensor.class.getName(), "Cannot stop MEMS sensor: previous state = " + state);

    } else {
      unregisterListeners();
      // Back to state 1 so startSensor can register again, which also resets the sample and the
      // batch.
      state = 1;
      this.stoppedFlag = 1;
    }
  }


  @Override
  protected void finalize() {
  }

  // SensorControl methods:

  @Override
  public boolean isActive() {

    return isAvailable();
  }

  @Override
  public boolean isRunning() {

    return (state == 2);
  }


  // SensorEventListener methods:

  @Override
  public void onAccuracyChanged(final Sensor aSensor,
      final int aAccuracy) {
  }

  @Override
  public void onSensorChanged(final SensorEvent event) {
	  if (event != null) {
		  // The first event fixes the base for the time conversion. It also starts the publication
		  // interval, so the first batch goes out about one second later.
		  if (firstEvent) {
        baseTimestamp = event.timestamp;
        lastBatchTime = baseTimestamp;
        baseWallClock = System.currentTimeMillis();
        firstEvent = false;
      }
      processEvent(event);
      // For example, with lastBatchTime 0 an event at 1,000,000,001 ns publishes.
      if (event.timestamp - lastBatchTime > 1*Math.pow(10, 9)) { // Emit events only once a second:
        lastBatchTime = event.timestamp;
        publishSample();
      }

	  }
  }
  @Override
   public void pause() {

  }
  @Override
   public void resume(){

    }

  @Override
  public void reset() {
    // Does the same as stop() followed by start(), but only while running with flag 0.
    if(super.state == 2 && super.stoppedFlag == 0) {
      changeState(1, 0);
      changeState(0, 0);
    }
  }


  /**
   * Run handler for the worker thread
   */
  @Override
  public void run() {
    // Looper.loop() blocks this thread until the looper quits.
    Looper.prepare();
    looper = Looper.myLooper();
    Looper.loop();
  }

  @Override
  public void setPowerMode(TSENSORPOWERMODE tsensorpowermode) {

  }

  @Override
  public void start() {
    Log.alwaysWarn(MemsSensor.class.getName(), "Starting Mems sensors from native .....");
    changeState(0, 0);
  }

  @Override
  public void stop() {
    Log.alwaysWarn(MemsSensor.class.getName(), "Stoping Mems sensors from native .....");
    changeState(1, 0);

  }

}
