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

/**
 * Hourly alarm target that uploads today's stored records as parallel comma-separated lists.
 */
public class HourAlarmSchedulerReceiver extends BroadcastReceiver {
	public Context context;

	private void sendStressData() {
		int count;
		String api_key, token, model, apikey, reg_id, dates, currentdate, sdates, slocations, victory, lastlatitude, lastlongitude;
		String[] time, lat, lon, acc, score;

		SharedPreferences sharedpreferences = context.getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE);
		api_key = sharedpreferences.getString("welrinexUserId", null);
		model = sharedpreferences.getString("deviceModel", null);
		apikey = sharedpreferences.getString("welrinexApiKey", null);
		reg_id = sharedpreferences.getString("GcmId", null);
		// Null marks "no element yet", so the first record starts each list instead of appending
		// to it.
		dates = sdates = slocations = token = victory = lastlatitude = lastlongitude = null;

		StressDatabaseHelper myDatabaseHelper = new StressDatabaseHelper(context);

		ArrayList<StressRecord> data = myDatabaseHelper.getTodayRecords();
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

			// Every record but the last gets a trailing comma; e.g. scores 3, 5, 7 give "3,5,7".
			if (i != count - 1)
				if (sdates != null && slocations != null && victory != null && token != null && dates != null) {
					sdates = sdates + score[i] + ",";
					slocations = slocations + lat[i] + ",";
					token = token + lon[i] + ",";
					victory = victory + acc[i] + ",";
					dates = dates + time[i] + ",";
				} else {
					// The lists are: sdates scores, slocations latitudes, token longitudes,
					// victory accuracies, dates times.
					sdates = score[i] + ",";
					slocations = lat[i] + ",";
					token = lon[i] + ",";
					victory = acc[i] + ",";
					dates = time[i] + ",";
				}
			else {
				if (sdates != null && slocations != null && victory != null && token != null && dates != null) {
					sdates = sdates + score[i];
					slocations = slocations + lat[i];
					token = token + lon[i];
					victory = victory + acc[i];
					dates = dates + time[i];
					// The last record's position is the most recent location sent with the upload.
					lastlatitude = lat[i];
					lastlongitude = lon[i];
				} else {
					sdates = score[i];
					slocations = lat[i];
					token = lon[i];
					victory = acc[i];
					dates = time[i];
					lastlatitude = lat[i];
					lastlongitude = lon[i];
				}
			}
		}
		currentdate = StressDatabaseHelper.getTimeZoneId();

		// With no records today the lists and lastlatitude stay null, so nothing is uploaded;
		// missing ids also block it.
		if (sdates != null && api_key != null && model != null && apikey != null && reg_id != null && dates != null && slocations != null
				&& token != null && victory != null && currentdate != null && lastlatitude != null && lastlongitude != null) {
			Log.d("HourAlarmScheduler", "before send"+sdates+" , "+api_key+" , "+model+" , "+reg_id+" , "+dates+" , "+slocations
					+" , "+token+" , "+victory+" , "+currentdate+" , "+lastlatitude+" , "+lastlongitude);
			ScoreUploadTask uploadTask = new ScoreUploadTask(sdates, api_key, model, apikey, reg_id, dates, slocations, token, victory, currentdate,
					lastlatitude, lastlongitude, this);
			uploadTask.execute();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored in a field because sendStressData and the upload task read it from this instance.
		this.context = context;
		sendStressData();
	}

}
