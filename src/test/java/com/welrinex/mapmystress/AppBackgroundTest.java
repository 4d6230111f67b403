package com.welrinex.mapmystress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.waitFor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.welrinex.mapmystress.receivers.AlarmReceiver;
import com.welrinex.mapmystress.receivers.HourAlarmSchedulerReceiver;
import com.welrinex.mapmystress.service.GcmMessageHandler;
import com.welrinex.researchapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.MapMyStressBackend;
import unnamed.StressDatabaseHelper;
import unnamed.StressRecord;

/**
 * Tests of the app's receivers, push handling and question submission. The app talks to a
 * MapMyStressBackend on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBackgroundTest {
    private static final String QUESTION = "{\"q_id\":7,\"text\":\"How stressed are you?\",\"options\":[\"Calm\",\"Tense\"]}";
    private static HttpServer backend;
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back on the next line.
        backend = MapMyStressBackend.start(0);
        // Points the app at the local backend. It is cleared in stopBackend so later test classes
        // do not inherit it.
        System.setProperty("mapmystress.backend", "http://127.0.0.1:" + backend.getAddress().getPort());
    }

    @AfterClass
    public static void stopBackend() {
        // A delay of 0 stops the server without waiting for open exchanges.
        backend.stop(0);
        System.clearProperty("mapmystress.backend");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The location alarm needs fine location before it can ask for a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private SharedPreferences parameters() {
        return app.getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE);
    }

    /**
     * The four values the hourly upload needs. hourlyUploadSendsNothingWithoutCredentialsOrRows
     * shows that leaving out GcmId alone is enough to send nothing.
     */
    private void saveCredentials() {
        parameters().edit().putString("welrinexUserId", "user-9").putString("deviceModel", "Pixel")
                .putString("welrinexApiKey", "key-1").putString("GcmId", "gcm-1").commit();
    }

    private QuestionActivity questionScreen() {
        // QuestionActivity reads the question from this preference, so it must be written before
        // the activity is built.
        app.getSharedPreferences("message", Context.MODE_PRIVATE).edit().putString("option", QUESTION).commit();
        return Robolectric.buildActivity(QuestionActivity.class).setup().get();
    }

    private boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void submitSendsTheChosenOptionAndOpensHome() {
        saveCredentials();
        QuestionActivity question = questionScreen();
        // Position 1 is "Tense".
        shadowOf((ListView) question.findViewById(R.id.lv1)).performItemClick(1);
        question.findViewById(R.id.questionSubmit).performClick();

        // Home opens at once, but the backend's answer is logged later from the request, hence the
        // wait.
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(question).getNextStartedActivity().getComponent().getClassName());
        waitFor("the backend's answer", () -> logged(QuestionActivity.logTag, "Response: {\"success\":1}"));
    }

    @Test
    public void submitWithoutAChoiceIsRefused() {
        saveCredentials();
        QuestionActivity question = questionScreen();
        question.findViewById(R.id.questionSubmit).performClick();

        assertEquals("Please select an option", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(question).getNextStartedActivity());
        // Without a choice no request is made, so no "Response" line is ever logged.
        assertTrue(ShadowLog.getLogsForTag(QuestionActivity.logTag).stream().noneMatch(log -> log.msg.startsWith("Response")));
    }

    @Test
    public void pushMessageIsSavedAndNotifiedAsAQuestion() {
        // The push receiver only hands the message to GcmMessageHandler. Robolectric records that
        // start rather than running the service, so it is built and started by hand below.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", QUESTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent handler = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), handler.getComponent().getClassName());

        Robolectric.buildService(GcmMessageHandler.class, handler).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification, ID 97, is posted asynchronously by the service.
        waitFor("the notification", () -> shadowOf(notifications).getNotification(97) != null);

        assertEquals(QUESTION, app.getSharedPreferences("message", Context.MODE_PRIVATE).getString("option", null));
        Notification notification = shadowOf(notifications).getNotification(97);
        assertEquals("You have 1 new Question", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(QuestionActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void fireLocationAlarm() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The first idle delivers the alarm, whose receiver then asks for a position. The
        // simulated fix reaches that request, and the second idle runs the callbacks it posts.
        shadowOf(locationManager()).simulateLocation(location(52.52, 13.405));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationAlarmStoresTheSavedScoreWithThePosition() {
        // The score is saved as a string and read back as the int 65.
        parameters().edit().putString("score", "65").commit();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fireLocationAlarm();

        List<StressRecord> rows = new StressDatabaseHelper(app).getTodayRecords();
        assertEquals(1, rows.size());
        assertEquals(65, rows.get(0).getScore());
        assertEquals(52.52, rows.get(0).getLatitude(), 0);
        assertEquals(8f, rows.get(0).getAccuracy(), 0);
    }

    @Test
    public void locationAlarmStoresNothingWithoutAScoreOrAProvider() {
        // No saved score: nothing is stored even though GPS is on.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fireLocationAlarm();
        assertTrue(new StressDatabaseHelper(app).getTodayRecords().isEmpty());

        parameters().edit().putString("score", "65").commit();
        // With both providers off, nothing is stored even though a score is saved.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        fireLocationAlarm();
        assertTrue(new StressDatabaseHelper(app).getTodayRecords().isEmpty());
    }

    private List<Integer> storedScores() {
        List<Integer> scores = new ArrayList<Integer>();
        for (StressRecord record : new StressDatabaseHelper(app).getLastTwoWeekRecords()) {
            scores.add(record.getScore());
        }
        return scores;
    }

    @Test
    public void hourlyUploadGivesTheBackendsScoreToTheRowsNearItsPosition() {
        saveCredentials();
        StressDatabaseHelper places = new StressDatabaseHelper(app);
        // The last two rows lie about 3 m apart and far from the first.
        places.insertScore(90, 48.856613, 2.352222, 5f, app);
        places.insertScore(40, 40.758872, -73.985112, 5f, app);
        places.insertScore(60, 40.758896, -73.985130, 5f, app);
        // The first row was stored at midnight, in an earlier hour of the day
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Only the row scoring 90 matches the WHERE clause. The date is bound as a parameter
        // rather than joined into the SQL.
        places.getWritableDatabase().execSQL("UPDATE score_table SET s_time = ? WHERE stress_score = 90", new Object[] {today + " 00:00:00"});

        // 90 + 40 + 60 = 190, and 190 / 3 = 63.3, which the rows then hold as 63.
        app.sendBroadcast(new Intent(app, HourAlarmSchedulerReceiver.class));
        // The mean of 90, 40 and 60 goes to the two rows near the last position; the far row keeps its score
        waitFor("the new scores", () -> storedScores().equals(List.of(90, 63, 63)));
    }

    @Test
    public void hourlyUploadSendsNothingWithoutCredentialsOrRows() {
        // onReceive runs directly here. It covers no credentials and no rows, then a row without
        // credentials, then credentials without GcmId; none of them logs anything.
        new HourAlarmSchedulerReceiver().onReceive(app, new Intent());
        new StressDatabaseHelper(app).insertScore(40, 52.52, 13.405, 5f, app);
        new HourAlarmSchedulerReceiver().onReceive(app, new Intent());
        parameters().edit().putString("welrinexUserId", "user-9").putString("deviceModel", "Pixel")
                .putString("welrinexApiKey", "key-1").commit();
        new HourAlarmSchedulerReceiver().onReceive(app, new Intent());
        assertTrue(ShadowLog.getLogsForTag("HourAlarmScheduler").isEmpty());

        saveCredentials();
        new HourAlarmSchedulerReceiver().onReceive(app, new Intent());
        assertEquals(1, ShadowLog.getLogsForTag("HourAlarmScheduler").size());
    }

    @Test
    public void bootSchedulesBothAlarms() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> scheduled = new ArrayList<String>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Receiver class and interval are joined, so both the target and the repeat period
            // must match.
            scheduled.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName() + "@" + alarm.interval);
        }
        assertTrue(scheduled.toString(), scheduled.contains(AlarmReceiver.class.getName() + "@" + AlarmManager.INTERVAL_FIFTEEN_MINUTES));
        assertTrue(scheduled.toString(), scheduled.contains(HourAlarmSchedulerReceiver.class.getName() + "@" + AlarmManager.INTERVAL_HOUR));
    }
}
