/*
 * Records the current stress score at the device's location each time a scheduled alarm fires.
 * onReceive creates a LocationProvider with this receiver as its listener and connects it. When a
 * fix arrives, onLocationChanged reads the saved score from shared preferences and stores it with
 * latitude, longitude and accuracy through StressDatabaseHelper. It then disconnects the same
 * provider, so each connect yields at most one stored row.
 */
package com.welrinex.mapmystress.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.PowerManager;
import android.util.Log;

import unnamed.LocationListener;
import unnamed.LocationProvider;
import unnamed.StressDatabaseHelper;

public class AlarmReceiver extends BroadcastReceiver implements LocationListener {

    private static final String logTag = AlarmReceiver.class.getName();
    /**
     * Set in onReceive and read in onLocationChanged to disconnect after the first fix; it is null
     * there if the callback comes without a prior onReceive on this instance.
     */
    private LocationProvider locationProvider;

    @Override
    public void onLocationChanged(Location location, Context context) {
        Log.d(logTag, "handleNewLocation()");

        SharedPreferences sharedPreferences = context
                .getSharedPreferences("welrinexParameter",
                        Context.MODE_PRIVATE);
        String stressScore = sharedPreferences.getString("score", null);

        if (location != null && stressScore != null) {
            StressDatabaseHelper databaseHelper = new StressDatabaseHelper(
                    context);
            // The score is kept as a string, so it must parse as a decimal integer or parseInt
            // throws.
            databaseHelper.insertScore(Integer.parseInt(stressScore),
                    Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()),
                    location.getAccuracy(), context);
        } else if (location == null)
            Log.w(logTag, "Null location");
        else
            Log.e(logTag, "Null stress score");

        if (locationProvider != null)
            locationProvider.disconnect();
        else
            Log.e(logTag, "Null LocationProvider");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive()");

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "");
        // Held only while connect runs; it is released right after, before the location callback
        // arrives.
        wl.acquire();

        locationProvider = new LocationProvider(context, this);
        locationProvider.connect();
        wl.release();
    }
}
