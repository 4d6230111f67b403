/*
 * Stores three-axis gyro samples in an SQLite table named Gyro and moves each row through upload
 * states, which are kept as UploadStatus ordinals in the uploaded column. Each method first calls
 * defineSchema so the inherited tableName and columns describe this table. Methods that manage
 * their own connection open it through openDatabase in READ or WRITE mode and close it with the
 * same mode in a finally block. save inserts or overwrites one sample, getPending flags unsent
 * rows as pending and returns them, and markPending moves pending rows to a state the caller
 * chooses. The two delete methods prune rows on a handle the caller owns, and errors are logged
 * and swallowed, so callers see null or no change rather than an exception.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

public class GyroTable extends BaseTable
{
    /**
     * Tag passed to Logger with each error this class reports.
     */
    private static final String TAG = GyroTable.class.getName();


    /**
     * Looks up the row whose _id equals recordId. It returns null when the database cannot be
     * opened, no row matches or the read throws, and save uses that null to decide on an insert.
     */
    private VectorSample findById(long recordId)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        defineSchema();

        VectorSample result = null;

        AccessMode mode = AccessMode.READ;

        try
        {
            db = openDatabase(mode);

            if (db != null)
            {
                //Open a cursor on our data
                String selection = BaseColumns._ID + " = ?";
                String[] args = {String.valueOf(recordId)};
                final String limit = "1";

                cursor = db.query(tableName, null, selection, args,
                        null, null, null, limit);
            }

            if (cursor != null && cursor.moveToFirst())
            {
                //Retrieve the record
                result = readRecord(cursor);
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
            result = null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            // Runs even when openDatabase returned null, so closeDatabase always gets the mode
            // used to open and may receive a null handle.
            closeDatabase(db, mode);
        }

        return result;
    }

    /**
     * Reads by position, not by column name: position 0 becomes the row id, and 1 to 6 must follow
     * defineSchema's order (timestamp, gyroX, gyroY, gyroZ, uploaded, timeZone), so the timeZone
     * text lands in label; reordering the schema shifts every field.
     */
    private VectorSample readRecord(Cursor cursor)
    {
        VectorSample result = new VectorSample();

        result.setId(cursor.getLong(0));
        result.timestamp = cursor.getLong(1);
        result.x = cursor.getDouble(2);
        result.y = cursor.getDouble(3);
        result.z = cursor.getDouble(4);
        result.uploadState = cursor.getInt(5);
        result.label = cursor.getString(6);

        return result;
    }

    /**
     * Sets uploaded to uploadStatus on all rows matching whereClause in one transaction; if update
     * throws, setTransactionSuccessful is skipped and endTransaction rolls back, so either every
     * matching row changes or none does.
     */
    private void updateUploaded(String whereClause, String[] whereArgs, int uploadStatus)
    {
        defineSchema();

        SQLiteDatabase db = null;
        AccessMode mode = AccessMode.WRITE;

        try
        {
            db = openDatabase(mode);

            if (db != null)
            {
                db.beginTransaction();

                try
                {
                    ContentValues upload = new ContentValues();
                    upload.put("uploaded", uploadStatus);
                    db.update(tableName, upload, whereClause, whereArgs);

                    db.setTransactionSuccessful();
                }
                catch (Exception e)
                {
                    Logger.log(TAG, "Database write: " + e.toString(), Log.ERROR);
                }
                finally
                {
                    db.endTransaction();
                }
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Database open for write: " + e.toString(), Log.ERROR);
        }
        finally
        {
            closeDatabase(db, mode);
        }
    }

    /**
     * Returns every PENDING sample, newest timestamp first, or null when none exist or the read
     * fails. A separate write first promotes all NOT_UPLOADED rows to PENDING, so rows left
     * pending by an earlier call come back again alongside new ones.
     */
    public List<VectorSample> getPending(int limit)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<VectorSample> pending = null;

        //Mark the samples not yet uploaded as pending
        String whereClause = "uploaded = ?";
        // States are compared as the ordinal's decimal text, so reordering the UploadStatus
        // constants would change the meaning of rows already stored.
        String[] whereArgs = {String.valueOf(UploadStatus.NOT_UPLOADED.ordinal())};
        updateUploaded(whereClause, whereArgs, UploadStatus.PENDING.ordinal());

        defineSchema();

        AccessMode mode = AccessMode.READ;

        try
        {
            db = openDatabase(mode);

            if (db != null)
            {
                //Open a cursor on our data
                String selection = "uploaded = ?";
                String[] args = {String.valueOf(UploadStatus.PENDING.ordinal())};
                final String groupBy = null;
                final String having = null;
                final String orderBy = "timestamp DESC";
                final String anyLimit = null;

                cursor = db.query(tableName, null, selection, args,
                        groupBy, having, orderBy, anyLimit);
            }
            // The list is created only once a first row exists, so an empty result is null rather
            // than an empty list.
            if (cursor != null && cursor.moveToFirst())
            {
                pending = new ArrayList<VectorSample>();
                
                while (!cursor.isAfterLast())
                {
                    pending.add(readRecord(cursor));
                    
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            closeDatabase(db, mode);
        }

        return pending;
    }

    /**
     * Resets the shared tableName and columns to this table's layout; every method calls it first
     * because those inherited fields must describe Gyro before any query or delete runs.
     */
    @Override
    public void defineSchema()
    {
        tableName = "Gyro";

        columns.clear();

        columns.put("timestamp", "INTEGER");
        columns.put("gyroX", "REAL");
        columns.put("gyroY", "REAL");
        columns.put("gyroZ", "REAL");
        columns.put("uploaded", "INTEGER");
        columns.put("timeZone", "TEXT");
    }

    /**
     * Removes all UPLOADED rows through the caller's handle; it neither opens nor closes db and
     * does nothing when db is null.
     */
    public void deleteUploaded(SQLiteDatabase db)
    {
        defineSchema();
        
        if (db != null)
        {
            try
            {
                String whereClause = "uploaded = ?";
                String[] whereArgs = {String.valueOf(UploadStatus.UPLOADED.ordinal())};

                db.delete(tableName, whereClause, whereArgs);
            }
            catch (Exception e)
            {
                Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
            }
        }
    }

    /**
     * Deletes rows whose timestamp is strictly below the argument, e.g. 1000 removes a row stamped
     * 999 but keeps one stamped 1000; db belongs to the caller.
     */
    public void deleteOlderThan(SQLiteDatabase db, long timestamp)
    {
        defineSchema();
        
        if (db != null)
        {
            try
            {
                String whereClause = "timestamp < ?";
                String[] whereArgs = {String.valueOf(timestamp)};
                
                db.delete(tableName, whereClause, whereArgs);
            }
            catch (Exception e)
            {
                Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
            }
        }
    }

    /**
     * Writes one sample in a transaction. An id of -1, or an id with no stored row, leads to an
     * insert where the database picks the row id (record itself is not updated); any other id
     * overwrites that row's six columns.
     */
    public void save(VectorSample record)
    {
        defineSchema();

        SQLiteDatabase db = null;
        AccessMode mode = AccessMode.WRITE;

        try
        {
            // Values are built before the database opens, so a null record throws here and is only
            // logged.
            ContentValues where = new ContentValues();
            where.put("timestamp", record.timestamp);
            where.put("gyroX", record.x);
            where.put("gyroY", record.y);
            where.put("gyroZ", record.z);
            where.put("uploaded", record.uploadState);
            where.put("timeZone", record.label);

            db = openDatabase(mode);

            if (db != null)
            {
                db.beginTransaction();

                // The -1 test short-circuits, so unsaved records skip the lookup query.
                if (record.getId() == -1 || findById(record.getId()) == null)
                {
                    //Our record wasn't found. Insert it
                    db.insertOrThrow(tableName, null, where);
                }
                else
                {
                    //Our record was found. Update it
                    String whereClause = "_id = ?";
                    String[] whereArgs = {String.valueOf(record.getId())};
                    db.update(tableName, where, whereClause, whereArgs);
                }

                // Reached only if insertOrThrow or update did not throw; otherwise endTransaction
                // in finally discards the write.
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Database update: " + e.toString(), Log.ERROR);
        }
        finally
        {
            // Guarded because db stays null when openDatabase failed or threw.
            if (db != null)
            {
                db.endTransaction();
            }
            closeDatabase(db, mode);
        }
    }
    
    /**
     * Moves every PENDING row to status, given as an UploadStatus ordinal; passing UPLOADED's
     * ordinal makes those rows eligible for deleteUploaded, while NOT_UPLOADED's returns them for
     * the next getPending to promote again.
     */
    public void markPending(int status)
    {
        String whereClause = "uploaded = ?";
        String[] whereArgs = {String.valueOf(UploadStatus.PENDING.ordinal())};
        
        updateUploaded(whereClause, whereArgs, status);
    }
}
