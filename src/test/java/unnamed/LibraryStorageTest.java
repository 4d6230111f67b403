package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.TestSupport.eventsNamed;
import static unnamed.TestSupport.logged;
import static unnamed.TestSupport.waitFor;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;
import com.welrinex.android.WelrinexApi;
import com.welrinex.android.WelrinexException;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests of the library's storage: events, log entries, sensor tables, pending and purged rows, and
 * schema migration.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryStorageTest {
    private static final String KEY = "ada69n74a332jf0sbhj";
    private Application app;

    @Before
    public void openDatabase() {
        app = RuntimeEnvironment.getApplication();
        DatabaseGateway.initDatabase(app, KEY);
    }

    @Test
    public void recordEventStoresEachFormAsCustomerEvent() {
        WelrinexApi.recordEvent("opened");
        WelrinexApi.recordEvent("rated", "five");
        // A null value is stored as "", as are the parts the shorter forms leave out.
        WelrinexApi.recordEvent("moved", "home", null);
        // The events are written asynchronously, so the wait is on the three counts together.
        waitFor("three events", () -> eventsNamed("opened").size() + eventsNamed("rated").size() + eventsNamed("moved").size() == 3);

        CustomerEvent opened = eventsNamed("opened").get(0);
        assertEquals("", opened.extraInfo);
        assertEquals("", opened.eventValue);
        assertEquals(UploadStatus.PENDING.ordinal(), opened.uploaded);
        // A local timestamp with milliseconds, such as 2024-01-01T00:00:00.000, followed by at
        // least one more character for the zone.
        assertTrue(opened.timeZone, opened.timeZone.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}.+"));
        assertEquals("five", eventsNamed("rated").get(0).extraInfo);
        CustomerEvent moved = eventsNamed("moved").get(0);
        assertEquals("home", moved.extraInfo);
        assertEquals("", moved.eventValue);
    }

    @Test
    public void eventNamesAreRequiredAndCutTo50Characters() {
        // null and "" are both refused at once with WelrinexException.
        for (String name : new String[] {null, ""}) {
            try {
                WelrinexApi.recordEvent(name, "detail");
                fail("An empty name is refused");
            } catch (WelrinexException expected) {
            }
        }
        // Five blocks of 10 characters plus "-cut" make 54. The name and the first detail both
        // keep only their first 50; "short" is stored as is.
        String name = "n123456789n123456789n123456789n123456789n123456789-cut";
        WelrinexApi.recordEvent(name, "d123456789d123456789d123456789d123456789d123456789-cut", "short");
        String kept = name.substring(0, 50);
        waitFor("the long event", () -> eventsNamed(kept).size() == 1);
        CustomerEvent event = eventsNamed(kept).get(0);
        assertEquals(50, event.extraInfo.length());
        assertEquals("short", event.eventValue);
    }

    @Test
    public void loggerStoresInfoWarningAndErrorEntries() {
        Logger.log("tag", "info entry", Log.INFO);
        Logger.log("tag", "warning entry", Log.WARN);
        Logger.log("tag", "error entry", Log.ERROR);
        // Debug entries are not stored.
        Logger.log("tag", "debug entry", Log.DEBUG);
        waitFor("three entries", () -> logged("info entry") != null && logged("warning entry") != null && logged("error entry") != null);

        assertEquals("Info", logged("info entry").type);
        assertEquals("Warning", logged("warning entry").type);
        assertEquals("Error", logged("error entry").type);
        assertEquals("tag", logged("error entry").tag);
        assertNotNull(logged("info entry").label);
        assertNull(logged("debug entry"));
    }

    @Test
    public void storedClientIdIsTheSavedCustomerKey() {
        // Before any key is saved, the stored client ID is "" rather than null.
        assertEquals("", WelrinexApi.getStoredClientId(app));
        DatabaseGateway.saveCustomerKey(app, KEY, "client-42");
        assertEquals("client-42", WelrinexApi.getStoredClientId(app));
        // The key is kept encrypted under the access string
        assertEquals(1, app.getSharedPreferences("welrinexKeys", 0).getAll().size());
        assertTrue(!app.getSharedPreferences("welrinexKeys", 0).getAll().containsValue("client-42"));
    }

    @Test
    public void samplesGoToTheTableOfTheirSensor() {
        VectorSample accel = new VectorSample();
        accel.timestamp = 1000;
        accel.x = 1.5;
        // Sensor samples are stored under "YOUR_APP_KEY", yet each is read back from its own
        // table.
        DatabaseGateway.storeAccel("YOUR_APP_KEY", accel);
        VectorSample gyro = new VectorSample();
        gyro.timestamp = 2000;
        gyro.z = -0.25;
        DatabaseGateway.storeGyro("YOUR_APP_KEY", gyro);
        ValueRecord lux = new ValueRecord();
        lux.value = 320;
        DatabaseGateway.storeLux("YOUR_APP_KEY", lux);
        SensorSummary sound = new SensorSummary();
        sound.meanY = -12.5;
        sound.peakCount = 1;
        DatabaseGateway.storeSound("YOUR_APP_KEY", sound);

        List<VectorSample> accels = new AccelTable().getPending(0);
        assertEquals(1, accels.size());
        assertEquals(1.5, accels.get(0).x, 0);
        List<VectorSample> gyros = new GyroTable().getPending(0);
        assertEquals(1, gyros.size());
        assertEquals(-0.25, gyros.get(0).z, 0);
        assertEquals(320, new LightTable().getPending(0).get(0).value, 0);
        SensorSummary storedSound = new SoundTable().getPending(0).get(0);
        assertEquals(-12.5, storedSound.meanY, 0);
        assertEquals(1, storedSound.peakCount);
    }

    @Test
    public void saveInsertsNewAndUnknownIdsAndUpdatesKnownOnes() {
        ValueRecord first = new ValueRecord();
        first.timestamp = 10;
        // A record without an ID is inserted.
        new LightTable().save(first);
        ValueRecord stored = new LightTable().getPending(0).get(0);

        stored.value = 99;
        // A known ID updates that row, and an unknown ID inserts a new one. This gives 2 rows, the
        // first holding 99.
        new LightTable().save(stored);
        ValueRecord unknown = new ValueRecord();
        unknown.setId(stored.getId() + 100);
        unknown.timestamp = 5;
        new LightTable().save(unknown);

        List<ValueRecord> rows = new LightTable().getPending(0);
        assertEquals(2, rows.size());
        assertEquals(stored.getId(), rows.get(0).getId());
        assertEquals(99, rows.get(0).value, 0);

        GeneralSettings settings = DatabaseGateway.loadSettings(KEY);
        settings.running = 1;
        settings.rebooted = 1;
        DatabaseGateway.storeSettings(KEY, settings);
        // Storing the loaded settings again keeps both flags at 1.
        DatabaseGateway.storeSettings(KEY, DatabaseGateway.loadSettings(KEY));
        assertEquals(1, DatabaseGateway.loadSettings(KEY).running);
        assertEquals(1, DatabaseGateway.loadSettings(KEY).rebooted);
    }

    @Test
    public void rowsReadForUploadStayPendingUntilPurged() {
        EventRecord activity = new EventRecord();
        activity.timestamp = System.currentTimeMillis();
        activity.payload = "STILL:90";
        DatabaseGateway.storeActivity(KEY, activity);
        // Reading rows for upload leaves them pending.
        assertEquals(1, new ActivityDao().getPendingActivities(0).size());

        EventRecord old = new EventRecord();
        // 15 days is 1,296,000,000 ms.
        old.timestamp = activity.timestamp - 15L * 24 * 60 * 60 * 1000;
        old.payload = "WALKING:80";
        DatabaseGateway.storeActivity(KEY, old);
        List<EventRecord> pending = new ActivityDao().getPendingActivities(0);
        assertEquals(2, pending.size());
        assertEquals(UploadStatus.PENDING.ordinal(), pending.get(1).uploadState);

        // A failed upload keeps the recent row for the next one and drops the old one
        DatabaseGateway.purgeNotUploaded(KEY);
        pending = new ActivityDao().getPendingActivities(0);
        assertEquals(1, pending.size());
        assertEquals("STILL:90", pending.get(0).payload);
        // purgeUploaded removes the row that remained, after which getPending returns null.
        DatabaseGateway.purgeUploaded(KEY);
        assertNull(new ActivityDao().getPendingActivities(0));
    }

    @Test
    public void migrationUpgradesAnOlderDatabase() {
        app.deleteDatabase("welrinex.db");
        SQLiteDatabase old = app.openOrCreateDatabase("welrinex.db", 0, null);
        // Builds a version-12 file: current tables, except older shapes of UserDemographic and
        // UserTimers.
        DatabaseHelper.createTables(old);
        old.execSQL("DROP TABLE UserDemographic");
        old.execSQL("CREATE TABLE UserDemographic (_id INTEGER PRIMARY KEY AUTOINCREMENT, age TEXT, location TEXT,"
                + " language TEXT, ethnicity TEXT, gender TEXT, education TEXT, employment TEXT, marital TEXT)");
        // This row from before the upgrade must survive it.
        old.execSQL("INSERT INTO UserDemographic (age) VALUES (?)", new Object[] {"30"});
        old.execSQL("DROP TABLE UserTimers");
        old.execSQL("CREATE TABLE UserTimers (_id INTEGER PRIMARY KEY AUTOINCREMENT, lastUpdate INTEGER, cleanerOldTime INTEGER)");
        old.setVersion(12);
        old.close();

        ConnectivityRecord demographics = new ConnectivityRecord();
        demographics.gender = "f";
        demographics.timestamp = 7;
        demographics.other = "none";
        // The first access after this opens the file and upgrades it from 12 to 15. Only then can
        // the newer columns be written.
        DatabaseGateway.storeConnectivity(KEY, demographics);
        IdentityRecord timers = DatabaseGateway.loadIdentity(KEY);
        timers.gyroTime = 33;
        DatabaseGateway.storeIdentity(KEY, timers);

        // A READ open holds a lock until releaseLock, hence the finally.
        SQLiteDatabase db = DatabaseHelper.openDatabase(KEY, AccessMode.READ);
        try {
            assertEquals(15, db.getVersion());
            Cursor cursor = db.rawQuery("SELECT age, gender, other, timestamp FROM UserDemographic ORDER BY _id", null);
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("30", cursor.getString(0));
            cursor.moveToNext();
            assertEquals("f", cursor.getString(1));
            assertEquals(7, cursor.getLong(3));
            cursor.close();
        } finally {
            DatabaseHelper.releaseLock(AccessMode.READ);
        }
        assertEquals(33, DatabaseGateway.loadIdentity(KEY).gyroTime);
        ConnectivityRecord read = new DemographicTable().getPending(0).get(0);
        assertEquals("none", read.other);
        assertEquals(7, read.timestamp);
    }

    @Test
    public void unknownVersionOrAFailedStepRecreatesTheTables() throws Exception {
        // From 14 the step to 15 fails, as its column is already there
        for (int version : new int[] {8, 14}) {
            // Each round closes and reinitialises the library so the next access opens the rebuilt
            // file.
            TestSupport.closeLibraryDatabase();
            DatabaseGateway.initDatabase(app, KEY);
            app.deleteDatabase("welrinex.db");
            SQLiteDatabase old = app.openOrCreateDatabase("welrinex.db", 0, null);
            DatabaseHelper.createTables(old);
            old.execSQL("INSERT INTO Light (timestamp, lux, uploaded) VALUES (1, 2, 0)");
            old.setVersion(version);
            old.close();

            // The row stored before is gone, because the tables were recreated rather than
            // migrated. The empty tables still take new rows.
            assertNull(new LightTable().getPending(0));
            DatabaseGateway.storeLux(KEY, new ValueRecord());
            assertEquals(1, new LightTable().getPending(0).size());
        }
    }
}
