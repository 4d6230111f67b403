package com.welrinex.android.sleep;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/* SensorReaderService: Samples accelerometer, gyroscope and light sensors
 * 
 * Purpose:
 * 1) Register listeners for accelerometer, gyroscope and light sensors
 * 2) Start new tasks for handling the incoming SensorEvents
 * 3) Package SensorEvents into reading objects
*/

public class SensorReaderService extends Service implements SensorEventListener {

	static final String tag = SensorReaderService.class.getName();
	private SensorManager sensorManager = null;

	/**
	 * Each *Done flag is true when that sensor has nothing left to do. onStartCommand sets one
	 * false to begin a run, and stopIfIdle stops the service only when all three are true again.
	 */
	boolean lightDone = true;	
	/**
	 * A value of -1 means no event has arrived since the last start. The first event then sets the
	 * base time.
	 */
	private long accelBaseTime = -1;
	private long accelLastTime = -1;
	private boolean accelDone = true;
	private long gyroBaseTime = -1;
	private long gyroLastTime = -1;
	private boolean gyroDone = true;
	
	/**
	 * Stays null below Honeycomb, and every task then falls back to the default AsyncTask
	 * execute().
	 */
	ThreadPoolExecutor executor = null;
	
	/**
	 * Event timestamps are in nanoseconds, so dividing by 1,000,000 gives milliseconds.
	 */
	private void handleAccel(SensorEvent event) {
		if (accelBaseTime == -1) {
			accelBaseTime = event.timestamp/1000000;
			// Placing the last time 250 ms before the base lets the very first event pass the 250
			// ms gate.
			accelLastTime = accelBaseTime-250;
		}

		// Process events only during the first 2 seconds of a requested recording
		if (!accelDone && event.timestamp/1000000 - accelBaseTime <= 2*1000) {
			// For example, with a base of 1000 ms, events at 1000, 1250, ..., 3000 ms pass, which
			// gives at most 9 tasks per run.
			if (event.timestamp/1000000 - accelLastTime >= 250) { // 4 Hz
				accelLastTime = event.timestamp/1000000;
				if (executor != null) {
					new AccelTask(this, event).executeOnExecutor(executor);
				} else {
					new AccelTask(this, event).execute();					
				}							
			}		
		} else {
			// Any event past the 2 s window, or with no run requested, marks the accelerometer done.
			// The listener stays registered, so later events keep calling stopIfIdle.
			accelDone = true;
			stopIfIdle();	
		}			
	}
	
	/**
	 * Same windowing as handleAccel, applied to the uncalibrated gyroscope.
	 */
	private void handleGyro(SensorEvent event) {
		if (gyroBaseTime == -1) {
			gyroBaseTime = event.timestamp/1000000;
			gyroLastTime = gyroBaseTime-250;
		}

		// Process events only during the first 2 seconds of a requested recording
		if (!gyroDone && event.timestamp/1000000 - gyroBaseTime <= 2*1000) {
			if (event.timestamp/1000000 - gyroLastTime >= 250) { // 4 Hz
				gyroLastTime = event.timestamp/1000000;
				if (executor != null) {
					new GyroTask(this, event).executeOnExecutor(executor);
				} else {
					new GyroTask(this, event).execute();					
				}							
			}		
		} else {
			gyroDone = true;
			stopIfIdle();	
		}					
	}

	/**
	 * @category HelperFunction
	 */
	public synchronized void registerSensors() {		
		// Only the first call registers listeners; later start commands reuse them until onDestroy
		// clears sensorManager.
		if (sensorManager == null) {
			sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);										

			// Register accelerometer listener to be sampled 4 times per second
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					250000); // Note that this value is used as delay (μs), not sample rate (Hz)

			// Register uncalibrated gyroscope listener to be sampled 4 times per second
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// The uncalibrated gyroscope sensor type exists only from API 18.
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
						250000); // μs
			}

			// Register light sensor to be sampled every 60 seconds
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), 
					60000000); // return value every 60 s			
		}
	}

	/**
	 * Stops the service once accelerometer, gyroscope and light readings are all done.
	 */
	public void stopIfIdle() {
		// When the pool exists, a background thread waits up to 20 s while queued tasks finish;
		// later calls before onDestroy find the pool shut down and start no other.
		if (accelDone && lightDone && gyroDone) {
			Logger.log(tag, "Stopping SensorReaderService", Log.DEBUG);
			if (executor != null && !executor.isShutdown()) {
				executor.shutdown();
				new Thread() { public void run() { try {
					if (!executor.awaitTermination(20, TimeUnit.SECONDS)) {
						Logger.log(tag, "Timed out, threads killed", Log.WARN);
						// shutdownNow interrupts tasks that are still running.
						executor.shutdownNow();
					}
				} catch (InterruptedException e) {
					Logger.log(tag, "ThreadPoolExecutor: " +e.toString(), Log.ERROR);
				} } }.start();
			}
			stopSelf(); // stop service if all sensors have completed execution
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	@Override
	public IBinder onBind(Intent intent) {		
		// The service is only started, never bound.
		throw new UnsupportedOperationException("Bind not supported");
	}	

	@Override
	public void onCreate() {
		super.onCreate();	
		if (executor == null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// The pool has 20 threads and a 20-slot queue. When both are full,
				// executeOnExecutor throws, and onSensorChanged catches and logs it.
				LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(20);
				executor = new ThreadPoolExecutor(20, 20, 10, TimeUnit.SECONDS, queue);
			}
		}
	}	

	@Override
	public void onDestroy() {
		// stop listening to sensors
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;			
		}
		super.onDestroy();
	}

	/**
	 * Callback function for sensor manager.  
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {		
		// The catch keeps a failing task submission from propagating back into the sensor
		// callback.
		try {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {				
				handleAccel(event);	
			} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {				
				handleGyro(event);	
			} else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				// Light events are handled only while a light run is pending. LightTask sets
				// lightDone back to true after its write.
				if (!lightDone) {
					if (executor != null) {
						new LightTask(this, event).executeOnExecutor(executor);
					} else {
						new LightTask(this, event).execute();					
					}							
				}					
			} else {
				Logger.log(tag, "Update from unregistered sensor type "+ event.sensor.getName(), Log.ERROR);
			}
		} catch (Exception e) {
			Logger.log(tag, "onSensorChanged(): " +e.toString(), Log.ERROR);
		}
	}

	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts this sticky service; it is only logged.
		if (intent != null) {
			// Only the first matching extra is honoured, checked in the order light, accel, gyro.
			if (intent.hasExtra("light")) {
				lightDone = false;
				registerSensors();						
			} else if (intent.hasExtra("accel")) {			
				accelDone = false;
				// Resetting both times makes the next event start a fresh 2 s window.
				accelBaseTime = -1;
				accelLastTime = -1;
				registerSensors();						
			} else if (intent.hasExtra("gyro")) {	
				// Without an uncalibrated gyroscope no gyro event comes, so there is no run to wait for
				gyroDone = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
						|| ((SensorManager) getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) == null;
				gyroBaseTime = -1;
				gyroLastTime = -1;
				registerSensors();	
				stopIfIdle();
			} else {
				Logger.log(tag, "Invalid intent", Log.ERROR);					
			}				
		} else {
			Logger.log(tag, "Null intent", Log.ERROR);			
		}

		// "If this service's process is killed while it is started (after returning from onStartCommand(Intent, int, int)), 
		// then leave it in the started state but don't retain this delivered intent. 
		// Later the system will try to re-create the service. 
		// Because it is in the started state, it will guarantee to call onStartCommand(Intent, int, int) after creating the new service instance; 
		// if there are not any pending start commands to be delivered to the service, 
		// it will be called with a null intent object, so you must take care to check for this.
		// 
		// This mode makes sense for things that will be explicitly started and stopped to run for arbitrary periods of time
		// , such as a service performing background music playback."
		return Service.START_STICKY;
	}

}
