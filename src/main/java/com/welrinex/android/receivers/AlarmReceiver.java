package com.welrinex.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welrinex.android.ErtMonitor;
import com.welrinex.android.Logger;

/**
 * The library's repeating alarm: every 15 minutes it has ErtMonitor launch the sampling services.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String logTag = AlarmReceiver.class.getName();

    private static PendingIntent alarmIntent(Context context) {
        // Start and cancel use the same request code and intent, so cancel matches the alarm that
        // start set. A second start replaces that alarm instead of adding another.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is inexact, so the system may shift firings to batch them, and RTC_WAKEUP
        // wakes the device. The first firing comes one interval from now.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent(context));
    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(logTag, "Alarm", Log.DEBUG);
        Intent serviceIntent = new Intent(context, ErtMonitor.class);
        // This extra asks ErtMonitor to launch the services.
        serviceIntent.putExtra("launch services", true);
        context.startService(serviceIntent);
    }
}
