package com.welrinex.android;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Random;

import unnamed.DatabaseGateway;
import unnamed.UserIdentity;

/**
 * Runs SDK setup off the main thread and reports the outcome to the handler as a ServiceStatus
 * once it finishes.
 */
class SdkInitTask extends AsyncTask<Void, Void, Void> {
	private static final String logTag = SdkInitTask.class.getName();
	Context context;
	Handler handler;
	String clientId;
	String clientSecret;
	/**
	 * Starts true and is set false only when initialize catches an exception; finishInitialize
	 * reads it to choose the status.
	 */
	boolean initSucceeded = true;

	public SdkInitTask(Context context, Handler handler, String clientId, String clientSecret) {
		this.context = context;
		this.handler = handler;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	@Override
	protected void onPreExecute() {
	}

	protected Void initialize(Void... params) {
		Logger.log(logTag, "AsyncTask Started: INIT", Log.DEBUG);

		try {
			// The customer key is saved before the database is initialised, and the same key
			// string is used for every later load and store.
			DatabaseGateway.saveCustomerKey(context, "ada69n74a332jf0sbhj", clientId);

			DatabaseGateway.initDatabase(context, clientId);
			UserIdentity idRecord = DatabaseGateway.loadConfig("ada69n74a332jf0sbhj");

			// First run: the identity record is filled in and stored once, then INITIALIZED is
			// recorded and sensors are logged.
			if (!idRecord.hasUserId()) {
				if (!clientId.isEmpty()) {
					// An empty client ID is logged and skipped, so apiKey keeps whatever the
					// loaded record held.
					idRecord.apiKey = clientId;
				} else {
					Logger.log(logTag, "Empty Client ID", Log.ERROR);
				}
				idRecord.apiSecret = clientSecret;
				// The user ID is resolved only on first run; on later runs it is kept even if the
				// advertising ID changes.
				idRecord.setUserId(resolveDeviceId(context));
				DatabaseGateway.storeIdentity("ada69n74a332jf0sbhj", idRecord);

				Logger.log(logTag, "Installed", Log.INFO);
				WelrinexApi.recordEvent("INITIALIZED");

				logSensorInfo();
			} else {
				Logger.log(logTag, "Welrinex already initialized", Log.INFO);

				// A changed client ID is stored and NEW_API_KEY is recorded with the old value,
				// read before it is overwritten.
				if (!clientId.equals(idRecord.apiKey)) {
					WelrinexApi.recordEvent("NEW_API_KEY", idRecord.apiKey);
					idRecord.apiKey = clientId;
					DatabaseGateway.storeIdentity("ada69n74a332jf0sbhj", idRecord);
					Logger.log(logTag, "Overwriting old Client ID", Log.WARN);
				}

				if (!clientSecret.equals(idRecord.apiSecret)) {
					idRecord.apiSecret = clientSecret;
					DatabaseGateway.storeIdentity("ada69n74a332jf0sbhj", idRecord);
					WelrinexApi.recordEvent("NEW_API_SECRET");
					Logger.log(logTag, "Overwriting old Client secret", Log.WARN);
				}
			}

			// The monitor service is started on both paths, unless an exception occurred earlier
			// in the try block.
			Intent intent = new Intent(context, ErtMonitor.class);
			intent.putExtra("welrinex initialize", true);
			context.startService(intent);
		} catch (Exception e) {
			Logger.log(logTag, "Init failed " + e.toString(), Log.ERROR);
			initSucceeded = false;
		}

		Logger.log(logTag, "AsyncTask Stopped: INIT", Log.DEBUG);
		return null;
	}

	/**
	 * Runs on the main thread; when the handler is null, no status message is sent.
	 */
	protected void finishInitialize(Void resultFromInitialize) {
		if (handler != null) {
			PlatformChecks.isPlayServicesAvailable(context);
			PlatformChecks.isLocationEnabled(context);
			Message message = Message.obtain(handler);
			if (initSucceeded) {
				message.obj = ServiceStatus.IS_RUNNING;
			} else {
				message.obj = ServiceStatus.IS_NOT_RUNNING;
			}
			handler.sendMessage(message);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return initialize(params);
	}

	@Override
	protected void onPostExecute(Void resultFromInitialize) {
		finishInitialize(resultFromInitialize);
	}

	/**
	 * Fallback order: advertising ID, telephony device ID, SIM serial, ANDROID_ID, then a random
	 * number. The telephony sources are tried only when READ_PHONE_STATE is granted.
	 */
	private static String resolveDeviceId(Context context) {
		String id = AdIdManager.refreshAdId(context, null);
		TelephonyManager telephonyManager = null;

		if (id == null || id.isEmpty()) {
			if (PackageManager.PERMISSION_GRANTED == context
					.checkCallingOrSelfPermission(permission.READ_PHONE_STATE)) {
				telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
			}

			if (telephonyManager != null && telephonyManager.getDeviceId() != null
					&& !telephonyManager.getDeviceId().isEmpty()) {
				id = telephonyManager.getDeviceId();
				Logger.log(logTag, "UID_DEVICE", Log.INFO);
			} else if (telephonyManager != null && telephonyManager.getSimSerialNumber() != null
					&& !telephonyManager.getSimSerialNumber().isEmpty()) {
				id = telephonyManager.getSimSerialNumber();
				Logger.log(logTag, "UID_SERIAL", Log.INFO);
			} else if (Secure.getString(context.getContentResolver(), Secure.ANDROID_ID) != null
					&& !Secure.getString(context.getContentResolver(), Secure.ANDROID_ID).isEmpty()) {
				id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
				Logger.log(logTag, "UID_ANDROID", Log.INFO);
			}

			if (id == null || id.isEmpty()) {
				// The absolute value of Long.MIN_VALUE is still negative, so the ID can rarely
				// begin with a minus sign.
				id = "" + Math.abs(new Random().nextLong());
				Logger.log(logTag, "UID_RANDOM", Log.INFO);
			}
		}

		return id;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void logSensorInfo() {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			Logger.log(logTag, "Missing sensor: TYPE_ACCELEROMETER", Log.INFO);
		} else {
			Logger.log(logTag, sensor.getName() + "; Vendor: " + sensor.getVendor() + "; Version: "
					+ sensor.getVersion(), Log.INFO);
		}

		// The uncalibrated gyroscope type exists only from API 18, so older devices always log it
		// as missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);

			Logger.log(logTag, sensor.getName() + "; Vendor: " + sensor.getVendor() + "; Version: "
					+ sensor.getVersion(), Log.INFO);
		} else {
			Logger.log(logTag, "Missing sensor: TYPE_GYROSCOPE_UNCALIBRATED", Log.INFO);
		}

		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (sensor == null) {
			Logger.log(logTag, "Missing sensor: TYPE_LIGHT", Log.INFO);
		} else {
			Logger.log(logTag, sensor.getName() + "; Vendor: " + sensor.getVendor()
					+ "; Version: " + sensor.getVersion(), Log.INFO);
		}
	}
}
