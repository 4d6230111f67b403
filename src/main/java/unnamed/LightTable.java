/*
 * Keeps single-value light readings in the Light table, with lux in a REAL column, and tracks each
 * row's upload state as an UploadStatus ordinal in the uploaded column. Each method calls
 * defineSchema before touching the database, because tableName and columns are state inherited
 * from BaseTable. Methods that open their own connection close it in a finally block with the mode
 * they opened it in. Rows enter through save, move from NOT_UPLOADED to PENDING when getPending
 * reads them, and leave PENDING through markPending; deleteUploaded and deleteOlderThan prune them
 * using a handle the caller opens and closes. Failures are logged rather than thrown.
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

public class LightTable extends BaseTable
{
    /**
     * Tag used in each Logger call of this class.
     */
    private static final String TAG = LightTable.class.getName();


    /**
     * Returns the row with the given _id, or null when nothing matches, the database could not be
     * opened or the query threw; save relies on the null to choose insert over update.
     */
    private ValueRecord findById(long recordId)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        defineSchema();

        ValueRecord result = null;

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

            // Always reached, including with a null db, so the READ open is paired with a READ
            // close.
            closeDatabase(db, mode);
        }

        return result;
    }

    /**
     * Maps a row by column position: 0 is the row id, then timestamp, lux, uploaded and timeZone
     * in defineSchema's order, with timeZone stored into label; a different column order would
     * silently misassign fields.
     */
    private ValueRecord readRecord(Cursor cursor)
    {
        ValueRecord result = new ValueRecord();

        result.setId(cursor.getLong(0));
        result.timestamp = cursor.getLong(1);
        result.value = cursor.getDouble(2);
        result.uploadState = cursor.getInt(3);
        result.label = cursor.getString(4);

        return result;
    }

    /**
     * Applies uploadStatus to each row matching the clause inside a transaction; an exception from
     * update leaves the transaction unmarked, so endTransaction rolls it back and no row changes.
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
     * First flips all NOT_UPLOADED rows to PENDING in its own write, then reads every PENDING row
     * newest-first. Rows still pending from earlier calls are included again, and null is returned
     * when there are none or on error.
     */
    public List<ValueRecord> getPending(int limit)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<ValueRecord> pending = null;

        //Mark the samples not yet uploaded as pending
        String whereClause = "uploaded = ?";
        // Upload states are stored and matched as enum ordinals rendered as text, so
        // UploadStatus's constant order is part of the stored data.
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
            // No row means pending stays null, not an empty list.
            if (cursor != null && cursor.moveToFirst())
            {
                pending = new ArrayList<ValueRecord>();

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

    @Override
    public void defineSchema()
    {
        // Called before every operation since tableName and columns are shared fields that another
        // call may have left describing something else.
        tableName = "Light";

        columns.clear();

        columns.put("timestamp", "INTEGER");
        columns.put("lux", "REAL");
        columns.put("uploaded", "INTEGER");
        columns.put("timeZone", "TEXT");
    }

    /**
     * Deletes all UPLOADED rows via the caller-owned db, which is left open; a null db makes this
     * a no-op.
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
     * Removes rows with a timestamp strictly less than the argument, e.g. 500 deletes 499 and
     * keeps 500; errors are logged only.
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
     * Inserts when the id is -1 or no stored row has it, letting the database assign the row id
     * without writing it back to record; otherwise it overwrites the existing row's four columns.
     */
    public void save(ValueRecord record)
    {
        defineSchema();

        SQLiteDatabase db = null;
        AccessMode mode = AccessMode.WRITE;

        try
        {
            // Building values first means a null record throws before any database work and is
            // just logged.
            ContentValues where = new ContentValues();
            where.put("timestamp", record.timestamp);
            where.put("lux", record.value);
            where.put("uploaded", record.uploadState);
            where.put("timeZone", record.label);

            db = openDatabase(mode);

            if (db != null)
            {
                db.beginTransaction();

                // When the id is -1 the lookup is skipped entirely.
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

                // Only reached when the write did not throw, so failed inserts or updates are
                // rolled back by endTransaction.
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Database update: " + e.toString(), Log.ERROR);
        }
        finally
        {
            // db is null when opening failed, and then there is no transaction to end.
            if (db != null)
            {
                db.endTransaction();
            }
            closeDatabase(db, mode);
        }
    }

    /**
     * Moves all PENDING rows to the given ordinal, e.g. UPLOADED's so deleteUploaded can remove
     * them, or NOT_UPLOADED's to queue them again.
     */
    public void markPending(int status)
    {
        String whereClause = "uploaded = ?";
        String[] whereArgs = {String.valueOf(UploadStatus.PENDING.ordinal())};

        updateUploaded(whereClause, whereArgs, status);
    }
}
