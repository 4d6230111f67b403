/*
 * Shows a single-choice question read as JSON from the "message" preferences and lets the user
 * pick one option. On submit it sends the 1-based option index, the stored credentials and two
 * timestamps through SubmitResponseTask, then returns to HomeScreenActivity in a cleared task. The
 * list of row maps built in onCreate holds the selection: the row click listener writes it and the
 * submit listener reads it.
 */
package com.welrinex.mapmystress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welrinex.android.WelrinexApi;
import com.welrinex.researchapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.EventLogger;
import unnamed.HttpJsonClient;

public class QuestionActivity extends Activity {

	protected static final String logTag = QuestionActivity.class.getName();

	/**
	 * SubmitResponseTask reaches this client through its activity reference to post the answer.
	 */
	HttpJsonClient httpClient = new HttpJsonClient();
	/**
	 * Taken once in onCreate and later sent as the notification sent time.
	 */
	String sessionTimestamp;
	int dismissCount = 0;

	public void onBackPressed() {
		Log.d(logTag, "onBackPressed Called");
		this.finish();
	}

	int questionId;
	TextView questionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_page);
		questionText = (TextView) findViewById(R.id.txt_question);

		sessionTimestamp = "" + Calendar.getInstance().getTimeInMillis();

		final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		SharedPreferences prefs = getSharedPreferences("message",Activity.MODE_PRIVATE);
		// With no stored value the JSONObject constructor below throws and the exception is
		// caught, so the list stays empty and submit can only show the toast.
		String jsonString = prefs.getString("option", null);

		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			String question = jsonObject.getString("text");
			questionText.setText(question);
			String optionArray[] = new String[jsonObject.getJSONArray("options").length()];

			for (int i = 0; i < jsonObject.getJSONArray("options").length(); i++)
				optionArray[i] = jsonObject.getJSONArray("options").getString(i);

			for (String option : optionArray) {
				System.out.println(option);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("maintext", option);
				list.add(map);
			}

			// Read last, so a missing q_id leaves questionId at 0 while the options are already in
			// the list.
			questionId = jsonObject.getInt("q_id");

		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}


		for(HashMap<String, Object> map:list){
			// Every row starts unchecked, and the submit loop casts this value to Boolean, so each
			// row needs it.
			map.put("checked",false);
		}

		final ListView listView = (ListView) findViewById(R.id.lv1);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// No row map has a "subtext" key, so that view always gets null data and the binder below
		// hides it.
		final SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, R.layout.radio_list_view, new String[] {
				"maintext", "subtext", "checked" }, new int[] { R.id.tv_MainText, R.id.tv_SubText, R.id.rb_Choice });


		// hide row views that have no data; show the others
		simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {

				// Returning false for non-null data lets SimpleAdapter do its default binding,
				// such as setting the text or setting the radio button's checked state from the
				// Boolean.
				boolean bReturn = false;
				if (data == null) {
					view.setVisibility(View.GONE);
					bReturn = true;
				} else {
					view.setVisibility(View.VISIBLE);
				}
				return bReturn;
			}
		});

		listView.setAdapter(simpleAdapter);

		// list click event
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				RadioButton radioButton = (RadioButton) view.findViewById(R.id.rb_Choice);

				// toggle only if not already selected
				if (!radioButton.isChecked()) {
										
					// de-select all
					for(HashMap<String, Object> map:list){
						map.put("checked",false);
					}
					
					// select the clicked list row
					list.get(position).put("checked", true);

					// Rebinding redraws each row's radio button from the updated map values.
					simpleAdapter.notifyDataSetChanged();

				}

			}

		});

		ImageButton submit = (ImageButton) findViewById(R.id.questionSubmit);
		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int clicked = -1;
				for (int i = 0; i < list.size(); i++)
					if ((Boolean) list.get(i).get("checked")) {
						clicked = i;
						break;
					}
				Log.d(logTag, "Clicked: " + clicked);
				if (clicked != -1) {
					int response = -1;
					
					// Turns the 0-based row into the 1-based response index; for example, the
					// third row has index 2 and is sent as 3.
					clicked++;
					response = clicked;
			
					try {
						
						// Submit response as background task
						SharedPreferences settings = QuestionActivity.this.getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE);
						String userId = settings.getString("welrinexUserId", null);
						String deviceModel = settings.getString("deviceModel", null);
						String apiKey = settings.getString("welrinexApiKey", null);
						
						Log.d(logTag, userId + " :: " + deviceModel + " :: " + "***" + " :: " + questionId + " :: "
								+ response + " :: " + sessionTimestamp + " :: "
								+ Calendar.getInstance().getTimeInMillis() + " :: " + dismissCount);
						EventLogger.getInstance(QuestionActivity.this).logEvent("Question Answers");

						WelrinexApi.recordEvent("answeredQuestion");
						// The second timestamp, taken now at submit, is sent as the app open time,
						// and execute runs the post off the main thread.
						new SubmitResponseTask(QuestionActivity.this, userId, deviceModel, apiKey, questionId + "",response, sessionTimestamp, Calendar.getInstance().getTimeInMillis() + "", dismissCount).execute();

					} catch (Exception e) {
						Log.e(logTag, e.toString());
					}
					

					Intent intent = new Intent(QuestionActivity.this, HomeScreenActivity.class);
					// Clearing the task removes this screen and the back stack without waiting for
					// the background post to finish.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "Please select an option", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();	
	}
}
