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
 * Turns one accelerometer event into a stored reading on a background thread.
 */
class AccelTask extends AsyncTask<Void, Void, Void> {
	
	final SensorReaderService service;
	
	SensorEvent event = null;
	
	AccelTask(SensorReaderService theService, SensorEvent theEvent) {
		service = theService;
		event = theEvent;
	}
	
	/**
	 * The varargs parameter is never read.
	 */
	protected Void writeAccelReading(Void... params) {

		Logger.log(service.tag, "AsyncTask Started: ACCEL", Log.DEBUG);
		
		if (event != null) {

			// Check if SensorEvent's timestamp is correct so we can prepare to use it
			long sysCurrentTime = System.currentTimeMillis(); // System.currentTimeMillis() has millisecond precision
			long sinceBootTime = SystemClock.elapsedRealtime(); // milliseconds since boot
			VectorSample data = new VectorSample();
			
			// Event time is used directly if it is already wall-clock milliseconds. Otherwise, if
			// it matches time since boot, it is shifted by the boot offset. Failing both, the
			// current time is used. For example, current 1,700,000,000,000, boot 50,000 and event
			// 49,800 give 1,699,999,999,800.
			if (Math.abs(sysCurrentTime - (event.timestamp /1000000)) < 1000) { // accurate w/in 1 second
				data.timestamp = event.timestamp /1000000;	
				
			} else if (Math.abs(sinceBootTime - (event.timestamp /1000000)) < 1000) {
				// Convert sinceBootTime to system time
				data.timestamp = sysCurrentTime - sinceBootTime + event.timestamp/1000000;

				// Note that even if the assumption - the offset will remain the same when phone sleeps -
				// is false for some devices, this will not be a problem since if the accelerometer
				// is running then the phone is surely awake.
				
			} else {
				Logger.log(service.tag, "ACCEL event.timestamp unexpected value: "+event.timestamp +
						"; sinceBootMillis "+sinceBootTime, Log.DEBUG);
				data.timestamp = sysCurrentTime; // last resort				
			}
			
			// Format timestamp
            Calendar cal = Calendar.getInstance();            
            cal.setTimeInMillis(data.timestamp); 
            // Locale.US keeps the digits ASCII; ZZZZ appends the zone offset.
            data.label = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US).format(cal.getTime());
            
            // Package sensor values
			data.x = event.values[0]; // m/s^2
			// values[0..2] are the x, y and z axes.
			data.y = event.values[1];
			data.z = event.values[2];  
						
			DatabaseGateway.storeAccel("YOUR_APP_KEY", data);
			
		} else {
			Logger.log(service.tag, "Null ACCEL event", Log.ERROR);
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return writeAccelReading(params);
	}
}
