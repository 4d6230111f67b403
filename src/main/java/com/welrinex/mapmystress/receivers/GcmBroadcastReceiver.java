/*
 * Forwards each incoming push broadcast to GcmMessageHandler, starting it with startWakefulService
 * so a wake lock keeps the device awake until the handler calls completeWakefulIntent.
 */
package com.welrinex.mapmystress.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welrinex.mapmystress.service.GcmMessageHandler;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmMessageHandler.class.getName());
		startWakefulService(context, intent.setComponent(comp));
	}
}
