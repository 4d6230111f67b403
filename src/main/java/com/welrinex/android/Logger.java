package com.welrinex.android;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import unnamed.LogEntry;

/**
* Logging with remote upload
* 
* Uses android.util.Log for local output. Info, warning and error entries are additionally
* uploaded by a background task.
*/
public final class Logger {

	private static final String logTag = Logger.class.getName();
	
    private Logger(){}


	/**
    * Logs a message
    *
    * INFO, WARN and ERROR messages are uploaded; WARN and higher are also printed locally.
     * @param tag Identifying tag for entry
     * @param msg Message text for entry
     * @param priority One of the priority levels specified in android.util.Log
    */
    public static void log(String tag, String msg, int priority) {
        
		//UPLOAD MAJOR EVENTS
		if (priority == Log.INFO || priority == Log.WARN || priority == Log.ERROR) {
		//Prepare log entry for uploading
            LogEntry entry = new LogEntry();
            // Timestamp and formatted time come from the same instant, so the two fields always
            // agree.
            Calendar calendar = Calendar.getInstance();

            entry.timestamp = System.currentTimeMillis();
            calendar.setTimeInMillis(entry.timestamp);
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US);
            entry.label = time.format(calendar.getTime());

            entry.message = msg;
            entry.tag = tag;
            
			// Only INFO, WARN and ERROR reach here. Anything else in this block is labelled
			// "Error".
			if (priority == Log.INFO) entry.type = "Info";
			else if (priority == Log.WARN) entry.type = "Warning";
			else entry.type = "Error";
            
            // Upload failures fall back to local Log.e and are not logged through this method
            // again.
            try { new LogUploadTask().execute(entry); }
            catch (Exception e) { Log.e(logTag, e.toString()); }
			
		}

		//PRINT WARNINGS AND ERRORS LOCALLY
		if (priority >= Log.WARN) {
			// Given the guard above, only WARN, ERROR and ASSERT are printed. DEBUG and VERBOSE
			// produce no output at all.
			switch (priority) {
		        case Log.VERBOSE: Log.v(tag, msg); break;
		        case Log.DEBUG: Log.d(tag, msg); break;
		        case Log.INFO: Log.i(tag, msg); break;
		        case Log.WARN: Log.w(tag, msg); break;
		        case Log.ERROR: Log.e(tag, msg); break;
		        case Log.ASSERT: Log.wtf(tag, msg); break;
		        default: break;
		    }
		}
		
    } //end log

}
