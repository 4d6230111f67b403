/*
 * Stand-in for the usage-analytics event logger, which no registry serves: it writes each event
 * and each session's start and end to the log.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class EventLogger {
    private static final String TAG = "EventLogger";
    private static EventLogger instance;

    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void logEvent(String event) {
        Log.i(TAG, "Event: " + event);
    }

    public static void startSession(Context context) {
        Log.i(TAG, "Session started: " + context.getClass().getSimpleName());
    }

    public static void endSession(Context context) {
        Log.i(TAG, "Session ended: " + context.getClass().getSimpleName());
    }
}
