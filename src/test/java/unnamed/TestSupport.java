package unnamed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Reads back what the library stored, and waits for work the code hands to background threads, letting the main looper run meanwhile.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Play services reads the app's meta-data once per process and keeps what it got. Read it on
     * the main thread while the test's app is up, before a thread that an earlier test left
     * behind reads it while that app is torn down.
     */
    public static void readPlayServicesVersion(Context context) {
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /**
     * As in a new process, the library's database is not open until something registers the
     * library; the host keeps the last test's open.
     */
    public static void closeLibraryDatabase() throws ReflectiveOperationException {
        // The field is found by name at run time, so renaming it breaks this only when a test
        // runs.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Polls the condition every 20 ms for up to 15 s and fails the test after that. Each round
     * runs the main looper's queued tasks, since background work may post its result there.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what was posted to the main thread as the condition turned true, so those callbacks
        // have finished before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stored events of that name, moved to PENDING as an upload would.
     */
    public static List<CustomerEvent> eventsNamed(String name) {
        List<CustomerEvent> found = new ArrayList<CustomerEvent>();
        List<CustomerEvent> pending = new CustomerEventDao().getPendingCustomerEvents(0);
        // A null list counts as no stored events.
        if (pending != null) {
            for (CustomerEvent event : pending) {
                if (event.eventName.equals(name)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /**
     * The stored log entry with that message, null when there is none.
     */
    public static LogEntry logged(String message) {
        List<LogEntry> pending = new LogEntryTable().loadPending(0);
        if (pending != null) {
            for (LogEntry entry : pending) {
                if (entry.message.equals(message)) {
                    return entry;
                }
            }
        }
        return null;
    }
}
