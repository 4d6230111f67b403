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
import unnamed.ValueRecord;

/**
 * Writes one light reading, then tells the service the light run is finished.
 */
class LightTask extends AsyncTask<Void, Void, Void> {
	
	final SensorReaderService service;
	
	SensorEvent event = null;
	
	LightTask(SensorReaderService theService, SensorEvent theEvent) {
		service = theService;
		event = theEvent;
	}
	
	/**
	 * @category HelperFunction
	 */
	protected Void writeLightReading(Void... params) {

		Logger.log(service.tag, "AsyncTask Started: LIGHT", Log.DEBUG);

		if (event != null) {
			
			// Check if SensorEvent's timestamp is correct so we can prepare to use it.
			// Note that the timestamp nanoseconds since boot, and that if the 
            //     device enters deep sleep mode (screen off), the clock will stop,
            //     while System.currentTimeMillis() keeps ticking. This may cause    
            //     issues when uploading files
			
			long sysCurrentTime = System.currentTimeMillis(); // System.currentTimeMillis() has millisecond precision
			long sinceBootTime = SystemClock.elapsedRealtime(); // milliseconds since boot
			ValueRecord data = new ValueRecord();
			
			// The same three-way timestamp choice as the motion tasks: wall clock, boot-relative
			// shifted by the offset, or current time as a last resort.
			if (Math.abs(sysCurrentTime - (event.timestamp /1000000)) < 1000) { // Is system time (sysCurrentTime) accurate w/in 1 second?
				data.timestamp = event.timestamp /1000000;	
				
			} else if (Math.abs(sinceBootTime - (event.timestamp /1000000)) < 1000) {				
				// The offset sysCurrentTime - sinceBootTime converts boot-relative milliseconds to
				// wall-clock milliseconds.
				data.timestamp = sysCurrentTime- sinceBootTime + event.timestamp /1000000;											
			} else {
				Logger.log(service.tag, "LUX event.timestamp unexpected value: "+event.timestamp +
						"; sinceBootMillis "+sinceBootTime, Log.DEBUG);
				data.timestamp = sysCurrentTime; // last resort				
			}
			
			// Format timestamp
            Calendar cal = Calendar.getInstance();            
            cal.setTimeInMillis(data.timestamp); 
            // Locale.US keeps the digits ASCII; ZZZZ appends the zone offset.
            data.label = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US).format(cal.getTime());
			
            // Package sensor values
			data.value = event.values[0];
			
			DatabaseGateway.storeLux("YOUR_APP_KEY", data);
			
		} else {
			Logger.log(service.tag, "Null LIGHT event", Log.ERROR);
		}		
		return null;
	}

	/**
	 * @category HelperFunction
	 */	
    protected void onLightDone(Void result) {
		// This runs on the main thread through onPostExecute, only after the write has finished.
		service.lightDone = true;
		service.stopIfIdle();	
    }
    
	@Override
	protected Void doInBackground(Void... params) {
		return writeLightReading(params);
	}
	
	@Override
	protected void onPostExecute(Void obj) {
		// Marking light done here, not in doInBackground, keeps the flag change on the main
		// thread.
		onLightDone(obj);
	}
}
