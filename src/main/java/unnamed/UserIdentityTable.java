package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

/**
 * This is a single-row store for the identity, with the same read-first and update-all pattern as
 * UserGeneralTable.
 */
class UserIdentityTable extends BaseTable
{
    /**
     * The tag for logging
     */
    private final static String TAG = UserIdentityTable.class.getName();

    private UserIdentity readRow(final Cursor cursor)
    {
        // The row to read
        final UserIdentity identity = new UserIdentity();

        // Read row into the object
        identity.setId(cursor.getLong(0));
        // Index 1 is userID, 2 is apiKey and 3 is apiSecret, in defineSchema order after _id.
        identity.setUserId(cursor.getString(1));
        identity.apiKey = cursor.getString(2);
        identity.apiSecret = cursor.getString(3);
        // Return it
        return identity;
    }

    private UserIdentity readFirst()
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
                // The limit of 1 takes only the first row, and no filter is applied.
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
        return new UserIdentity();
    }

    @Override
    protected void defineSchema()
    {
        // Set the table name
        tableName = "UserIdentity";

        // Set the columns
        columns.clear();
        // These names must match the keys used in save, and their order fixes the indices in
        // readRow.
        columns.put("userID", "TEXT");
        columns.put("apiKey", "TEXT");
        columns.put("apiSecret", "TEXT");
    }

    /**
     * Save data to the SQLite table
     *
     * @param identity The identity record to store
     */
    public void save(final UserIdentity identity)
    {
        // Validate if we have a valid setup
        defineSchema();

        // Write to table
        SQLiteDatabase database = null;
        final AccessMode mode = AccessMode.WRITE;
        try
        {
            final ContentValues values = new ContentValues();
            // readRow reads these back from the same columns.
            values.put("userID", identity.getUserId());
            values.put("apiKey", identity.apiKey);
            values.put("apiSecret", identity.apiSecret);

            // Open the database in write mode
            database = openDatabase(mode);

            if (null != database)
            {
                // Create transaction and insert values
                database.beginTransaction();

                // If it does not exists, create one
                if (null == readFirst())
                {
                    // The id is set on the object only when a row is inserted; an update leaves it
                    // unchanged.
                    final long Id = database.insertOrThrow(tableName, null, values);

                    identity.setId(Id);
                }
                // If it exists, update it
                else
                {
                    // With no where clause, every row is overwritten, which keeps the single
                    // identity row current.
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
                database.endTransaction();
            }

            // Close the database
            closeDatabase(database, mode);
        }
    }

    public UserIdentity getOrCreate()
    {
        // Try getting the identity
        UserIdentity identity = this.readFirst();

        // Not found, create it
        if (null == identity)
        {
            // A blank identity is saved so later readFirst calls find a row, but only if the save
            // succeeds.
            identity = new UserIdentity();
            this.save(identity);
        }

        // Return the user identity
        return identity;
    }
}
