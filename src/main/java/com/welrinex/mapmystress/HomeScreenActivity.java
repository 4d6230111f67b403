package com.welrinex.mapmystress;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welrinex.android.WelrinexApi;
import com.welrinex.mapmystress.receivers.BootCompleteReceiver;
import com.welrinex.researchapp.R;

import java.io.IOException;

import unnamed.StressColorProvider;
import unnamed.StressDatabaseHelper;
import unnamed.StressScoreCounter;
import unnamed.WelrinexStatusHandler;

/**
 * Shows the current stress score, lets the user adjust it, and starts the data collection.
 */
public class HomeScreenActivity extends Activity {

	protected static final String logTag = HomeScreenActivity.class.getName();

	// Read by MessageHandler when the user ID comes back
	public static String userId;
	/**
	 * These are set in onCreate and stay null until the activity has been created once.
	 */
	public static String deviceModel;
	public static String apiKey;

	private StressScoreCounter stressScoreCounter;
	private StressColorProvider colorProvider;
	private TextView scoreText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);

		stressScoreCounter = new StressScoreCounter(this);
		colorProvider = new StressColorProvider(this);
		scoreText = (TextView) findViewById(R.id.txt_score);

		// The first visit keeps the counter's score; later ones the saved score, or the score of
		// the latest place when it has one
		String savedScore = getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE).getString("score", null);
		if (savedScore != null) {
			// showScore stores only String.valueOf of an int, so the saved value parses.
			stressScoreCounter.setStressScore(Integer.parseInt(savedScore));
			int locationScore = new StressDatabaseHelper(this).getLatestLocationScore();
			// A location score of 0 or less leaves the saved score in place.
			if (locationScore > 0)
				stressScoreCounter.setStressScore(locationScore);
		}
		// showScore also saves the score, so every visit after the first takes the saved branch.
		showScore(stressScoreCounter.getStressScore());

		findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {
			// Each press shows and saves the score the counter returns.
			public void onClick(View v) {
				showScore(stressScoreCounter.incrementStress(stressScoreCounter.getStressScore()));
			}
		});
		findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showScore(stressScoreCounter.decrementStress(stressScoreCounter.getStressScore()));
			}
		});

		// The application context is used so the registrations and the thread below do not hold
		// this activity.
		final Context appContext = getApplicationContext();
		deviceModel = Build.MODEL;
		apiKey = getString(R.string.welrinex_api_key);
		WelrinexApi.registerClient(appContext, new WelrinexStatusHandler(), apiKey, getString(R.string.welrinex_api_secret));
		WelrinexApi.fetchUserData(appContext, new MessageHandler(this));
		BootCompleteReceiver.scheduleAlarms(this);

		// GCM registration blocks on the network, so it runs off the main thread. A failure is
		// only logged: no GcmId is saved, and the next onCreate tries again.
		new Thread(new Runnable() {
			public void run() {
				try {
					String registrationId = GoogleCloudMessaging.getInstance(appContext).register(getString(R.string.gcm_sender_id));
					appContext.getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE).edit()
							.putString("GcmId", registrationId).apply();
				} catch (IOException e) {
					Log.e(logTag, "Push registration: " + e.toString());
				}
			}
		}).start();
	}

	/**
	 * Shows the score in its colours and saves it as the current score.
	 */
	private void showScore(int score) {
		scoreText.setText(String.valueOf(score));
		scoreText.setTextColor(colorProvider.getTextColor(score));
		findViewById(R.id.home_layout).setBackgroundColor(colorProvider.getTransparentColor(score));
		SharedPreferences.Editor editor = getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE).edit();
		editor.putString("score", String.valueOf(score));
		editor.apply();
	}
}
