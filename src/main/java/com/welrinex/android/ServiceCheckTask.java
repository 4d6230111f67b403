package com.welrinex.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.welrinex.android.sleep.SensorReaderService;
import com.welrinex.android.sound.SoundIntentService;

import unnamed.DatabaseGateway;
import unnamed.IdentityRecord;

/**
 * Launches one round of sampling and the upload of pending data, and stamps the time of the round
 * that ErtMonitor's initialization checks.
 */
class ServiceCheckTask extends AsyncTask<Context, Void, Void> {
	private static final String logTag = ServiceCheckTask.class.getName();

	@Override
	protected Void doInBackground(Context... contexts) {
		Logger.log(logTag, "AsyncTask Started: SERVICES", Log.DEBUG);
		// Only the first context is used.
		Context context = contexts[0];

		// The round is stamped before anything is launched, so lastUpdate moves even when a launch
		// or the upload fails. loadIdentity does not read the access string.
		IdentityRecord timers = DatabaseGateway.loadIdentity("ada69n74a332jf0sbhj");
		timers.lastUpdate = System.currentTimeMillis();
		DatabaseGateway.storeIdentity("ada69n74a332jf0sbhj", timers);

		for (String sensor : new String[] {"light", "accel", "gyro"}) {
			// There is one intent per sensor, each carrying only its own flag.
			Intent intent = new Intent(context, SensorReaderService.class);
			intent.putExtra(sensor, true);
			context.startService(intent);
		}
		context.startService(new Intent(context, SoundIntentService.class));

		new DatabaseUploadTask(context).startUpload(logTag);
		return null;
	}
}
