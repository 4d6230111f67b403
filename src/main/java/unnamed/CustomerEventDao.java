/*
 * Persists customer events, each a name, extra info, value, timestamp and time zone, in the
 * "CustomerEvent" table. The uploaded column moves each row from NOT_UPLOADED to PENDING to a
 * final status. saveCustomerEvent inserts or updates by id. getPendingCustomerEvents first
 * promotes NOT_UPLOADED rows to PENDING, then reads every PENDING row newest first.
 * setUploadStatus rewrites those PENDING rows after a send. The two delete methods work on a
 * database the caller has opened.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrinex.android.Logger;

import java.util.ArrayList;
import java.util.List;

public class CustomerEventDao extends BaseTable
{
    private static final String TAG = CustomerEventDao.class.getName();

    /**
     * Finds a single row by _id with a limit of 1. Returns null when the database is unavailable,
     * no row matches or the query throws. The cursor and database are always closed in finally.
     */
    private CustomerEvent getCustomerEvent(long id)
    {
        defineSchema();
        SQLiteDatabase sqlite = null;
        Cursor cursor = null;
        AccessMode access = AccessMode.READ;
        CustomerEvent customerEvent;
        try
        {
            sqlite = openDatabase(access);
            if(sqlite != null)
                cursor = sqlite.query(tableName, null, "_id = ?", new String[] {
                        String.valueOf(id)
                }, null, null, null, "1");
            if(cursor != null && cursor.moveToFirst())
                customerEvent = readCustomerEvent(cursor);
            else
                customerEvent = null;
            return customerEvent;
        }catch(Exception exception)
        {
            Logger.log(TAG, "Database read: " + exception.toString(), Log.ERROR);
            return null;
        }finally
        {
            if(cursor != null)
                cursor.close();
            closeDatabase(sqlite, access);
        }
    }

    /**
     * Maps cursor positions 0 to 6 to id, eventName, extraInfo, timestamp, uploaded, eventValue
     * and timeZone. The query's column order must keep that sequence.
     */
    private CustomerEvent readCustomerEvent(Cursor cursor)
    {
        CustomerEvent customerEvent = new CustomerEvent();
        customerEvent.setId(cursor.getLong(0));
        customerEvent.eventName = cursor.getString(1);
        customerEvent.extraInfo = cursor.getString(2);
        customerEvent.timestamp = cursor.getLong(3);
        customerEvent.uploaded = cursor.getInt(4);
        customerEvent.eventValue = cursor.getString(5);
        customerEvent.timeZone = cursor.getString(6);
        return customerEvent;
    }

    /**
     * Applies one status value to every row matching where. The update and
     * setTransactionSuccessful share one transaction, so an exception between them leaves the
     * table unchanged. An open failure is logged and the method returns after closing.
     */
    private void markUploaded(String where, String[] whereArgs, int uploadStatus)
    {
        defineSchema();
        SQLiteDatabase db = null;
        AccessMode openMode = AccessMode.WRITE;
        try
        {
            db = openDatabase(openMode);
            if(db != null)
            {
                db.beginTransaction();
                try
                {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("uploaded", uploadStatus);
                    db.update(tableName, updateValues, where, whereArgs);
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
            return;
        }
        finally
        {
            closeDatabase(db, openMode);
        }
    }

    /**
     * Returns null, not an empty list, when no rows are pending or the read fails. Callers must
     * check for null before iterating.
     */
    public List<CustomerEvent> getPendingCustomerEvents(int limit)
    {
        // Runs first so events saved as NOT_UPLOADED since the last call are included in this
        // batch.
        markUploaded("uploaded = ?", new String[] {
                String.valueOf(UploadStatus.NOT_UPLOADED.ordinal())
        }, UploadStatus.PENDING.ordinal());
        defineSchema();
        List<CustomerEvent> list = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        AccessMode openMode = AccessMode.READ;
        try
        {
            db = openDatabase(openMode);
            if(db != null)
                cursor = db.query(tableName, null, "uploaded = ?", new String[] {
                        String.valueOf(UploadStatus.PENDING.ordinal())
                }, null, null, "timestamp DESC", null);
            // moveToFirst is false for an empty cursor, so the list is only allocated when at
            // least one row exists.
            if(cursor != null && cursor.moveToFirst())
            {
                list = new ArrayList<CustomerEvent>();

                while(!cursor.isAfterLast()) {
                    list.add(readCustomerEvent(cursor));
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Database read: " + e.toString(), Log.ERROR);
        }     finally
        {
            if(cursor != null)
                cursor.close();
            closeDatabase(db, openMode);
        }
        return list;
    }

    /**
     * The map is cleared before refilling, so repeated calls leave the same six columns rather
     * than accumulating entries.
     */
    @Override
    public void defineSchema()
    {
        tableName = "CustomerEvent";
        columns.clear();
        columns.put("eventName", "TEXT");
        columns.put("extraInfo", "TEXT");
        columns.put("timestamp", "INTEGER");
        columns.put("uploaded", "INTEGER");
        columns.put("eventValue", "TEXT");
        columns.put("timeZone", "TEXT");
    }

    /**
     * Removes only UPLOADED rows, leaving NOT_UPLOADED and PENDING ones for the next send. The
     * caller keeps ownership of db.
     */
    public void deleteUploaded(SQLiteDatabase db)
    {
        defineSchema();
        if(db != null)
            try
            {
                db.delete(tableName, "uploaded = ?", new String[] {
                        String.valueOf(UploadStatus.UPLOADED.ordinal())
                });
            }
            catch(Exception exception)
            {
                Logger.log(TAG,"Database delete: " + exception.toString(), Log.ERROR);
            }
    }

    /**
     * Keeps rows whose timestamp equals the cutoff: a cutoff of 5000 deletes a row at 4999 and
     * keeps one at 5000.
     */
    public void deleteOlderThan(SQLiteDatabase db, long timestamp)
    {
        defineSchema();
        if(db != null)
            try
            {
                db.delete(tableName, "timestamp < ?", new String[] {
                        String.valueOf(timestamp)
                });
            }
            catch(Exception exception)
            {
                Logger.log(TAG, "Database delete: " + exception.toString(), Log.ERROR);
            }
    }

    /**
     * Builds the column values before opening so the database is held only for the write itself.
     * All six fields are written on both the insert and the update paths.
     */
    public void saveCustomerEvent(CustomerEvent event)
    {
        SQLiteDatabase db = null;
        defineSchema();
        AccessMode openMode = AccessMode.WRITE;
        try
        {
            ContentValues updateValues = new ContentValues();
            updateValues.put("eventName", event.eventName);
            updateValues.put("extraInfo", event.extraInfo);
            updateValues.put("timestamp", event.timestamp);
            updateValues.put("uploaded", event.uploaded);
            updateValues.put("eventValue", event.eventValue);
            updateValues.put("timeZone", event.timeZone);
            db = openDatabase(openMode);
            if(db != null)
            {
                db.beginTransaction();
                // Example: an event with id 12 is updated if row 12 exists and inserted otherwise;
                // an id of -1 skips the lookup and inserts.
                if(event.getId() != -1L)
                {
                    CustomerEvent existing = getCustomerEvent(event.getId());
                    if(existing != null)
                        db.update(tableName, updateValues, "_id = ?", new String[] {
                                String.valueOf(event.getId())
                        });
                    else
                        db.insertOrThrow(tableName, null, updateValues);
                }
                else
                {
                    db.insertOrThrow(tableName, null, updateValues);
                }
                db.setTransactionSuccessful();
            } else
            {
                // This is the only place in the file that reports an unavailable database. The
                // other methods just return null or do nothing.
                Log.e("Customer Event", "Failed to save Customer Event, welrinex library not initialized");
            }
        }
        catch(Exception exception)
        {
            Logger.log(TAG, "Database update: " + exception.toString(), Log.ERROR);
        }   finally
        {
            // db is non-null only after a successful open, which is immediately followed by
            // beginTransaction, so this call pairs with it.
            if(db != null)
                db.endTransaction();
            closeDatabase(db, openMode);
        }
    }

    /**
     * Only rows currently PENDING change, so rows still NOT_UPLOADED keep waiting for the next
     * batch.
     */
    public void setUploadStatus(int uploadStatus)
    {
        markUploaded("uploaded = ?", new String[] {
                String.valueOf(UploadStatus.PENDING.ordinal())
        }, uploadStatus);
    }
}
