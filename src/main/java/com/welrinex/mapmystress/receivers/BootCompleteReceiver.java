/*
 * Schedules the app's two repeating background jobs and sets them up again after the device
 * restarts, since alarms do not survive a reboot.
 */
package com.welrinex.mapmystress.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

	public static void scheduleAlarms(Context context) {
		AlarmManager alarmManager;

		// Alarm for stress data collections
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		// Running scheduleAlarms again builds an equal PendingIntent, so AlarmManager replaces the
		// earlier alarm instead of adding a second one. The two alarms are told apart by their
		// target class, not by request code.
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context,
				0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Every 15 minutes
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingAlarmIntent);

		// Alarm for scheduling uploads
		Intent hourAlarmIntent = new Intent(context,
				HourAlarmSchedulerReceiver.class);
		PendingIntent pendingHourAlarmIntent = PendingIntent.getBroadcast(
				context, 0, hourAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Every hour
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(),
				AlarmManager.INTERVAL_HOUR, pendingHourAlarmIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the boot broadcast triggers scheduling; any other action is ignored.
		if (intent.getAction()
				.equals(Intent.ACTION_BOOT_COMPLETED))
			scheduleAlarms(context);
	}
}
