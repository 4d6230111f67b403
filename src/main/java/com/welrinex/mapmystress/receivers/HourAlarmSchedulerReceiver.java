/*
 * Uploads the day's stress records on each hourly alarm. onReceive stores the Context in a field
 * and calls sendStressData. That method reads the user and device ids from shared preferences,
 * loads today's rows from StressDatabaseHelper and joins each field into a parallel
 * comma-separated string. It hands these, with the time zone and the last position, to a
 * ScoreUploadTask, and makes no upload unless every value is present.
 */
package com.welrinex.mapmystress.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import unnamed.ScoreUploadTask;
import unnamed.StressDatabaseHelper;
import unnamed.StressRecord;

public class HourAlarmSchedulerReceiver extends BroadcastReceiver {
	/**
	 * Must be set before sendStressData runs, because that method reaches preferences and the
	 * database through it.
	 */
	public Context context;

	private void sendStressData() {
		int count;
		String userId, longitudes, model, apiKey, registrationId, times, timeZoneId, scores, latitudes, accuracies, lastLatitude, lastLongitude;
		String[] time, lat, lon, acc, score;

		SharedPreferences sharedPreferences = context.getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE);
		userId = sharedPreferences.getString("welrinexUserId", null);
		model = sharedPreferences.getString("deviceModel", null);
		apiKey = sharedPreferences.getString("welrinexApiKey", null);
		registrationId = sharedPreferences.getString("GcmId", null);
		times = scores = latitudes = longitudes = accuracies = lastLatitude = lastLongitude = null;

		StressDatabaseHelper databaseHelper = new StressDatabaseHelper(context);

		ArrayList<StressRecord> data = databaseHelper.getTodayRecords();
		count = data.size();
		score = new String[count];
		lat = new String[count];
		lon = new String[count];
		acc = new String[count];
		time = new String[count];
		// Join each field of the records into a comma-separated list
		for (int i = 0; i < count; i++) {
			score[i] = "" + data.get(i).getScore();
			lat[i] = "" + data.get(i).getLatitude();
			lon[i] = "" + data.get(i).getLongitude();
			acc[i] = "" + data.get(i).getAccuracy();
			time[i] = data.get(i).getTime();

			// Every record except the last adds a trailing comma, and the first record starts the
			// string instead of appending to null; for scores 3, 5, 7 this gives "3,5,7", and a
			// single record gives just "3".
			if (i != count - 1)
				if (scores != null && latitudes != null && accuracies != null && longitudes != null && times != null) {
					scores = scores + score[i] + ",";
					latitudes = latitudes + lat[i] + ",";
					longitudes = longitudes + lon[i] + ",";
					accuracies = accuracies + acc[i] + ",";
					times = times + time[i] + ",";
				} else {
					scores = score[i] + ",";
					latitudes = lat[i] + ",";
					longitudes = lon[i] + ",";
					accuracies = acc[i] + ",";
					times = time[i] + ",";
				}
			else {
				if (scores != null && latitudes != null && accuracies != null && longitudes != null && times != null) {
					scores = scores + score[i];
					latitudes = latitudes + lat[i];
					longitudes = longitudes + lon[i];
					accuracies = accuracies + acc[i];
					times = times + time[i];
					// Only the last record sets the reported last position, so it comes from the
					// final row returned by getTodayRecords.
					lastLatitude = lat[i];
					lastLongitude = lon[i];
				} else {
					scores = score[i];
					latitudes = lat[i];
					longitudes = lon[i];
					accuracies = acc[i];
					times = time[i];
					lastLatitude = lat[i];
					lastLongitude = lon[i];
				}
			}
		}
		timeZoneId = StressDatabaseHelper.getTimeZoneId();

		// With no records today the lists and lastLatitude stay null, so nothing is uploaded;
		// missing ids also block it.
		if (scores != null && userId != null && model != null && apiKey != null && registrationId != null && times != null && latitudes != null
				&& longitudes != null && accuracies != null && timeZoneId != null && lastLatitude != null && lastLongitude != null) {
			Log.d("HourAlarmScheduler", "before send"+scores+" , "+userId+" , "+model+" , "+registrationId+" , "+times+" , "+latitudes
					+" , "+longitudes+" , "+accuracies+" , "+timeZoneId+" , "+lastLatitude+" , "+lastLongitude);
			// The receiver itself is passed to the task along with the joined lists, which stay
			// index-aligned: the n-th entry of each list belongs to the same record.
			ScoreUploadTask uploadTask = new ScoreUploadTask(scores, userId, model, apiKey, registrationId, times, latitudes, longitudes, accuracies, timeZoneId,
					lastLatitude, lastLongitude, this);
			uploadTask.execute();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		sendStressData();
	}

}
