package com.welrinex.mapmystress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.closeLibraryDatabase;
import static unnamed.TestSupport.eventsNamed;
import static unnamed.TestSupport.readPlayServicesVersion;
import static unnamed.TestSupport.waitFor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrinex.android.WelrinexApi;
import com.welrinex.mapmystress.receivers.AlarmReceiver;
import com.welrinex.mapmystress.receivers.HourAlarmSchedulerReceiver;
import com.welrinex.researchapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import unnamed.StressDatabaseHelper;

/**
 * Tests of the app's screens and what they store, record or schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        readPlayServicesVersion(app);
        // Granted at install, as the manifest asks
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        closeLibraryDatabase();
    }

    private SharedPreferences parameters() {
        return app.getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE);
    }

    private static String nextActivity(android.app.Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so calls made one after
        // another see each start in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashRecordsTheInstallOnlyOnTheFirstRun() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first run sets firstRun to false, so the second launch must not record "installed"
        // again.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Events are stored in order, so the marker comes after any second "installed"
        WelrinexApi.recordEvent("marker");
        // Events are written asynchronously, hence the wait.
        waitFor("the marker", () -> eventsNamed("marker").size() == 1);
        assertEquals(1, eventsNamed("installed").size());
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("firstRun", true));
    }

    @Test
    public void splashButtonsOpenTheQuestionAndTheTutorial() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btnQuestion).performClick();
        assertEquals(QuestionActivity.class.getName(), nextActivity(splash));
        splash.findViewById(R.id.btnSplashStart).performClick();
        assertEquals(TutorialActivity.class.getName(), nextActivity(splash));
        waitFor("the click", () -> eventsNamed("clickedStart").size() == 1);
    }

    @Test
    public void termsViewShowsTheLicenceInADialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The terms view is found as the third child of the layout. Reordering the layout breaks
        // this test.
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(2).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView terms = (WebView) dialog.findViewById(R.id.webviewtermcondition);
        assertTrue(shadowOf(terms).getLastLoadData().data.contains("End User License Agreement"));
    }

    @Test
    public void tutorialShowsItsTextAndNextOpensHome() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        WebView text = (WebView) tutorial.findViewById(R.id.webview);
        // The tutorial loads its text with a base URL and the terms dialog without one, so each
        // check uses its own shadow getter.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Welcome to MapMyStress"));
        tutorial.findViewById(R.id.btnNextTutorFirst).performClick();
        assertEquals(HomeScreenActivity.class.getName(), nextActivity(tutorial));
    }

    private List<String> scheduledReceivers(long interval) {
        List<String> receivers = new ArrayList<String>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Only alarms with this repeat interval count.
            if (alarm.interval == interval) {
                receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            }
        }
        return receivers;
    }

    @Test
    public void homeShowsTheScoreAndStartsTheDataCollection() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        TextView score = (TextView) home.findViewById(R.id.txt_score);
        // The default score is 50, in the 40–50 colour. One plus click adds 5, giving 55 in the
        // 60–70 colour. Two minus clicks then leave 45, saved as a string.
        assertEquals("50", score.getText().toString());
        assertEquals(app.getColor(R.color.text40_50), score.getCurrentTextColor());

        home.findViewById(R.id.btn_plus).performClick();
        assertEquals("55", score.getText().toString());
        assertEquals(app.getColor(R.color.text60_70), score.getCurrentTextColor());
        home.findViewById(R.id.btn_minus).performClick();
        home.findViewById(R.id.btn_minus).performClick();
        assertEquals("45", parameters().getString("score", null));

        assertEquals(Build.MODEL, HomeScreenActivity.deviceModel);
        assertEquals("YOUR_API_KEY", HomeScreenActivity.apiKey);
        // Registration runs asynchronously and stores apiKey as the client ID.
        waitFor("the registration", () -> WelrinexApi.getStoredClientId(app).equals("YOUR_API_KEY"));
        assertTrue(scheduledReceivers(AlarmManager.INTERVAL_FIFTEEN_MINUTES).contains(AlarmReceiver.class.getName()));
        assertTrue(scheduledReceivers(AlarmManager.INTERVAL_HOUR).contains(HourAlarmSchedulerReceiver.class.getName()));
        waitFor("the push registration", () -> parameters().getString("GcmId", "").startsWith("YOUR_SENDER_ID:"));
    }

    @Test
    public void laterVisitsShowTheSavedOrThePlaceScoreKeptBetween0And100() {
        parameters().edit().putString("score", "98").commit();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        TextView score = (TextView) home.findViewById(R.id.txt_score);
        assertEquals("98", score.getText().toString());
        home.findViewById(R.id.btn_plus).performClick();
        home.findViewById(R.id.btn_plus).performClick();
        // Two plus clicks from 98 stop at 100 rather than reaching 108.
        assertEquals("100", score.getText().toString());

        StressDatabaseHelper places = new StressDatabaseHelper(app);
        places.insertScore(10, 52.52, 13.405, 5f, app);
        // The two rows are a few metres apart. The screen then shows 5, the mean of 10 and 0, in
        // place of the saved score.
        places.insertScore(0, 52.5201, 13.4051, 5f, app);
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        score = (TextView) home.findViewById(R.id.txt_score);
        assertEquals("5", score.getText().toString());
        home.findViewById(R.id.btn_minus).performClick();
        home.findViewById(R.id.btn_minus).performClick();
        // The first minus click takes 5 to 0; the second stays at 0 rather than going to -5.
        assertEquals("0", parameters().getString("score", null));
    }

    @Test
    public void credentialsAreSavedOnlyWhenEveryPartIsThere() {
        MessageHandler handler = new MessageHandler(app);
        HomeScreenActivity.deviceModel = "Pixel";
        // The credentials are saved only when user ID, device model and API key are all non-empty.
        // Here the key is empty, and in the next message the user ID is.
        HomeScreenActivity.apiKey = "";
        handler.obtainMessage(0, "user-9").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        HomeScreenActivity.apiKey = "key-1";
        handler.obtainMessage(0, "").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(parameters().getString("welrinexUserId", null));

        handler.obtainMessage(0, "user-9").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user-9", parameters().getString("welrinexUserId", null));
        assertEquals("Pixel", parameters().getString("deviceModel", null));
        assertEquals("key-1", parameters().getString("welrinexApiKey", null));
    }

    @Test
    public void questionScreenShowsThePushedQuestionWithOneChoice() {
        app.getSharedPreferences("message", Context.MODE_PRIVATE).edit()
                .putString("option", "{\"q_id\":7,\"text\":\"How stressed are you?\",\"options\":[\"Calm\",\"Tense\"]}").commit();
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        assertEquals("How stressed are you?", ((TextView) question.findViewById(R.id.txt_question)).getText().toString());
        ListView options = (ListView) question.findViewById(R.id.lv1);
        assertEquals(2, options.getCount());
        // questionId comes from "q_id".
        assertEquals(7, question.questionId);

        shadowOf(options).performItemClick(1);
        // Choosing row 0 after row 1 clears row 1, so at most one option is checked.
        shadowOf(options).performItemClick(0);
        assertEquals(true, ((Map<?, ?>) options.getItemAtPosition(0)).get("checked"));
        assertEquals(false, ((Map<?, ?>) options.getItemAtPosition(1)).get("checked"));
        View firstRow = options.getChildAt(0);
        assertEquals("Calm", ((TextView) firstRow.findViewById(R.id.tv_MainText)).getText().toString());
    }
}
