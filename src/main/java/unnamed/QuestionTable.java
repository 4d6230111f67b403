/*
 * Stores survey question answers in the Question table, one row per answer, each tagged with the
 * surveyTimestamp of its survey. Every method calls defineSchema first so the inherited tableName
 * and columns name this table. Its own reads and writes open and close the database in a stated
 * mode and log errors instead of throwing. findBySurveyTimestamp forces one survey's rows to
 * PENDING and returns them, markPending moves pending rows to a new state, and the delete methods
 * act on a handle the caller owns.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

public class QuestionTable extends BaseTable
{
    /**
     * Tag for this class's Logger calls.
     */
    private static final String TAG = QuestionTable.class.getName();

    /**
     * Position 0 is the row id and 1 to 10 follow defineSchema's order; the text at position 4
     * goes into the record's id field, which is separate from the row id set through setId.
     */
    private FeatureRecord readRecord(Cursor cursor)
    {
        FeatureRecord result = new FeatureRecord();

        result.setId(cursor.getLong(0));
        result.timestamp = cursor.getLong(1);
        result.surveyTimestamp = cursor.getLong(2);
        result.type = cursor.getString(3);
        result.id = cursor.getString(4);
        result.response = cursor.getString(5);
        result.pageNum = cursor.getInt(6);
        result.timeToFinishPage = cursor.getLong(7);
        result.orderOnPage = cursor.getInt(8);
        result.uploadState = cursor.getInt(9);
        result.timeZone = cursor.getString(10);

        return result;
    }

    /**
     * Writes uploadStatus to each matching row in one transaction that is rolled back if update
     * throws.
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
     * Sets each row of the given survey to PENDING whatever its current state, including UPLOADED,
     * then returns those rows; the result is null when the survey has no rows or the read fails.
     */
    public List<FeatureRecord> findBySurveyTimestamp(long timestamp)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<FeatureRecord> pending = null;

        //Mark the questions of this survey as pending
        String whereClause = "surveyTimestamp = ?";
        String[] whereArgs = {String.valueOf(timestamp)};
        updateUploaded(whereClause, whereArgs, UploadStatus.PENDING.ordinal());

        defineSchema();

        AccessMode mode = AccessMode.READ;

        try
        {
            db = openDatabase(mode);

            if (db != null)
            {
                //Open a cursor on our data
                String selection = "surveyTimestamp = ?";
                String[] args = {String.valueOf(timestamp)};
                final String groupBy = null;
                final String having = null;
                // All selected rows share this surveyTimestamp, so this sort does not rank them
                // against each other.
                final String orderBy = "surveyTimestamp DESC";
                final String anyLimit = null;

                cursor = db.query(tableName, null, selection, args,
                        groupBy, having, orderBy, anyLimit);
            }
            // An empty result stays null, so callers must check for null before iterating.
            if (cursor != null && cursor.moveToFirst())
            {
                pending = new ArrayList<FeatureRecord>();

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
     * Resets the shared schema fields to the Question layout, whose column order readRecord's
     * positions depend on.
     */
    @Override
    public void defineSchema()
    {
        tableName = "Question";

        columns.clear();

        columns.put("timestamp", "INTEGER");
        columns.put("surveyTimestamp", "INTEGER");
        columns.put("type", "TEXT");
        columns.put("id", "TEXT");
        columns.put("response", "TEXT");
        columns.put("pageNum", "INTEGER");
        columns.put("timeToFinishPage", "INTEGER");
        columns.put("orderOnPage", "INTEGER");
        columns.put("uploaded", "INTEGER");
        columns.put("timeZone", "TEXT");
    }

    /**
     * Moves every PENDING row to status, an UploadStatus ordinal; UPLOADED's ordinal makes those
     * rows removable by deleteUploaded.
     */
    public void markPending(int status)
    {
        String whereClause = "uploaded = ?";
        String[] whereArgs = {String.valueOf(UploadStatus.PENDING.ordinal())};

        updateUploaded(whereClause, whereArgs, status);
    }


    /**
     * Removes UPLOADED rows through the caller's open db, which this method does not close; a null
     * db does nothing.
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
     * Deletes rows whose timestamp column, not surveyTimestamp, is strictly below the argument.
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
}
