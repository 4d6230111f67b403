package com.welrinex.android.activity;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.welrinex.android.ActivityTypeNames;
import com.welrinex.android.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.DatabaseGateway;
import unnamed.EventRecord;

/**
 * Stores each activity recognition result as one record: its probable activities as
 * NAME:confidence pairs.
 */
public class ActivityRecognitionService extends IntentService {

    private static final String tag = ActivityRecognitionService.class.getName();

    public ActivityRecognitionService() {
        super("ActivityRecognitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a result are logged and dropped, and nothing is stored.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            Logger.log(tag, "No activity result", Log.ERROR);
            return;
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        StringBuilder activities = new StringBuilder();
        // Pairs keep the order Play services gives and are joined by commas. Two activities at 80
        // and 15 give "name:80,name:15".
        for (DetectedActivity activity : result.getProbableActivities()) {
            if (activities.length() > 0) {
                activities.append(',');
            }
            activities.append(ActivityTypeNames.getActivityName(activity.getType()))
                    .append(':').append(activity.getConfidence());
        }

        EventRecord record = new EventRecord();
        record.timestamp = result.getTime();
        // Locale.US keeps the digits ASCII on any device. The time is the result's own, shown in
        // the device's time zone.
        record.label = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US).format(new Date(record.timestamp));
        record.payload = activities.toString();
        // storeActivity does not read the access string.
        DatabaseGateway.storeActivity("YOUR_APP_KEY", record);
    }
}
