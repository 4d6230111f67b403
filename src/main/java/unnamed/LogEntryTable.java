package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Database table for storing log entries. This class handles marshalling between the objects
 * and the database. It provides a way to store new records, to get pending records to upload,
 * to mark records as uploaded, and to delete uploaded or old records.
 */
public class LogEntryTable extends BaseTable {
    private static final String TAG = LogEntryTable.class.getName();

    /**
     * Returns null when the database cannot be opened, no row has this id, or the read fails.
     */
    private LogEntry findById(long id) {
        defineSchema();

        AccessMode accessMode = AccessMode.READ;
        SQLiteDatabase db = null; // we need a null connection in case opening the database fails
        Cursor query = null;      // we need a null query in case creating it fails

        try {
            db = openDatabase(accessMode);
            if (db != null) {
                query = db.query(tableName, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null, "1");
            }

            if (query != null && query.moveToFirst()) {
                return cursorToRecord(query);
            }
        } catch (Exception e) {
            Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
        } finally {
            if (query != null) {
                query.close();
            }
            closeDatabase(db, accessMode);
        }

        return null;
    }

    /**
     * Reads by position: _id 0, timestamp 1, tag 2, message 3, type 4, uploaded 5, timeZone 6.
     * Reordering defineSchema shifts these indexes.
     */
    private LogEntry cursorToRecord(Cursor cursor) {
        LogEntry record = new LogEntry();
        record.setId(cursor.getLong(0));
        record.timestamp = cursor.getLong(1);
        record.tag = cursor.getString(2);
        record.message = cursor.getString(3);
        record.type = cursor.getString(4);
        record.uploadState = cursor.getInt(5);
        record.label = cursor.getString(6);

        return record;
    }

    /**
     * Sets uploaded to state on every row matching where, in its own transaction. Errors are
     * logged and the update is rolled back rather than thrown.
     */
    private void updateUploadedFlag(String where, String[] whereArgs, int state) {
        defineSchema();

        SQLiteDatabase db = null;
        AccessMode accessMode = AccessMode.WRITE;

        try {
            // open for writable db instance
            db = openDatabase(accessMode);

            // begin transaction
            if (db != null) {
                db.beginTransaction();

                try {
                    // create record content values
                    ContentValues values = new ContentValues();
                    values.put("uploaded", state);

                    // update the matching rows
                    db.update(tableName, values, where, whereArgs);

                    // set the transaction to be complete
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.log(TAG, "Database write: " + e.toString(), Log.ERROR);
                } finally {
                    // end the transaction, rolling back if it was not completed
                    // successfully
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "Database open for write: " + e.toString(), Log.ERROR);
        } finally {
            // release the database lock
            closeDatabase(db, accessMode);
        }
    }

    /**
     * Marks all NOT_UPLOADED rows PENDING, then returns every PENDING row newest first. Returns
     * null when nothing is pending or the read fails.
     */
    public List<LogEntry> loadPending(int limit) {
        // update pending items
        updateUploadedFlag("uploaded = ?",
                new String[]{String.valueOf(UploadStatus.NOT_UPLOADED.ordinal())},
                UploadStatus.PENDING.ordinal());

        // create record container
        List<LogEntry> result = null;

        defineSchema();

        AccessMode accessMode = AccessMode.READ;
        SQLiteDatabase db = null; // we need a null connection in case opening the database fails
        Cursor query = null;      // we need a null query in case creating it fails


        try {

            db = openDatabase(accessMode);
            if (db != null) {
                query = db.query(tableName, null, "uploaded = ?", new String[]{String.valueOf(UploadStatus.PENDING.ordinal())}, null, null, "timestamp DESC", null);
            }

            // if the query returned a valid cursor
            if (query != null && query.moveToFirst()) {

                // create a new list to store the records
                result = new ArrayList<LogEntry>();

                // until the cursor indicates we've reached the end of the result set
                while (!query.isAfterLast()) {

                    // read the current row into a record
                    LogEntry record = cursorToRecord(query);

                    // add the new row to the result set
                    result.add(record);

                    // advance the cursor pointer
                    query.moveToNext();
                }
            }

        } catch (Exception e) {
            Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
        } finally {

            // close the database cursor
            if (query != null) {
                query.close();
            }

            // release the database lock
            closeDatabase(db, accessMode);
        }

        return result;
    }


    @Override
    public void defineSchema() {
        tableName = "LogEntry";
        columns.clear();
        columns.put("timestamp", "INTEGER");
        columns.put("tag", "TEXT");
        columns.put("message", "TEXT");
        columns.put("type", "TEXT");
        columns.put("uploaded", "INTEGER");
        columns.put("timeZone", "TEXT");
    }

    /**
     * Uses the caller's open database and leaves opening and closing to the caller.
     */
    public void deleteUploaded(SQLiteDatabase db) {
        defineSchema();
        if (db != null) {
            try {
                db.delete(tableName, "uploaded = ?", new String[]{String.valueOf(UploadStatus.UPLOADED.ordinal())});
            } catch (Exception e) {
                Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
            }
        }
    }

    /**
     * Strictly older: a row whose timestamp equals the cutoff is kept.
     */
    public void deleteOlderThan(SQLiteDatabase db, long timestamp) {
        defineSchema();
        if (db != null) {
            try {
                db.delete(tableName, "timestamp < ?", new String[]{String.valueOf(timestamp)});
            } catch (Exception e) {
                Logger.log(TAG, "Database delete: " + e.toString(), Log.ERROR);
            }
        }
    }

    /**
     * Saves a logEntry to the database. The method assumes data values are as desired, and will fail
     * should the data values be in any way invalid for the database.
     */
    public void save(LogEntry data) {
        SQLiteDatabase db = null;
        defineSchema();

        // open for writable db instance
        AccessMode accessMode = AccessMode.WRITE;

        try {

            // create record content values
            ContentValues values = new ContentValues();
            values.put("timestamp", data.timestamp);
            values.put("tag", data.tag);
            values.put("message", data.message);
            values.put("type", data.type);
            values.put("uploaded", data.uploadState);
            values.put("timeZone", data.label);

            // open database instance
            db = openDatabase(accessMode);

            // begin transaction
            if (db != null) {
                db.beginTransaction();

                // insert a new record or update the existing one
                if (data.getId() == -1 ||
                        findById(data.getId()) == null) {
                    long newId = db.insertOrThrow(tableName, null, values);
                    // Writes the generated row id back so a later save of the same object updates
                    // that row instead of inserting again.
                    data.setId(newId);
                } else {
                    db.update(tableName, values, "_id = ?", new String[]{String.valueOf(data.getId())});
                }

                // flag transaction success
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.log(TAG, "Database update: " + e.toString(), Log.ERROR);

        } finally {
            if (db != null) {
                db.endTransaction();
            }
            closeDatabase(db, accessMode);
        }
    }

    /**
     * Moves every PENDING row to the given state, typically after the rows from loadPending are
     * sent.
     */
    public void updateUploadState(int uploaded) {
        updateUploadedFlag("uploaded = ?", new String[]{String.valueOf(UploadStatus.PENDING.ordinal())}, uploaded);
    }
}
