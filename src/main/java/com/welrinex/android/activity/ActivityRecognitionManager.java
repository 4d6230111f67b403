package com.welrinex.android.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks Play services for activity updates, delivered to ActivityRecognitionService.
 */
public class ActivityRecognitionManager {

    /**
     * This is one minute between detections.
     */
    private static final long DETECTION_INTERVAL_MILLIS = 60 * 1000;
    private final Context context;

    public ActivityRecognitionManager(Context context) {
        this.context = context;
    }

    private PendingIntent updatesIntent() {
        // The request code and target are the same on every call, so removeActivityUpdates matches
        // the PendingIntent that requestActivityUpdates registered.
        return PendingIntent.getService(context, 0, new Intent(context, ActivityRecognitionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestActivityUpdates() {
        ActivityRecognition.getClient(context).requestActivityUpdates(DETECTION_INTERVAL_MILLIS, updatesIntent());
    }

    public void removeActivityUpdates() {
        ActivityRecognition.getClient(context).removeActivityUpdates(updatesIntent());
    }
}
