package com.welrinex.android.sleep;

import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.welrinex.android.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import unnamed.DatabaseGateway;
import unnamed.VectorSample;

/**
 * Turns one uncalibrated gyroscope event into a stored sample on a background thread.
 */
class GyroTask extends AsyncTask<Void, Void, Void> {
	
	final SensorReaderService service;
	
	SensorEvent event = null;
	
	GyroTask(SensorReaderService theService, SensorEvent theEvent) {
		service = theService;
		event = theEvent;
	}
	
	/**
	 * The varargs parameter is never read.
	 */
	protected Void writeGyroReading(Void... params) {

		Logger.log(service.tag, "AsyncTask Started: GYRO", Log.DEBUG);
		
		if (event != null) {

			// Check if SensorEvent's timestamp is correct so we can prepare to use it.
			// Note that the timestamp nanoseconds since boot, and that if the 
            //     device enters deep sleep mode (screen off), the clock will stop,
            //     while System.currentTimeMillis() keeps ticking. This may cause    
            //     issues when uploading files
			long sysCurrentTime = System.currentTimeMillis(); 
			long sinceBootTime = SystemClock.elapsedRealtime(); // milliseconds since boot
			VectorSample data = new VectorSample();
			
			// The same three-way choice as AccelTask: direct wall clock, boot-relative shifted by
			// the offset, or current time. For example, current 1,700,000,000,000, boot 50,000 and
			// event 49,800 give 1,699,999,999,800.
			if (Math.abs(sysCurrentTime - (event.timestamp /1000000)) < 1000) { // Is system time (sysCurrentTime) accurate w/in 1 second?
				data.timestamp = event.timestamp /1000000;	
				
			} else if (Math.abs(sinceBootTime - (event.timestamp /1000000)) < 1000) {
				// Convert sinceBootTime to system time
				data.timestamp = sysCurrentTime - sinceBootTime + event.timestamp/1000000;

				// Note that even if the assumption - the offset will remain the same when phone sleeps -
				// is false for some devices, this will not be a problem since if the gyroscope
				// is running then the phone is surely awake.
				
			} else {
				Logger.log(service.tag, "GYRO event.timestamp unexpected value: "+event.timestamp +
						"; sinceBootMillis "+sinceBootTime, Log.DEBUG);
				data.timestamp = sysCurrentTime; // last resort				
			}
			
			// Format timestamp
            Calendar cal = Calendar.getInstance();            
            cal.setTimeInMillis(data.timestamp); 
            // Locale.US keeps the digits ASCII; ZZZZ appends the zone offset.
            data.label = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US).format(cal.getTime());
			
            // Package sensor values
			data.x = event.values[0]; // uncalibrated rotation rate around the x, y and z axis
			// Only the first three values are stored, even though this sensor type reports more.
			data.y = event.values[1];
			data.z = event.values[2];  
			
			DatabaseGateway.storeGyro("YOUR_APP_KEY", data);
			
		} else {
			Logger.log(service.tag, "Null GYRO event", Log.ERROR);
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return writeGyroReading(params);
	}
}
