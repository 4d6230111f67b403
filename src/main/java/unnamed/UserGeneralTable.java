package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

/**
 * This table is used as a single-row store; reads take the first row and updates touch every row.
 */
class UserGeneralTable extends BaseTable
{
    /**
     * The tag for logging
     */
    private final static String TAG = UserGeneralTable.class.getName();

    /**
     * Read a single row (from the current cursor position)
     *
     * @param cursor The cursor to read data from
     * @return The object read
     */
    private GeneralSettings readRow(final Cursor cursor)
    {
        // The row to read
        final GeneralSettings settings = new GeneralSettings();

        // Read row into the object
        settings.setId(cursor.getLong(0));
        // Indices follow the defineSchema order after _id. isUserIdUploaded at 4 comes from the
        // isUserIDUploaded column.
        settings.totalDays = cursor.getInt(1);
        settings.running = cursor.getInt(2);
        settings.rebooted = cursor.getInt(3);
        settings.isUserIdUploaded = cursor.getInt(4);
        settings.isDemographicInfoUploaded = cursor.getInt(5);
        settings.isGoogleServicesEnabled = cursor.getInt(6);
        settings.isWeightAdjustmentEnabled = cursor.getInt(7);

        // Return it
        return settings;
    }

    /**
     * Read the first record written to the table
     *
     * @return The object read, or null if it doesn't exist
     */
    private GeneralSettings readFirst()
    {
        // Validate if we have a valid setup
        defineSchema();

        // Read table
        SQLiteDatabase database = null;
        final AccessMode mode = AccessMode.READ;
        Cursor cursor = null;
        try
        {
            // Open the database in read mode
            database = openDatabase(mode);
            if (null != database)
            {
                // There is no where clause or ordering; the limit of 1 returns whichever row the
                // query yields first.
                cursor = database.query(tableName, null, null, null, null, null, null, "1");
            }

            // Return first record
            return null != cursor && cursor.moveToFirst() ? readRow(cursor) : null;
        } catch (final Exception e)
        {
            Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
        } finally
        {
            // Close the cursor
            if (null != cursor)
            {
                cursor.close();
            }
            // Close the database
            closeDatabase(database, mode);
        }

        // If we reached here, the read failed: a blank record that getOrCreate does not store
        // over the real one
        return new GeneralSettings();
    }

    /**
     * Column order here fixes the indices readRow uses.
     */
    @Override
    protected void defineSchema()
    {
        // Set the table name
        tableName = "UserGeneral";

        // Set the columns
        columns.clear();
        columns.put("totalDays", "INTEGER");
        columns.put("isRecording", "INTEGER");
        columns.put("isRebooted", "INTEGER");
        columns.put("isUserIDUploaded", "INTEGER");
        columns.put("isDemographicInfoUploaded", "INTEGER");
        columns.put("isGoogleServicesEnabled", "INTEGER");
        columns.put("isWeightAdjustmentEnabled", "INTEGER");
    }

    /**
     * Save data to the SQLite table
     *
     * @param settings The settings record to store
     */
    public void save(final GeneralSettings settings)
    {
        // Validate if we have a valid setup
        defineSchema();

        // Write to table
        SQLiteDatabase database = null;
        final AccessMode mode = AccessMode.WRITE;
        try
        {
            final ContentValues values = new ContentValues();
            // isUserIDUploaded and isDemographicInfoUploaded are not written. An update keeps
            // their stored values, and an insert leaves them unset.
            values.put("totalDays", settings.totalDays);
            values.put("isRecording", settings.running);
            values.put("isRebooted", settings.rebooted);
            values.put("isGoogleServicesEnabled", settings.isGoogleServicesEnabled);
            values.put("isWeightAdjustmentEnabled", settings.isWeightAdjustmentEnabled);

            // Open the database in write mode
            database = openDatabase(mode);

            // A null database means nothing is saved and the settings keep their old id.
            if (null != database)
            {
                // Create transaction and insert values
                database.beginTransaction();

                // If it does not exists, create one
                if (null == readFirst())
                {
                    // The new row id is copied back so the caller's object matches the stored row.
                    final long Id = database.insertOrThrow(tableName, null, values);

                    settings.setId(Id);
                }
                // If it exists, update it
                else
                {
                    // A null where clause updates every row in the table, which is the single
                    // settings row.
                    database.update(tableName, values, null, null);
                }

                // Set the transaction as successful
                database.setTransactionSuccessful();
            }
        } catch (final Exception e)
        {
            Logger.log(TAG, "Database update: " + e.toString(), Log.ERROR);
        } finally
        {
            if (null != database)
            {
                // The transaction is rolled back unless it was marked successful.
                database.endTransaction();
            }

            // Close the database
            closeDatabase(database, mode);
        }
    }

    /**
     * Return the settings for thte application
     *
     * @return The settings for the applications
     */
    public GeneralSettings getOrCreate()
    {
        // Try getting the settings
        GeneralSettings settings = this.readFirst();

        // Not found, create it
        if (null == settings)
        {
            // A new GeneralSettings is saved with its default field values. If the save fails, it
            // is still returned without being stored.
            settings = new GeneralSettings();
            this.save(settings);
        }

        // Return the general settings
        return settings;
    }
}
