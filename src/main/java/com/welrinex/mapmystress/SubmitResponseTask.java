/*
 * Posts one question answer as form fields to the backend's receiveQuestionResponse path and logs
 * whether the reply reports success. The constructor copies every value into fields. Then execute
 * runs doInBackground, which calls submit on a worker thread. Finally onPostExecute passes the
 * result, always null, to handleResult on the main thread.
 */
package com.welrinex.mapmystress;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unnamed.HttpJsonClient;

/**
 * Async task that handles the submit questionnaire action.
 */
class SubmitResponseTask extends AsyncTask<String, Void, String> {

	/**
	 * Kept for its httpClient, which submit uses to send the request.
	 */
	final QuestionActivity questionActivity;
	String userId;
	String deviceModel; 
	String apiKey;
	String questionId;
	int response; 
	String notifSentTime;
	String appOpenTime; 
	int dismissedNotif;
	
	/**
	 * The API key is logged as asterisks rather than its value.
	 */
	public SubmitResponseTask(final QuestionActivity questionActivity, String p_userId, String p_deviceModel, String p_apiKey, 
			String p_questionId, int p_response, String p_notifSentTime, String p_appOpenTime, int p_dismissedNotif){
		
		super();
		this.questionActivity = questionActivity;
		
		userId = p_userId;
		deviceModel = p_deviceModel; 
		apiKey = p_apiKey;
		questionId = p_questionId;
		response = p_response;
		notifSentTime = p_notifSentTime; 
		appOpenTime = p_appOpenTime; 
		dismissedNotif = p_dismissedNotif;
		
		Log.d(QuestionActivity.logTag, userId + " , " + deviceModel + " , " + "***" + " , " + questionId + " , " +
				response + " , " + notifSentTime + " , " + appOpenTime + " , " + dismissedNotif);  
	}

    /**
     * The params array is not read; every value comes from the fields set in the constructor.
     */
    protected String submit(String... params) {
        JSONObject json;
        List<NameValuePair> values = new ArrayList<NameValuePair>();        
        
        // User ID from the app
        values.add(new BasicNameValuePair("welrinex_user_id", userId));
      
        // Device model from the app 
        values.add(new BasicNameValuePair("device_model", deviceModel));
       
        // Welrinex API Key from the app
        values.add(new BasicNameValuePair("welrinex_api_key", apiKey));
        
        // Question ID from the answered question
        values.add(new BasicNameValuePair("q_id", questionId));
        
        // Index of the answered option (first option index is 1)
        values.add(new BasicNameValuePair("response", response + ""));
        
        // Notification sent time
        values.add(new BasicNameValuePair("notif_sent_t", notifSentTime));
        
        // Time on which the App is opened
        values.add(new BasicNameValuePair("app_open_t", appOpenTime));
        
        // Dismissed notification value
        values.add(new BasicNameValuePair("dismissed_notif", dismissedNotif + ""));
        
        // Time of response; sent as the app open time
        values.add(new BasicNameValuePair("response_t", appOpenTime));
        
        
		json = questionActivity.httpClient.request(HttpJsonClient.backend() + "/MapMyStressBackend/receiveQuestionResponse", "POST", values);
		
        
        try{        	
	        // A null reply makes json.toString throw, and a reply without "success" makes getInt
	        // throw. Both are caught and logged here, so a failed post only shows up in the log.
	        Log.d(QuestionActivity.logTag, "Response: " + json.toString());
	        if (json.getInt("success") != 1) {
	        	Log.e(QuestionActivity.logTag, "Failed to submit");
	        }
        }catch(Exception e){
        	Log.e(QuestionActivity.logTag, e.toString());
        }
        
        // The result is null whatever the reply, so handleResult cannot tell success from failure.
        return null;
    }
    
    protected void handleResult(String result) {
    }

    @Override
    protected String doInBackground(String... params) {
        return submit(params);
    }

   @Override
	protected void onPostExecute(String result) {

		handleResult(result);
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}
}
