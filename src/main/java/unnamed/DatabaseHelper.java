package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database. Tables reach it through openDatabase, which holds the read or write lock
 * of one lock until releaseLock, and gives null until DatabaseGateway.initDatabase has run.
 */
class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "welrinex.db";
    // The last step of DatabaseMigration
    private static final int DATABASE_VERSION = 15;
    /**
     * One static lock is shared by every table and thread.
     */
    private static final InterruptibleReadWriteLock lock = new InterruptibleReadWriteLock();
    private static DatabaseHelper instance = null;

    private final Context context;

    private DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    private static BaseTable[] allTables()
    {
        // This lists every table, the uploaded ones and the User ones. A new table must be listed
        // here to be created and dropped.
        return new BaseTable[] {new AccelTable(), new ActivityDao(), new CustomerEventDao(),
                new DemographicTable(), new GpsTable(), new GyroTable(), new LightTable(),
                new LogEntryTable(), new QuestionTable(), new ScreenStateTable(), new SoundTable(),
                new SurveyDao(), new UserActivityTable(), new UserGeneralTable(),
                new UserIdentityTable(), new UserLocationTable(), new UserTimersTable()};
    }

    static void createTables(SQLiteDatabase db)
    {
        for (BaseTable table : allTables())
        {
            db.execSQL(table.createTableSql());
        }
    }

    static void dropTables(SQLiteDatabase db)
    {
        for (BaseTable table : allTables())
        {
            // IF EXISTS lets dropping work on a database that lacks some tables.
            db.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Raising DATABASE_VERSION needs a matching step in DatabaseMigration.
        DatabaseMigration.migrate(db, oldVersion, newVersion);
    }

    /**
     * Opens the database of the given application; a later call for the same application keeps it.
     */
    static synchronized void init(Context context)
    {
        Context application = context.getApplicationContext();
        // The contexts are compared by identity, so another application context replaces the
        // helper.
        if (instance == null || instance.context != application)
        {
            instance = new DatabaseHelper(application);
        }
    }

    static SQLiteDatabase openDatabase(String access, AccessMode accessMode)
    {
        if (accessMode == AccessMode.WRITE)
        {
            // The lock is taken before the null check, so callers must call releaseLock even when
            // they get null.
            lock.writeLock().lock();
        }
        else
        {
            lock.readLock().lock();
        }
        DatabaseHelper helper = instance;
        // Both modes get the writable database, and the mode only picks the lock.
        return helper == null ? null : helper.getWritableDatabase();
    }

    /**
     * Lets go of the lock openDatabase took; a thread that holds none of that kind is left as it is.
     */
    static void releaseLock(AccessMode accessMode)
    {
        if (accessMode == AccessMode.WRITE)
        {
            if (lock.isWriteLockedByCurrentThread())
            {
                lock.writeLock().unlock();
            }
        }
        else if (lock.getReadHoldCount() > 0)
        {
            lock.readLock().unlock();
        }
    }
}
