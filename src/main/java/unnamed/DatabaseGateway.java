package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The library's access to its storage. Each first argument is the caller's access string; only
 * the customer key uses it, as the salt of its encryption.
 */
public class DatabaseGateway {
    /**
     * These are the preferences file and key of the encrypted customer key.
     */
    private static final String KEY_PREFERENCES = "welrinexKeys";
    private static final String CUSTOMER_KEY = "customerKey";
    // Rows older than this go when an upload fails
    private static final long RETENTION_MILLIS = 14L * 24 * 60 * 60 * 1000;

    /**
     * The class offers only static access.
     */
    private DatabaseGateway() {
    }

    /**
     * The access string is not read here. A repeat call for the same application keeps the open
     * helper.
     */
    public static void initDatabase(Context context, String access) {
        DatabaseHelper.init(context);
    }

    public static GeneralSettings loadSettings(String access) {
        return new UserGeneralTable().getOrCreate();
    }

    public static void storeSettings(String access, GeneralSettings settings) {
        new UserGeneralTable().save(settings);
    }

    public static UserIdentity loadConfig(String access) {
        return new UserIdentityTable().getOrCreate();
    }

    /**
     * The overload is chosen by argument type. A UserIdentity goes to UserIdentityTable, while the
     * IdentityRecord overload below stores the timers in UserTimersTable.
     */
    public static void storeIdentity(String access, UserIdentity identity) {
        new UserIdentityTable().save(identity);
    }

    public static IdentityRecord loadIdentity(String access) {
        return new UserTimersTable().getOrCreate();
    }

    public static void storeIdentity(String access, IdentityRecord timers) {
        new UserTimersTable().save(timers);
    }

    public static void storeEvent(String access, CustomerEvent event) {
        new CustomerEventDao().saveCustomerEvent(event);
    }

    public static void storeLogEntry(String access, LogEntry entry) {
        new LogEntryTable().save(entry);
    }

    public static void storeConnectivity(String access, ConnectivityRecord demographics) {
        new DemographicTable().save(demographics);
    }

    public static void storeAccel(String access, VectorSample sample) {
        new AccelTable().save(sample);
    }

    public static void storeGyro(String access, VectorSample sample) {
        new GyroTable().save(sample);
    }

    public static void storeLux(String access, ValueRecord sample) {
        new LightTable().save(sample);
    }

    public static void storeSound(String access, SensorSummary sample) {
        new SoundTable().save(sample);
    }

    public static void storeActivity(String access, EventRecord activity) {
        new ActivityDao().saveActivity(activity);
    }

    public static void saveCustomerKey(Context context, String access, String key) {
        new EncryptedPreferences(context, KEY_PREFERENCES, access, true).putString(CUSTOMER_KEY, key);
    }

    /**
     * This opens the same file with the same flag as saveCustomerKey, so both reach the one stored
     * key.
     */
    public static String loadCustomerKey(Context context, String access) {
        return new EncryptedPreferences(context, KEY_PREFERENCES, access, true).getString(CUSTOMER_KEY, "");
    }

    /**
     * After a successful upload: the PENDING rows become UPLOADED, and uploaded rows are deleted.
     */
    public static void purgeUploaded(String access) {
        // The state is set first, so the rows just sent count as uploaded when deleteUploaded
        // runs. This step runs before the write lock below is taken.
        setPendingState(UploadStatus.UPLOADED.ordinal());

        try {
            // Opening sits inside try, so finally lets the lock go even when opening or a delete
            // throws. The database is null before initDatabase.
            SQLiteDatabase db = DatabaseHelper.openDatabase(access, AccessMode.WRITE);
            new AccelTable().deleteUploaded(db);
            new ActivityDao().deleteUploaded(db);
            new CustomerEventDao().deleteUploaded(db);
            new DemographicTable().deleteUploaded(db);
            new GpsTable().deleteUploaded(db);
            new GyroTable().deleteUploaded(db);
            new LightTable().deleteUploaded(db);
            new LogEntryTable().deleteUploaded(db);
            new QuestionTable().deleteUploaded(db);
            new ScreenStateTable().deleteUploaded(db);
            new SoundTable().deleteUploaded(db);
            new SurveyDao().deleteUploaded(db);
        } finally {
            DatabaseHelper.releaseLock(AccessMode.WRITE);
        }
    }

    /**
     * After a failed upload: the PENDING rows go back to NOT_UPLOADED for the next upload, and
     * rows past the retention period are deleted.
     */
    public static void purgeNotUploaded(String access) {
        // Rows go back to NOT_UPLOADED so the next upload takes them again.
        setPendingState(UploadStatus.NOT_UPLOADED.ordinal());
        // Fourteen days is 1,209,600,000 ms. At now = 2,000,000,000,000 the cutoff is
        // 1,998,790,400,000.
        long cutoff = System.currentTimeMillis() - RETENTION_MILLIS;

        try {
            SQLiteDatabase db = DatabaseHelper.openDatabase(access, AccessMode.WRITE);
            new AccelTable().deleteOlderThan(db, cutoff);
            new ActivityDao().deleteOlderThan(db, cutoff);
            new CustomerEventDao().deleteOlderThan(db, cutoff);
            new DemographicTable().deleteOlderThan(db, cutoff);
            new GpsTable().deleteOlderThan(db, cutoff);
            new GyroTable().deleteOlderThan(db, cutoff);
            new LightTable().deleteOlderThan(db, cutoff);
            new LogEntryTable().deleteOlderThan(db, cutoff);
            new QuestionTable().deleteOlderThan(db, cutoff);
            new ScreenStateTable().deleteOlderThan(db, cutoff);
            new SoundTable().deleteOlderThan(db, cutoff);
            new SurveyDao().deleteOlderThan(db, cutoff);
        } finally {
            DatabaseHelper.releaseLock(AccessMode.WRITE);
        }
    }

    /**
     * These are the twelve uploaded tables, and the User tables are not touched. A new uploaded
     * table needs a line here and in both purges.
     */
    private static void setPendingState(int state) {
        new AccelTable().markPending(state);
        new ActivityDao().setUploadStatus(state);
        new CustomerEventDao().setUploadStatus(state);
        new DemographicTable().setUploadedStatus(state);
        new GpsTable().updateUploadState(state);
        new GyroTable().markPending(state);
        new LightTable().markPending(state);
        new LogEntryTable().updateUploadState(state);
        new QuestionTable().markPending(state);
        new ScreenStateTable().updateUploadState(state);
        new SoundTable().setUploadedStatus(state);
        new SurveyDao().setUploadStatus(state);
    }
}
