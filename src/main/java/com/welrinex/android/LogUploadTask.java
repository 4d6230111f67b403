package com.welrinex.android;

import android.os.AsyncTask;
import android.util.Log;

import unnamed.DatabaseGateway;
import unnamed.LogEntry;

/**
 * Stores a log entry in the local database on a background thread.
 */
class LogUploadTask extends AsyncTask<LogEntry, Void, Void> {
	private static final String logTag = LogUploadTask.class.getSimpleName();

	@Override
	protected Void doInBackground(LogEntry... params) {
		return uploadLog(params);
	}
	
	protected Void uploadLog(LogEntry... logs) {
		Logger.log(logTag, "AsyncTask Started: LOG", Log.DEBUG);
		// Only the first argument is stored. Calling it with no arguments throws
		// ArrayIndexOutOfBoundsException.
		LogEntry log = logs[0];
		if (log != null) {
			DatabaseGateway.storeLogEntry("ada69n74a332jf0sbhj", log);
		}
		Logger.log(logTag, "AsyncTask Stopped: LOG", Log.DEBUG);
		return null;
	}
}
