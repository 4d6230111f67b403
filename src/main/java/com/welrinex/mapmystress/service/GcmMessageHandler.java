/*
 * Turns each push message into a question notification. onHandleIntent runs on the service's
 * worker thread and saves the received text under "option" in the "message" preferences. When a
 * message is present, it posts showQuestion to the Handler made in onCreate, so the notification
 * is built on the thread that created the service. The wake lock taken by GcmBroadcastReceiver is
 * released at the end of each intent.
 */
package com.welrinex.mapmystress.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.welrinex.mapmystress.QuestionActivity;
import com.welrinex.mapmystress.receivers.GcmBroadcastReceiver;
import com.welrinex.researchapp.R;

public class GcmMessageHandler extends IntentService {

    static final String logTag = GcmMessageHandler.class.getName();
    String message;
    /**
     * Created in onCreate, which runs on the main thread, so posted runnables run there and not on
     * the worker thread.
     */
    private Handler handler;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    private void showQuestion(final int questionId) {
        handler.post(new Runnable() {
            public void run() {
                Log.d(logTag, "question id " + questionId);
                // The count is always 1; the worker's message field is left to the worker thread.
                String message = "You have " + 1 + " new Question";
                showNotification(getBaseContext(), message, questionId);
            }
        });
    }

    @SuppressLint("CommitPrefEdits")
    final void showNotification(Context context, String msg, int qid) {
        // commit writes the "notify" flag synchronously, before the notification is shown.
        SharedPreferences.Editor editor = getSharedPreferences("notify", Context.MODE_PRIVATE).edit();
        editor.putBoolean("flag", false);
        editor.commit();

        // A fixed id means each new question replaces the previous notification instead of
        // stacking beside it.
        int notifyID = 97;
        int smallIcon = getNotificationIcon();

        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(smallIcon, msg, when);
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, QuestionActivity.class);
        notificationIntent.putExtra("qid", qid);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its qid
        // extra, so tapping opens QuestionActivity with the latest question id; CLEAR_TOP and
        // SINGLE_TOP bring an existing instance forward.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, msg, intent);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(notifyID, notification);
    }

    private int getNotificationIcon() {
        // Lollipop and later get a separate icon; older versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.icon : R.mipmap.ic_launcher;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(logTag, intent.getExtras().toString());
        Bundle extras = intent.getExtras();

        try {
            message = extras.getString("message");
            Log.d(logTag, "GCM message: " + message);
            SharedPreferences sharedPreferences = getSharedPreferences("message", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("option", message);
            editor.apply();
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }

        // A message missing from the extras shows nothing; otherwise question id 0 is passed.
        if (message != null)
            showQuestion(0);

        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
