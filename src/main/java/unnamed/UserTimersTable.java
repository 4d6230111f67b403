package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

/**
 * A single-row store for the library's timers, with the same read-first and update-all pattern as
 * UserIdentityTable.
 */
class UserTimersTable extends BaseTable
{
    private final static String TAG = UserTimersTable.class.getName();

    /**
     * The cursor must already be on the row to read.
     */
    private IdentityRecord readRow(final Cursor cursor)
    {
        final IdentityRecord timers = new IdentityRecord();

        // Indices follow the defineSchema order after _id.
        timers.setId(cursor.getLong(0));
        timers.lastUpdate = cursor.getLong(1);
        timers.cleanerOldTime = cursor.getLong(2);
        timers.gyroTime = cursor.getLong(3);
        return timers;
    }

    /**
     * Returns the first row, or null when the table has none.
     */
    private IdentityRecord readFirst()
    {
        // Sets tableName, which the query needs before anything else runs.
        defineSchema();

        SQLiteDatabase database = null;
        final AccessMode mode = AccessMode.READ;
        Cursor cursor = null;
        try
        {
            database = openDatabase(mode);
            if (null != database)
            {
                // Limit "1": only the first row is read, even if more exist.
                cursor = database.query(tableName, null, null, null, null, null, null, "1");
            }
            return null != cursor && cursor.moveToFirst() ? readRow(cursor) : null;
        } catch (final Exception e)
        {
            Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
        } finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
            // Runs after the cursor is closed, on every path, including the early return.
            closeDatabase(database, mode);
        }
        // A failed read is no missing row: getOrCreate stores no blank record over the real one
        return new IdentityRecord();
    }

    @Override
    protected void defineSchema()
    {
        tableName = "UserTimers";

        columns.clear();
        columns.put("lastUpdate", "INTEGER");
        columns.put("cleanerOldTime", "INTEGER");
        columns.put("gyroTime", "INTEGER");
    }

    /**
     * Inserts when no row is found and otherwise overwrites every row, so the table keeps a single
     * row.
     */
    public void save(final IdentityRecord timers)
    {
        defineSchema();

        SQLiteDatabase database = null;
        final AccessMode mode = AccessMode.WRITE;
        try
        {
            final ContentValues values = new ContentValues();
            values.put("lastUpdate", timers.lastUpdate);
            values.put("cleanerOldTime", timers.cleanerOldTime);
            values.put("gyroTime", timers.gyroTime);

            database = openDatabase(mode);
            if (null != database)
            {
                database.beginTransaction();

                if (null == readFirst())
                {
                    // The new row ID is written back into the caller's record.
                    timers.setId(database.insertOrThrow(tableName, null, values));
                }
                else
                {
                    // No where clause: every row gets these values.
                    database.update(tableName, values, null, null);
                }

                database.setTransactionSuccessful();
            }
        } catch (final Exception e)
        {
            Logger.log(TAG, "Database update: " + e.toString(), Log.ERROR);
        } finally
        {
            if (null != database)
            {
                // Unless setTransactionSuccessful ran, this rolls back the insert or update.
                database.endTransaction();
            }
            closeDatabase(database, mode);
        }
    }

    /**
     * Saves a blank record only when the table has no row; a failed read returns a blank record
     * unsaved.
     */
    public IdentityRecord getOrCreate()
    {
        IdentityRecord timers = this.readFirst();

        if (null == timers)
        {
            timers = new IdentityRecord();
            this.save(timers);
        }
        return timers;
    }
}
