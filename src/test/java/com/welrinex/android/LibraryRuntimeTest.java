package com.welrinex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.eventsNamed;
import static unnamed.TestSupport.logged;
import static unnamed.TestSupport.readPlayServicesVersion;
import static unnamed.TestSupport.waitFor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.welrinex.android.activity.ActivityRecognitionService;
import com.welrinex.android.sleep.SensorReaderService;
import com.welrinex.android.sound.SoundIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import unnamed.AccelTable;
import unnamed.ActivityDao;
import unnamed.DatabaseGateway;
import unnamed.EventRecord;
import unnamed.GeneralSettings;
import unnamed.GyroTable;
import unnamed.IdentityRecord;
import unnamed.LightTable;
import unnamed.SensorSummary;
import unnamed.SoundTable;
import unnamed.UserIdentity;
import unnamed.VectorSample;

/**
 * Runs the library's services, receivers and tables on Robolectric against the database opened in
 * setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRuntimeTest {
    /**
     * The same key opens the database in setUp and goes to every DatabaseGateway call here.
     */
    private static final String KEY = "ada69n74a332jf0sbhj";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        readPlayServicesVersion(app);
        DatabaseGateway.initDatabase(app, KEY);
    }

    /**
     * The three permissions registration refuses to go without; RECORD_AUDIO only draws a warning.
     */
    private void grantRequired() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Drains the started-service queue: each intent is returned once, so a later call sees only
     * starts made since.
     */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    /**
     * Only alarms aimed at the library's AlarmReceiver count; other alarms in the process are
     * ignored.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> libraryAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals("com.welrinex.android.receivers.AlarmReceiver")) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    /**
     * Leaves an identity as a prior registration would: user ID user-1 with the given key and
     * secret.
     */
    private static void storeIdentity(String key, String secret) {
        UserIdentity identity = DatabaseGateway.loadConfig(KEY);
        identity.setUserId("user-1");
        identity.apiKey = key;
        identity.apiSecret = secret;
        DatabaseGateway.storeIdentity(KEY, identity);
    }

    /**
     * A fresh ErtMonitor with the extra set to true, or no extra for null, started with start ID
     * 1.
     */
    private ServiceController<ErtMonitor> command(String extra) {
        Intent intent = new Intent(app, ErtMonitor.class);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        return Robolectric.buildService(ErtMonitor.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationChecksTheIdThenTheRequiredPermissionsInOrder() {
        String[] required = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION};
        try {
            // No permission is granted yet, so this refusal shows the ID is checked before any
            // permission.
            WelrinexApi.registerClient(app, null, "", "secret");
            fail("An empty client ID is refused");
        } catch (WelrinexException expected) {
            assertEquals("Invalid client ID", expected.getMessage());
        }
        for (String permission : required) {
            try {
                WelrinexApi.registerClient(app, null, "key", "secret");
                fail(permission + " is required");
            } catch (WelrinexException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(permission));
            }
            // Granted only after its refusal, which proves the next permission is checked only
            // once this one passes.
            shadowOf(app).grantPermissions(permission);
        }
        // With all three granted, registration goes through and only warns that RECORD_AUDIO is
        // missing.
        WelrinexApi.registerClient(app, null, "key", "secret");
        assertTrue(ShadowLog.getLogsForTag(WelrinexApi.class.getName()).stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals(Manifest.permission.RECORD_AUDIO + " not granted")));
    }

    @Test
    public void firstRegistrationFillsTheIdentityAndStartsTheMonitor() {
        grantRequired();
        final List<Object> statuses = new ArrayList<Object>();
        // Messages are handled on the main looper, so the list fills only as that looper runs.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                statuses.add(message.obj);
            }
        };
        WelrinexApi.registerClient(app, handler, "key-1", "secret-1");
        waitFor("the status", () -> !statuses.isEmpty());

        // A first registration sends exactly one status, IS_RUNNING.
        assertEquals(Arrays.asList(ServiceStatus.IS_RUNNING), statuses);
        UserIdentity identity = DatabaseGateway.loadConfig(KEY);
        assertEquals("key-1", identity.apiKey);
        assertEquals("secret-1", identity.apiSecret);
        // No user ID was stored before, so registration created one.
        assertTrue(identity.hasUserId());
        // The stored client ID is the API key passed in.
        assertEquals("key-1", WelrinexApi.getStoredClientId(app));
        waitFor("INITIALIZED", () -> eventsNamed("INITIALIZED").size() == 1);
        // The monitor is the first service started, and it is asked to initialize.
        Intent monitor = startedServices().get(0);
        assertEquals(ErtMonitor.class.getName(), monitor.getComponent().getClassName());
        assertTrue(monitor.hasExtra("welrinex initialize"));
    }

    @Test
    public void laterRegistrationRecordsAChangedKeyAndSecret() {
        grantRequired();
        storeIdentity("old-key", "old-secret");

        WelrinexApi.registerClient(app, null, "new-key", "new-secret");
        waitFor("both changes", () -> eventsNamed("NEW_API_KEY").size() == 1 && eventsNamed("NEW_API_SECRET").size() == 1);

        // The event carries the replaced key, not the new one.
        assertEquals("old-key", eventsNamed("NEW_API_KEY").get(0).extraInfo);
        UserIdentity stored = DatabaseGateway.loadConfig(KEY);
        // The user ID survives a change of key and secret.
        assertEquals("user-1", stored.getUserId());
        assertEquals("new-key", stored.apiKey);
        assertEquals("new-secret", stored.apiSecret);
        // Only a first registration records INITIALIZED.
        assertTrue(eventsNamed("INITIALIZED").isEmpty());
    }

    @Test
    public void fetchUserDataAnswersTheHandlerWithTheAdvertisingId() {
        final List<Object> answers = new ArrayList<Object>();
        WelrinexApi.fetchUserData(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                answers.add(message.obj);
            }
        });
        waitFor("the answer", () -> !answers.isEmpty());
        // Play services is missing on this host, so the advertising ID is empty
        assertEquals(Arrays.asList(""), answers);
        // The missing play services is also recorded as an event.
        waitFor("NO_GOOGLE_PLAY", () -> !eventsNamed("NO_GOOGLE_PLAY").isEmpty());
    }

    @Test
    public void adIdChangesAreStoredOnlyWhenTheyDiffer() {
        // Without play services the advertising ID is empty whatever the stored ID is.
        assertEquals("", AdIdManager.refreshAdId(app, "user-1"));
        UserIdentity identity = DatabaseGateway.loadConfig(KEY);
        identity.setUserId("user-1");
        DatabaseGateway.storeIdentity(KEY, identity);

        // An empty advertising ID leaves the stored user ID as it is.
        AdIdManager.updateUserIdentity("", "user-1");
        assertEquals("user-1", DatabaseGateway.loadConfig(KEY).getUserId());
        // A different, non-empty one replaces it.
        AdIdManager.updateUserIdentity("ad-2", "user-1");
        assertEquals("ad-2", DatabaseGateway.loadConfig(KEY).getUserId());
    }

    @Test
    public void initializeMarksRunningAndSetsTheAlarmUnlessRecentlyStamped() {
        // The settings row exists before the monitor and this test both read it
        DatabaseGateway.loadSettings(KEY);
        command("welrinex initialize");
        waitFor("running", () -> DatabaseGateway.loadSettings(KEY).running == 1);
        waitFor("the alarm", () -> libraryAlarms().size() == 1);
        // The alarm repeats every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, libraryAlarms().get(0).interval);
        // No activity updates yet: the recognition permission is not granted.
        assertNull(activityUpdates());

        // Running and stamped just now: nothing is started again
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(libraryAlarms().get(0).operation);
        IdentityRecord timers = DatabaseGateway.loadIdentity(KEY);
        timers.lastUpdate = System.currentTimeMillis();
        DatabaseGateway.storeIdentity(KEY, timers);
        command("welrinex initialize");
        // The skip only logs; no alarm is set again.
        waitFor("the skip", () -> logged("Welrinex is already running") != null);
        assertTrue(libraryAlarms().isEmpty());

        // A stale stamp initializes again, now with activity updates as they are permitted
        shadowOf(app).grantPermissions("com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        // 25000 ms back is old enough to initialize again, where a stamp of now was not.
        timers.lastUpdate = System.currentTimeMillis() - 25000;
        DatabaseGateway.storeIdentity(KEY, timers);
        command("welrinex initialize");
        waitFor("the alarm again", () -> libraryAlarms().size() == 1);
        waitFor("activity updates", () -> activityUpdates() != null);
    }

    @Test
    public void launchServicesStartsTheSamplingOnceInTenSeconds() {
        ServiceController<ErtMonitor> monitor = command("launch services");
        List<String> started = new ArrayList<String>();
        waitFor("the sampling", () -> {
            // Collected across polls, since startedServices drains the queue and each poll sees
            // only new starts.
            for (Intent intent : startedServices()) {
                // Simple class name plus the extra keys, e.g. SensorReaderService[light].
                started.add(intent.getComponent().getClassName().replaceAll(".*\\.", "")
                        + (intent.getExtras() == null ? "" : new ArrayList<String>(intent.getExtras().keySet())));
            }
            return started.size() == 4;
        });
        assertEquals(Arrays.asList("SensorReaderService[light]", "SensorReaderService[accel]",
                "SensorReaderService[gyro]", "SoundIntentService"), started);
        // The launch stamps lastUpdate with the current time.
        assertTrue(System.currentTimeMillis() - DatabaseGateway.loadIdentity(KEY).lastUpdate < 10000);
        // The launch also starts an upload, seen through the uploader's log.
        waitFor("the upload", () -> !ShadowLog.getLogsForTag(KinesisUploader.class.getName()).isEmpty());

        // Within 10 s the second launch is skipped before it reaches the executor
        monitor.startCommand(0, 2);
        assertTrue(startedServices().isEmpty());
        // Nothing at all is launched, not only nothing started.
        assertTrue(ShadowLog.getLogsForTag(ErtMonitor.logTag).stream().noneMatch(log -> log.msg.startsWith("Launching service")));
    }

    @Test
    public void systemKillCancelsTheAlarmAndClearsRunning() {
        GeneralSettings settings = DatabaseGateway.loadSettings(KEY);
        settings.running = 1;
        DatabaseGateway.storeSettings(KEY, settings);
        // Running flag and alarm are set as an initialized monitor would leave them.
        com.welrinex.android.receivers.AlarmReceiver.startAlarms(app);
        assertEquals(1, libraryAlarms().size());

        command("system kill");
        waitFor("the kill", () -> DatabaseGateway.loadSettings(KEY).running == 0);
        assertTrue(libraryAlarms().isEmpty());
    }

    @Test
    public void bootResetsTheFlagsAndRegistersAgain() {
        grantRequired();
        storeIdentity("key-1", "secret-1");
        GeneralSettings settings = DatabaseGateway.loadSettings(KEY);
        settings.running = 1;
        DatabaseGateway.storeSettings(KEY, settings);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the library's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent reboot = null;
        // The last started intent with the reboot extra is kept.
        for (Intent intent : startedServices()) {
            if (intent.hasExtra("handle device reboot")) {
                reboot = intent;
            }
        }
        assertNotNull(reboot);
        ServiceController<ErtMonitor> monitor = Robolectric.buildService(ErtMonitor.class, reboot).create().startCommand(0, 1);

        // A reboot clears running and sets rebooted to 1.
        waitFor("the reset", () -> DatabaseGateway.loadSettings(KEY).running == 0);
        assertEquals(1, DatabaseGateway.loadSettings(KEY).rebooted);
        final List<Intent> again = new ArrayList<Intent>();
        waitFor("registration again", () -> {
            // Collected across polls, since startedServices drains the queue.
            again.addAll(startedServices());
            return again.stream().anyMatch(intent -> intent.hasExtra("welrinex initialize"));
        });

        // A second request that reaches the same instance still runs
        settings.running = 1;
        DatabaseGateway.storeSettings(KEY, settings);
        monitor.startCommand(0, 2);
        waitFor("the second reset", () -> DatabaseGateway.loadSettings(KEY).running == 0);
    }

    /**
     * The intent activity updates are delivered with, null until they are asked for.
     */
    private PendingIntent activityUpdates() {
        // FLAG_NO_CREATE only looks up: request code 0 and the same component must match what the
        // library registered, or this stays null.
        return PendingIntent.getService(app, 0, new Intent(app, ActivityRecognitionService.class), PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void reconnectRequestAsksForActivityUpdatesToTheLibrarysService() {
        assertNull(activityUpdates());
        command("reconnect_request");
        // Checked at once, so the request is made before the command returns.
        assertNotNull(activityUpdates());
    }

    @Test
    public void restartAfterAKillSetsTheAlarmAgain() {
        // A null intent is what a restart after a kill delivers; with no extra it still sets the
        // alarm.
        Robolectric.buildService(ErtMonitor.class).create().get().onStartCommand(null, 0, 1);
        // Checked at once, so the alarm is set on the calling thread.
        assertEquals(1, libraryAlarms().size());
    }

    /**
     * nanos becomes the event timestamp, on the elapsed-realtime clock sensor events use.
     */
    private static void send(Sensor sensor, long nanos, float... values) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(nanos).setValues(values).build());
    }

    /**
     * Must be added before sampling starts, or the run finds no sensor and ends at once.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * One service instance takes one start per sensor, each intent carrying only that sensor's
     * extra; every start uses start ID 1.
     */
    private static ServiceController<SensorReaderService> sample(String... sensors) {
        ServiceController<SensorReaderService> controller = Robolectric.buildService(SensorReaderService.class).create();
        for (String sensor : sensors) {
            controller.get().onStartCommand(new Intent().putExtra(sensor, true), 0, 1);
        }
        return controller;
    }

    @Test
    public void sensorServiceStoresEachSensorsReadingsAndStopsWhenAllAreDone() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        // The gyro run reads the uncalibrated gyroscope, whose events carry six values.
        Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        ServiceController<SensorReaderService> controller = sample("light", "accel", "gyro");

        long start = SystemClock.elapsedRealtimeNanos();
        send(light, start, 320f);
        send(accel, start, 1f, 2f, 3f);
        send(gyro, start, 0.1f, 0.2f, 0.3f, 0f, 0f, 0f);
        waitFor("one reading each", () -> new AccelTable().getPending(0) != null && new GyroTable().getPending(0) != null
                && new LightTable().getPending(0) != null);
        // Light is done after one reading, but the service keeps running while accel and gyro
        // sample.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // 2100 ms on, past the two-second window, so this event ends both the accel and the gyro
        // run.
        send(accel, start + 2100000000L, 0f, 0f, 0f);
        send(gyro, start + 2100000000L, 0f, 0f, 0f, 0f, 0f, 0f);
        // The light run ends on the main thread, after its reading is stored
        waitFor("the stop", () -> shadowOf(controller.get()).isStoppedBySelf());

        assertEquals(320, new LightTable().getPending(0).get(0).value, 0.001);
        VectorSample storedAccel = new AccelTable().getPending(0).get(0);
        assertEquals(3, storedAccel.z, 0.001);
        assertNotNull(storedAccel.label);
        // Gyro y is the second of the six values sent.
        assertEquals(0.2, new GyroTable().getPending(0).get(0).y, 0.001);
    }

    @Test
    public void gyroRunWithoutAnUncalibratedGyroscopeEndsAtOnce() {
        // No uncalibrated gyroscope was added, so the run stops during its own start.
        assertTrue(shadowOf(sample("gyro").get()).isStoppedBySelf());
    }

    @Test
    public void accelerometerKeepsFourReadingsASecondForTwoSeconds() {
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        ServiceController<SensorReaderService> controller = sample("accel");
        long start = SystemClock.elapsedRealtimeNanos();
        // At one reading per 250 ms, 100 falls too soon after the kept 0, leaving 0, 250, 1000 and
        // 2000.
        for (long millis : new long[] {0, 100, 250, 1000, 2000}) {
            // x carries the offset in ms so the kept readings can be told apart.
            send(accel, start + millis * 1000000, millis, 0f, 0f);
        }
        waitFor("the readings", () -> new AccelTable().getPending(0) != null && new AccelTable().getPending(0).size() == 4);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // 2001 ms is past the window: this event ends the run at once and is not stored, as no
        // fifth value appears.
        send(accel, start + 2001000000L, 0f, 0f, 0f);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        List<Double> kept = new ArrayList<Double>();
        for (VectorSample sample : new AccelTable().getPending(0)) {
            kept.add(sample.x);
        }
        kept.sort(null);
        assertEquals(Arrays.asList(0.0, 250.0, 1000.0, 2000.0), kept);
    }

    /**
     * The device's audio output rate, which this host leaves at 0.
     */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            // 44100 Hz matches the rate the test tone is generated at.
            return 44100;
        }
    }

    @Test
    @Config(shadows = DeviceAudioTrack.class)
    public void soundServiceStoresTheBandPowersAndTheAudioRouting() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // A 2300 Hz sine at amplitude 8000, sampled at 44100 Hz, fills every read.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 2300 * i / 44100.0));
                }
                return size;
            }
        });
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // In call with a wired headset: two of the four routing flags should read 1 and one 0.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setWiredHeadsetOn(true);

        Robolectric.buildService(SoundIntentService.class, new Intent(app, SoundIntentService.class)).create().startCommand(0, 1);
        waitFor("the sound sample", () -> new SoundTable().getPending(0) != null);

        SensorSummary sound = new SoundTable().getPending(0).get(0);
        // A 2300 Hz tone: most of its power lies in the high band, from 2000 Hz up
        assertEquals(sound.meanY, sound.meanZ, 3);
        assertEquals(1, sound.lowCount);
        assertEquals(0, sound.midCount);
        assertEquals(1, sound.highCount);
    }

    @Test
    public void activityResultsAreStoredAsNamedConfidences() {
        // A start without a result stores nothing: only one row is found after both starts.
        Robolectric.buildService(ActivityRecognitionService.class, new Intent()).create().startCommand(0, 1);
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(DetectedActivity.STILL, 75), new DetectedActivity(DetectedActivity.ON_FOOT, 25)), 5000L, 10L);
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        Robolectric.buildService(ActivityRecognitionService.class, intent).create().startCommand(0, 2);
        waitFor("the activity", () -> new ActivityDao().getPendingActivities(0) != null);

        List<EventRecord> stored = new ActivityDao().getPendingActivities(0);
        assertEquals(1, stored.size());
        // Name:confidence pairs in the result's order, joined by commas.
        assertEquals("STILL:75,ON_FOOT:25", stored.get(0).payload);
        // The stored time is the result's own time, 5000 ms, not the time of storing.
        assertEquals(5000, stored.get(0).timestamp);
    }

    @Test
    public void platformChecksRecordMissingPlayServicesAndLocation() {
        // Play services is missing on this host, so the check fails and records INVALID.
        assertFalse(PlatformChecks.isPlayServicesAvailable(app));
        waitFor("the status", () -> !eventsNamed("GOOGLE_PLAY_STATUS").isEmpty());
        assertEquals("INVALID", eventsNamed("GOOGLE_PLAY_STATUS").get(0).extraInfo);

        // Location off gives false and one warning event; sensors-only counts as enabled.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(PlatformChecks.isLocationEnabled(app));
        waitFor("the warning", () -> eventsNamed("NO_LOCATION_SERVICES").size() == 1);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        assertTrue(PlatformChecks.isLocationEnabled(app));
    }
}
