package com.welrinex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the boot broadcast and hands the reboot work to ErtMonitor, which does it on a
 * background task.
 */
public class BootReceiver extends BroadcastReceiver {

    static final String logTag = BootReceiver.class.getName();

    /**
     * Receive system boot events
     *
     * Filters for system boot events and launches the ERT Monitor service.
     *
     * @param intent Broadcast intent received by this receiver
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {

            // Launch the ERT Monitor service
            Logger.log(logTag, "Rebooted", Log.INFO);
            Intent serviceIntent = new Intent(context, ErtMonitor.class);
            // The extra key must match the "handle device reboot" string that
            // ErtMonitor.onStartCommand checks. Only the key's presence is tested, not its value.
            serviceIntent.putExtra("handle device reboot", true);
            context.startService(serviceIntent);
        }
        else Logger.log(logTag, "Unknown action: " + intent.getAction(), Log.ERROR);
    }
}
