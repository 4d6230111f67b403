package com.welrinex.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.welrinex.android.activity.ActivityRecognitionManager;
import com.welrinex.android.receivers.AlarmReceiver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.DatabaseGateway;
import unnamed.GeneralSettings;
import unnamed.IdentityRecord;

/**
 * Runs one command per start request, then stops itself; its executor is shut down at destroy.
 * START_STICKY brings it back with a null intent after a system kill.
 */
public class ErtMonitor extends Service {

    static final String logTag = ErtMonitor.class.getName();
    private long lastLaunchTime = 0;
    ThreadPoolExecutor executor = null;

    /**
     * Exceptions from the task are logged, not rethrown. The thread is started but never joined,
     * so callers do not wait for it.
     */
    private static Thread runInBackground(final Runnable runnable) {
        Thread t = new Thread() {
            public void run() {
                try { runnable.run(); }
                catch (Exception e) {
                    Logger.log(logTag, "Task on background thread: " + e.toString(), Log.ERROR); }
            }
        };
        t.start();
        return t;
    }

    /**
     * Restarts activity recognition updates
     */
    private void relaunchActivity() {
        final Context context = ErtMonitor.this.getApplicationContext();
        ActivityRecognitionManager activityRecognitionManager = new ActivityRecognitionManager(context);
        activityRecognitionManager.requestActivityUpdates();
    }

    /**
     * Executes ERT Monitor initialization on background thread
     *
     * Starts the alarms and, if permitted, activity recognition, unless the service is already
     * marked as running and its identity record was updated within the last 20 seconds.
     */
    private Runnable initTask = new Runnable() { @Override public void run() {
        Logger.log(logTag, "initializeWelrinex", Log.DEBUG);

        GeneralSettings settings = DatabaseGateway.loadSettings("ada69n74a332jf0sbhj");
        IdentityRecord ertRecord = DatabaseGateway.loadIdentity("ada69n74a332jf0sbhj");
        Context context = ErtMonitor.this.getApplicationContext();
        // Initialization runs if the service is not marked running, or if the record is stale. For
        // example, a lastUpdate 25 s old re-initializes even when running is 1, since 25000 >
        // 20000.
        if (settings.running == 0 || ertRecord.lastUpdate <= System.currentTimeMillis() - 20000) {
            // The running flag is stored before the alarms start. A second request arriving
            // meanwhile then sees running = 1.
            settings.running = 1;
            DatabaseGateway.storeSettings("ada69n74a332jf0sbhj", settings);

            AlarmReceiver.startAlarms(context);
            int authorized = context.checkCallingOrSelfPermission("com.google.android.gms.permission.ACTIVITY_RECOGNITION");
            if (authorized == PackageManager.PERMISSION_GRANTED) {
                // Connect to the Activity Recognition service.
                ActivityRecognitionManager activityRecognitionManager = new ActivityRecognitionManager(context);
                activityRecognitionManager.requestActivityUpdates();
            }
        }
        else if (settings.running > 0) Logger.log(logTag, "Welrinex is already running", Log.INFO);
    } };//end initTask

    private Runnable killTask = new Runnable() { @Override public void run() {
        // Stop background alarms and Activity Recognition updates
        Context context = ErtMonitor.this.getApplicationContext();
        AlarmReceiver.cancelAlarms(context);
        ActivityRecognitionManager activityRecognitionManager = new ActivityRecognitionManager(context);
        activityRecognitionManager.removeActivityUpdates();

        // Update the status of the service on database
        GeneralSettings settings = DatabaseGateway.loadSettings("ada69n74a332jf0sbhj");
        settings.running = 0;
        DatabaseGateway.storeSettings("ada69n74a332jf0sbhj", settings);
    } };//end killTask


    @Override
    public void onCreate() {
        super.onCreate();
        // The executor is built only once per service instance. Below Honeycomb it stays null and
        // the tasks fall back to execute().
        if (executor == null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(5);
            // One core thread, at most 5 threads and a queue of 5. Idle extra threads end after 20
            // s.
            executor = new ThreadPoolExecutor(1, 5, 20, TimeUnit.SECONDS, workQueue);
        }
    }
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        Logger.log(logTag, "Stopped ERT Monitor", Log.DEBUG);
        // A background thread waits up to 20 s while queued tasks finish. Tasks still running
        // after that are interrupted by shutdownNow.
        if (executor != null) runInBackground(new Runnable() { @Override public void run() {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(20, TimeUnit.SECONDS)) {
                    Logger.log(logTag, "Timed out, threads killed", Log.WARN);
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Logger.log(logTag, "ThreadPoolExecutor: " + e.toString(), Log.ERROR);
            }
        } });
        super.onDestroy();
    }

    /**
     * Handles a start request
     *
     * Dispatches on the extra contained in the intent, then stops the service.
     * @param intent Intent triggering the service [may be null]
     * @param flags Start flags
     * @param startId Identifier of this start request
     * @return START_STICKY - return status to recover from asynchronous service kill
     */
    @SuppressLint("InlinedApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
        // Service intent is null because starting from system kill
        // Restart the alarms
            AlarmReceiver.startAlarms(ErtMonitor.this.getApplicationContext());
            Logger.log(logTag, "Recovering from system kill on this service", Log.INFO);
        }

        else {
            try {
                // Extras are tested in this order and only the first one present is handled.
                if (intent.hasExtra("reconnect_request")) {
                // Reconnect has been requested by application
                // Restart activity recognition updates
                    Logger.log(logTag, "Relaunching Activity", Log.DEBUG);

                    relaunchActivity();
                }

                else if (intent.hasExtra("service bound")) {
                // App has bound to this service
                    Logger.log(logTag, "App bound to this service", Log.DEBUG);
                }

                else if (intent.hasExtra("welrinex initialize")) {
                // App has requested initialization; run it on a background thread
                    Logger.log(logTag, "App requested initialization", Log.DEBUG);
                    runInBackground(initTask);
                }

                else if (intent.hasExtra("launch services")) {
                // The service has been triggered by an alarm

                    Logger.log(logTag, "Alarm has triggered ErtMonitor", Log.DEBUG);
                    // Throttles alarm launches to one per 10 s. lastLaunchTime starts at 0, so the
                    // first launch in a new service instance always runs.
                    if (lastLaunchTime + 10000 < System.currentTimeMillis()) {
                    // Only launch services if the last launch was more than 10 seconds ago

                        Logger.log(logTag, "Starting Services", Log.DEBUG);

                        ServiceCheckTask serviceCheckTask = new ServiceCheckTask();
                        if (executor != null) serviceCheckTask.executeOnExecutor(executor, this.getApplicationContext());
                        else serviceCheckTask.execute(this.getApplicationContext());

                        // The time is recorded after the task is submitted, so a launch that fails
                        // to submit does not reset the throttle.
                        lastLaunchTime = System.currentTimeMillis();
                    }
                }

                else if (intent.hasExtra("system kill")) {
                // App has requested a complete system kill - de-register from all alarms and stop
                    Logger.log(logTag, "App requested this service be killed", Log.INFO);
                    runInBackground(killTask);
                }

                else if (intent.hasExtra("handle device reboot")) {
                // Called from broadcast receiver at device boot
                    if (executor != null) new RebootResetTask(this.getApplicationContext()).executeOnExecutor(executor);
                    else new RebootResetTask(this.getApplicationContext()).execute();
                }

            } catch (Exception e) { Logger.log(logTag, "Launching service: " + e.toString(), Log.ERROR); }
        }


        // The service stops after every command. Work started with runInBackground continues on
        // its own thread.
        this.stopSelf();
        return START_STICKY;
    }

}
