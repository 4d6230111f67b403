/*
 * Sends one stress-score report to the backend off the UI thread and feeds the server's reply into
 * place clustering. The constructor captures every value as a string. doInBackground posts them as
 * form fields, reads back a score and coordinates, and marks nearby places with that score through
 * a PlaceClusterer built on the receiver's context. Any failure is only logged, and the task
 * always yields null.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.welrinex.mapmystress.receivers.HourAlarmSchedulerReceiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ScoreUploadTask extends AsyncTask {
	String score;
	String userId;
	String apiKey;
	String registrationId;
	String localTime;
	String latitude;
	String longitude;
	String accuracy;
	String timezone;
	String deviceModel;
	String lastLatitude;
	String lastLongitude;
	/**
	 * Supplies the context for the PlaceClusterer once the reply arrives.
	 */
	HourAlarmSchedulerReceiver receiver;
	protected static final String TAG = ScoreUploadTask.class.getName();

	public ScoreUploadTask(String score, String userId, String deviceModel, String apiKey, String registrationId,
			String localTime, String latitude, String longitude, String accuracy, String timezone, String lastLatitude,
			String lastLongitude, HourAlarmSchedulerReceiver receiver) {
		this.score = score;
		this.userId = userId;
		this.deviceModel = deviceModel;
		this.apiKey = apiKey;
		this.registrationId = registrationId;
		this.localTime = localTime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.timezone = timezone;
		this.receiver = receiver;
		this.lastLatitude = lastLatitude;
		this.lastLongitude = lastLongitude;

	}

	@Override
	protected Object doInBackground(Object[] params) {
		try {
			/* CONNECT TO SERVER AND GET ACKNOWLEDGEMENT */
			HttpJsonClient httpClient = new HttpJsonClient();
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

			// Adding the parameters to the httpParams
			httpParams.add(new BasicNameValuePair("score", score));
			httpParams.add(new BasicNameValuePair("welrinex_user_id", userId));
			httpParams.add(new BasicNameValuePair("welrinex_api_key", apiKey));
			httpParams.add(new BasicNameValuePair("device_model", deviceModel));
			httpParams.add(new BasicNameValuePair("registrationId", registrationId));
			httpParams.add(new BasicNameValuePair("userLocalTime", localTime));
			httpParams.add(new BasicNameValuePair("lat", latitude));
			httpParams.add(new BasicNameValuePair("lon", longitude));
			httpParams.add(new BasicNameValuePair("accuracy", accuracy));
			httpParams.add(new BasicNameValuePair("userTimezone", timezone));

			// The request path is appended to whatever base address HttpJsonClient.backend()
			// returns.
			String url = HttpJsonClient.backend() + "/MapMyStressBackend/receiveUpdateStressScore";

			// Getting the JSONObject
			JSONObject jsonObject = httpClient.request(url, "POST", httpParams);
			Log.d(TAG, jsonObject.toString());

			/* EXTRACT VALUES FROM REPLY */
			String newScore = jsonObject.getJSONObject("score").getString("value");
			Double newLatitude = Double.parseDouble(jsonObject.getString("latitude"));
			Double newLongitude = Double.parseDouble(jsonObject.getString("longitude"));

			Log.d(TAG, jsonObject.toString());

			int newStressScore = Integer.parseInt(newScore);

			PlaceClusterer pc = new PlaceClusterer(receiver.context);
			// Kept in its own try so a clustering failure is logged separately from request or
			// parsing failures.
			try {
				pc.markNearby(newLatitude, newLongitude, newStressScore);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return null;
	}
}
